package app.gun.gain;

import fnh.movement.Trajectory;

import java.util.Arrays;

/**
 * Predictions collected for one enemy bullet while it is in flight, resolved
 * against its outcome when the bullet is done.  NaN marks a prediction that was
 * never made.
 *
 * active clears once our actual state at a recorded tick no longer matches the
 * hindsight path, so the conditioned comparison only counts bullets whose path
 * we actually followed.
 *
 * offsetPredictions holds one prediction per entry of
 * BulletGainTracker.tickOffsets, each made against our state at that offset.
 */
final class BulletEntry {

    /**
     * This is the wave that first sampled the bullet; only that wave writes its predictions.
     */
    final Wave wave;
    double actualConditioned = Double.NaN;
    double predictedNow = Double.NaN;
    double predictedConditioned = Double.NaN;
    final double[] offsetPredictions = new double[BulletGainTracker.tickOffsets.length];
    Trajectory hindsightPath;
    /**
     * This is the last tick at which the hindsight path is compared with our state.
     */
    long expiryTick;
    boolean active;

    BulletEntry(Wave wave) {
        Arrays.fill(offsetPredictions, Double.NaN);
        this.active = true;
        this.wave = wave;
    }
}
