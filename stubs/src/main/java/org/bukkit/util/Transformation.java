// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation;
    private final AxisAngle4f leftRotation;
    private final Vector3f scale;
    private final AxisAngle4f rightRotation;

    /**
     * Stores the arguments uncopied and unchecked; Bukkit's Transformation rejects nulls and keeps
     * copies.
     */
    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = translation;
        this.leftRotation = leftRotation;
        this.scale = scale;
        this.rightRotation = rightRotation;
    }

    public Vector3f getTranslation() { return translation; }
    public AxisAngle4f getLeftRotation() { return leftRotation; }
    public Vector3f getScale() { return scale; }
    public AxisAngle4f getRightRotation() { return rightRotation; }
}
