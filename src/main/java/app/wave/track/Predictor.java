package app.wave.track;

/** Predicts a wave's guess factor distribution and learns from where waves broke. */
public interface Predictor {

    /** Guess factor distribution for the wave. */
    BinDistribution predict(Wave wave);

    /** Learns that the wave broke at the given absolute angle. */
    void update(Wave wave, double breakAngle);

    /** Waves learned from. */
    int getCount();
}
