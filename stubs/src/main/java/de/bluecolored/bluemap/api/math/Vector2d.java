// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api.math;

public final class Vector2d {

    private final double x;
    private final double y;

    private Vector2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static Vector2d from(double x, double y) {
        return new Vector2d(x, y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
