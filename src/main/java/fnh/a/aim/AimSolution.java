package fnh.a.aim;

import app.geometry.Point;

/** Output of a firing solution computation: scanned bearings from the firing position with a damage estimate for each. */
public final class AimSolution {
    /** Firing position the solution is sampled from. */
    public final Point origin;
    /** Absolute bearings of the scanned bullets. */
    public final double[] angles;
    /** Damage estimate of each scanned bullet, indexed like {@link #angles}. */
    public final double[] damages;
    /** Distance each scanned bullet travels before nearing the field edge, indexed like {@link #angles}. */
    public final double[] distances;
    /** Index of the highest-damage angle. */
    public final int bestIndex;

    /**
     * Stores the arrays as given, so later changes by the caller show through.
     */
    AimSolution(Point origin, double[] angles, double[] damages, double[] distances, int bestIndex) {
        this.origin = origin;
        this.angles = angles;
        this.damages = damages;
        this.distances = distances;
        this.bestIndex = bestIndex;
    }

    public double getBestAngle() {
        // bestIndex must lie within angles. aimAt uses 0 with a single sample.
        return angles[bestIndex];
    }

    public double getBestDamage() {
        return damages[bestIndex];
    }
}
