/*
 * Null hypothesis that assigns 1/51 to every bin whatever the wave. Overriding predict skips the
 * gaussian around a single guess factor that other movement predictors apply.
 */
package app.wave.track;

import java.util.Arrays;

/** Null hypothesis: every escape angle equally likely. */
public final class UniformPredictor extends MovementPredictor {

    @Override
    double predictGuessFactor(Wave wave) {
        return 0;
    }

    @Override
    public BinDistribution predict(Wave wave) {
        double[] distribution = new double[BinDistribution.BINS];
        Arrays.fill(distribution, 1.0);
        return BinDistribution.fromWeights(distribution);
    }

    @Override
    public String toString() {
        return "uniform";
    }
}
