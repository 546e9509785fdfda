// Stand-in for the Citizens API (no Citizens here): only the members HorizonsClaims calls.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class LookClose extends Trait {

    private boolean enabled;
    private double range = 10;
    private boolean realisticLooking;

    public LookClose() {
        super("lookclose");
    }

    /**
     * Only stores the flag; Citizens makes the NPC face nearby players.
     */
    public void lookClose(boolean lookClose) {
        enabled = lookClose;
    }

    public void setRange(double range) {
        this.range = range;
    }

    public void setRealisticLooking(boolean realistic) {
        realisticLooking = realistic;
    }

    @Override
    public String toString() {
        return getName() + "(" + (enabled ? "on" : "off") + ", range " + range
                + (realisticLooking ? ", realistic" : "") + ")";
    }
}
