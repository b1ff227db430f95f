/*
 * Combines several predictors into one guess factor distribution, weighting each by its prior
 * times an exponentially decayed score of how well it predicted past breaks. predict caches each
 * member's distribution on the wave, and update later scores those cached distributions at the bin
 * where the wave broke. A wave's break only changes the weights if predict ran on that wave first.
 * Scores are kept in log space and turned into normalized weights on demand.
 */
package app.wave.track;

/** Mixture of predictors weighted by prior times the decayed likelihood of past breaks. */
public final class MixturePredictor implements Predictor {

    private final Predictor[] predictors;
    /**
     * Indexed in parallel with predictors, so priors and predictors need the same length.
     */
    private final double[] logPriors;
    /**
     * Decayed sum of log likelihood ratios against uniform; it starts at 0, so the first weights
     * equal the normalized priors.
     */
    private final double[] logScores;
    private int count;

    public MixturePredictor(Predictor[] predictors, double[] priors) {
        this.predictors = predictors;
        this.logPriors = new double[priors.length];
        for (int i = 0; i < priors.length; i++) {
            logPriors[i] = Math.log(priors[i]);
        }
        this.logScores = new double[predictors.length];
    }

    public static MixturePredictor createDefault() {
        return new MixturePredictor(new Predictor[] {
                new HeadOnPredictor(),
                new LinearPredictor(),
                new CircularPredictor(),
                new UniformPredictor(),
                new NearestNeighborPredictor("knn", 150),
                new NearestNeighborPredictor("knnFast", 30)
        }, new double[] {0.25, 0.20, 0.10, 0.25, 0.10, 0.10});
    }

    /** Current mixture weights, summing to 1. */
    public double[] weights() {
        double[] weights = new double[predictors.length];
        // Subtracting the maximum before exp puts the largest term at exp(0) = 1, so very negative
        // log scores cannot underflow every weight to zero.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < weights.length; i++) {
            weights[i] = logPriors[i] + logScores[i];
            max = Math.max(max, weights[i]);
        }
        double sum = 0;
        for (int i = 0; i < weights.length; i++) {
            weights[i] = Math.exp(weights[i] - max);
            sum += weights[i];
        }
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= sum;
        }
        return weights;
    }

    @Override
    public BinDistribution predict(Wave wave) {
        double[] weights = weights();
        wave.predictions = new BinDistribution[predictors.length];
        double[] distribution = new double[BinDistribution.BINS];
        for (int i = 0; i < predictors.length; i++) {
            BinDistribution prediction = predictors[i].predict(wave);
            wave.predictions[i] = prediction;
            for (int bin = 0; bin < BinDistribution.BINS; bin++) {
                distribution[bin] += weights[i] * prediction.probabilityAt(bin);
            }
        }
        // The mix already sums to 1, but fromWeights also builds the cumulative table that
        // massBetween reads.
        return BinDistribution.fromWeights(distribution);
    }

    @Override
    public void update(Wave wave, double breakAngle) {
        if (wave.predictions != null) {
            // Clamping puts breaks beyond the max escape angle into the edge bins.
            int bin = BinDistribution.binIndex(Math.max(-1.0, Math.min(1.0, wave.angleToGuessFactor(breakAngle))));
            for (int i = 0; i < predictors.length; i++) {
                // Multiplying by BINS scores against uniform: 3/51 mass adds log 3 ≈ 1.10, and
                // 1/51 adds 0. The 0.002 floor limits one miss to log(0.102) ≈ -2.28. With the
                // 0.97 decay, an old score's influence halves after about 23 updates.
                double likelihood = Math.max(0.002, wave.predictions[i].probabilityAt(bin));
                logScores[i] = 0.97 * logScores[i] + Math.log(likelihood * BinDistribution.BINS);
            }
        }
        for (Predictor predictor : predictors) {
            // Members learn only after scoring, so each is judged on a prediction made without
            // this break.
            predictor.update(wave, breakAngle);
        }
        count++;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        double[] weights = weights();
        StringBuilder builder = new StringBuilder("mix");
        for (int i = 0; i < predictors.length; i++) {
            builder.append(String.format(" %s %.2f", predictors[i], weights[i]));
        }
        return builder.toString();
    }
}
