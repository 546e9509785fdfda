// Stand-in for the Bukkit/Paper API (no Minecraft server here): only the members HorizonsClaims calls.
package org.bukkit;

public final class Color {
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color FUCHSIA = fromRGB(255, 0, 255);
    public static final Color LIME = fromRGB(0, 255, 0);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0) {
            throw new IllegalArgumentException("RGB out of range: " + red + ", " + green + ", " + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        // Bukkit formats this as one hexadecimal value, not three decimal components.
        return "Color[" + red + "," + green + "," + blue + "]";
    }
}
