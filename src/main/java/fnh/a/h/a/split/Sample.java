/*
 * Holds one observation: feature coordinates tested against split thresholds, and an x/y position
 * counted into density grids.
 */
package fnh.a.h.a.split;

public class Sample {
    private final double[] coords;
    private final double xPos;
    private final double yPos;

    /**
     * Cloning keeps later builder edits out of this sample.
     */
    Sample(double[] coords, double xPos, double yPos) {
        this.coords = coords.clone();
        this.xPos = xPos;
        this.yPos = yPos;
    }

    public double[] getCoords() {
        return coords;
    }

    public double getCoord(int index) {
        return coords[index];
    }

    public double getXPos() {
        return xPos;
    }

    public double getYPos() {
        return yPos;
    }
}
