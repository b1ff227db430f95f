/*
 * Predicts one guess factor by simulating the target turning at the wave's recorded constant turn
 * rate.
 */
package app.wave.track;

/** Constant turn-rate prediction. */
public final class CircularPredictor extends MovementPredictor {

    @Override
    double predictGuessFactor(Wave wave) {
        return simulateOffset(wave, wave.turnRate);
    }

    @Override
    public String toString() {
        return "circular";
    }
}
