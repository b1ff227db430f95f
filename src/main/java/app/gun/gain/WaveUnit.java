package app.gun.gain;

import fnh.movement.Trajectory;

/**
 * One scoring job of a wave: the query predicted from our state at a tick (or from the end of a
 * plan's trajectory), filled in with its score and per-bullet hit fractions once scored.
 */
final class WaveUnit {
    final Wave wave;
    final int tick;
    final Trajectory trajectory;
    final double[] prediction;
    double score;
    double[] hitFractions;

    WaveUnit(Wave wave, int tick, Trajectory trajectory, double[] prediction) {
        this.wave = wave;
        this.tick = tick;
        this.trajectory = trajectory;
        this.prediction = prediction;
    }
}
