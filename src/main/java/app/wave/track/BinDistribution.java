package app.wave.track;

/**
 * Probability mass over the 51 bins of a guess factor in [-1, 1].
 * Bins have width 2/BINS and bin b is centered at -1 + (b + 0.5) * binWidth.
 */
public final class BinDistribution {

    /**
     * An odd count gives a center bin: bin 25 has center -1 + 25.5 * 2/51 = 0.
     */
    public static final int BINS = 51;

    private final double[] probabilities = new double[BINS];
    /**
     * cumulative[b] holds the mass of bins below b, so cumulative[0] is 0 and cumulative[BINS] is
     * the total of about 1.
     */
    private final double[] cumulative = new double[BINS + 1];

    /** Normalizes unnormalized weights into a distribution; all-zero weights give uniform. */
    public static BinDistribution fromWeights(double[] weights) {
        BinDistribution distribution = new BinDistribution();
        double sum = 0;
        for (double weight : weights) {
            sum += weight;
        }
        for (int bin = 0; bin < BINS; bin++) {
            // weights needs at least BINS entries. A sum of zero or less gives every bin 1/BINS.
            distribution.probabilities[bin] = sum > 0 ? weights[bin] / sum : 1.0 / BINS;
        }
        distribution.buildCumulative();
        return distribution;
    }

    private void buildCumulative() {
        cumulative[0] = 0;
        for (int bin = 0; bin < BINS; bin++) {
            cumulative[bin + 1] = cumulative[bin] + probabilities[bin];
        }
    }

    public static int binIndex(double guessFactor) {
        // Guess factor 1 gives 2 / (2/51) = 51, which is clamped to bin 50. Values outside [-1, 1]
        // fall into the end bins.
        int bin = (int) ((guessFactor + 1) / binWidth());
        return Math.max(0, Math.min(BINS - 1, bin));
    }

    public static double binCenter(int bin) {
        return -1 + (bin + 0.5) * binWidth();
    }

    private static double binWidth() {
        return 2.0 / BINS;
    }

    public double probabilityAt(int bin) {
        return probabilities[bin];
    }

    /** Probability mass between two guess factors, in either argument order. */
    public double massBetween(double lo, double hi) {
        return Math.max(0, cumulativeAt(Math.max(lo, hi)) - cumulativeAt(Math.min(lo, hi)));
    }

    /** Cumulative mass up to x, with uniform probability inside each bin. */
    private double cumulativeAt(double x) {
        double position = (x + 1) / binWidth();
        if (position <= 0) {
            return 0;
        }
        if (position >= BINS) {
            return 1;
        }
        int bin = (int) position;
        // Interpolates linearly inside a bin. At the middle of bin 25 this gives cumulative[25] +
        // 0.5 * p[25].
        return cumulative[bin] + (position - bin) * probabilities[bin];
    }

    /** Adds a normalized gaussian over the bins centered at a guess factor with the given sigma. */
    public static void addGaussian(double[] target, double guessFactor, double sigma, double weight) {
        double[] kernel = new double[BINS];
        double sum = 0;
        for (int bin = 0; bin < BINS; bin++) {
            // The kernel is divided by its own sum, so exactly weight is added whatever sigma is
            // and however much falls past the ends.
            double z = (binCenter(bin) - guessFactor) / sigma;
            kernel[bin] = Math.exp(-0.5 * z * z);
            sum += kernel[bin];
        }
        // Every exp underflows to zero when sigma is tiny next to the distance to each center. The
        // whole weight then goes to one bin.
        if (sum == 0) {
            target[binIndex(guessFactor)] += weight;
            return;
        }
        for (int bin = 0; bin < BINS; bin++) {
            target[bin] += weight * kernel[bin] / sum;
        }
    }
}
