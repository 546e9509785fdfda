// Stand-in for the BlueMap API (no BlueMap here): the v3 classes and members BlueMapHook reaches by reflection.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Shape;

import java.awt.Color;

/**
 * Takes java.awt.Color values, whereas BlueMap's ShapeMarker and its builder take BlueMap's own
 * math Color type, so code written against this stub's colour methods does not match the real
 * signatures.
 */
public class ShapeMarker extends Marker {

    private final Shape shape;
    private final float shapeY;
    private final Color fillColor;
    private final Color lineColor;
    private final int lineWidth;
    private final boolean depthTestEnabled;

    public ShapeMarker(String label, Shape shape, float shapeY, Color fillColor, Color lineColor, int lineWidth,
            boolean depthTestEnabled) {
        super(label);
        this.shape = shape;
        this.shapeY = shapeY;
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.depthTestEnabled = depthTestEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    // Colours are the java.awt.Color values that BlueMapHook passes
    public static class Builder {

        private String label;
        private Shape shape;
        private float shapeY;
        private Color fillColor = new Color(200, 0, 0, 75);
        private Color lineColor = new Color(255, 0, 0, 200);
        private int lineWidth = 2;
        private boolean depthTestEnabled = true;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder shape(Shape shape, float y) {
            this.shape = shape;
            this.shapeY = y;
            return this;
        }

        public Builder fillColor(Color color) {
            fillColor = color;
            return this;
        }

        public Builder lineColor(Color color) {
            lineColor = color;
            return this;
        }

        public Builder lineWidth(int width) {
            lineWidth = width;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            depthTestEnabled = enabled;
            return this;
        }

        public ShapeMarker build() {
            if (label == null || shape == null) {
                throw new IllegalStateException("label and shape must be set");
            }
            return new ShapeMarker(label, shape, shapeY, fillColor, lineColor, lineWidth, depthTestEnabled);
        }
    }
}
