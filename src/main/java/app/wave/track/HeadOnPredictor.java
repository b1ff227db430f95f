package app.wave.track;

/** Predicts a head on guess factor. */
public final class HeadOnPredictor extends MovementPredictor {

    @Override
    double predictGuessFactor(Wave wave) {
        // 0 is the fire-time bearing, so the kernel sits on center bin 25.
        return 0;
    }

    @Override
    public String toString() {
        return "headOn";
    }
}
