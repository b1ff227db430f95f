/*
 * Collects a sample's feature coordinates plus deltaX and deltaY, which build() passes on as the
 * sample's x and y position.
 */
package fnh.a.h.a.split;

public class SampleBuilder {
    private double[] coords;
    /**
     * Boxed so null marks a value never set, which build() rejects.
     */
    private Double deltaX;
    private Double deltaY;

    public SampleBuilder(int dimension) {
        this.coords = new double[dimension];
    }

    public SampleBuilder setCoord(int index, double value) {
        // Unset coordinates stay 0; an index outside the dimension throws.
        coords[index] = value;
        return this;
    }

    public SampleBuilder setDeltaX(double deltaX) {
        this.deltaX = deltaX;
        return this;
    }

    public SampleBuilder setDeltaY(double deltaY) {
        this.deltaY = deltaY;
        return this;
    }

    public Sample build() {
        if (coords == null) throw new IllegalStateException("Coordinate must be set");
        if (deltaX == null) throw new IllegalStateException("deltaX must be set");
        if (deltaY == null) throw new IllegalStateException("deltaY must be set");
        return new Sample(coords, deltaX, deltaY);
    }

}
