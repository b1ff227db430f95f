/*
 * Predicts one guess factor by simulating the target moving straight, with a turn rate of zero.
 */
package app.wave.track;

/** Constant velocity prediction. */
public final class LinearPredictor extends MovementPredictor {

    @Override
    double predictGuessFactor(Wave wave) {
        return simulateOffset(wave, 0);
    }

    @Override
    public String toString() {
        return "linear";
    }
}
