// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api.math;

import java.util.Arrays;
import java.util.List;

public class Shape {

    private final List<Vector2d> points;

    public Shape(Vector2d... points) {
        this.points = List.of(points);
    }

    // Rectangle through the four corners of the two opposite points
    public static Shape createRect(Vector2d corner1, Vector2d corner2) {
        return new Shape(corner1, Vector2d.from(corner2.getX(), corner1.getY()), corner2,
                Vector2d.from(corner1.getX(), corner2.getY()));
    }

    public List<Vector2d> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return Arrays.toString(points.toArray());
    }
}
