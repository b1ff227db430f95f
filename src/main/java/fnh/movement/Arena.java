package fnh.movement;

/** The battlefield's size, with the wall tests the movement and wave code share. */
public final class Arena {
    private final double width;
    private final double height;

    public Arena(final double width, final double height) {
        this.width = width;
        this.height = height;
    }

    public static Arena create(final double width, final double height) {
        return new Arena(width, height);
    }

    public double getWidth() { return width; }

    public double getHeight() { return height; }

    /** True when the point is at least margin inside every wall. */
    public boolean contains(final double x, final double y, final double margin) {
        return x >= margin && y >= margin && x <= width - margin && y <= height - margin;
    }
}
