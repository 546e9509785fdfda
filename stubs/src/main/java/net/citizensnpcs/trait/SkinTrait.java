// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {

    private String skinName;

    public SkinTrait() {
        super("skintrait");
    }

    public void setSkinName(String name) {
        skinName = name;
    }

    @Override
    public String toString() {
        return getName() + "(" + skinName + ")";
    }
}
