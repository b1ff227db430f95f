package fnh.stats;

import app.geometry.GeoUtil;
import java.util.Arrays;
import java.util.Locale;
import robocode.Rules;

/**
 * Caches, per 25-unit distance bin, the value computed for the power chosen
 * at that distance.
 */
public final class GuessFactorTable {

    private final double[] bins;
    private final double[] weights;
    private final double angularRange;

    /**
     * 48 bins of 25 units cover 0 to 1200, and binOf folds anything outside into the end bins.
     */
    private final double[] binValues = new double[48];
    private final boolean[] binFilled = new boolean[48];

    private int lastBin;
    private int startIndex;
    private double ourEnergy;
    private double enemyEnergy;
    private double heldFireRate;
    private double ourDamageRate;

    private double slope;
    private double intercept;

    private static long[][] hitCounts;
    private static double[] binLabels;

    public GuessFactorTable(double angularRange) {
        this.angularRange = angularRange;
        bins = BulletMath.buildBinEdges(angularRange);
        weights = new double[bins.length];
        // The tally arrays are static: the first instance sizes them and all later instances share
        // them.
        if (hitCounts == null) {
            hitCounts = new long[12][bins.length];
            binLabels = bins;
        }
    }

    /**
     * Clears the per-bin cache, so it must run whenever energies change. Only the first startIndex
     * power edges receive hit probabilities.
     */
    public void reset(double ourEnergy, double enemyEnergy) {
        this.ourEnergy = ourEnergy;
        this.enemyEnergy = enemyEnergy;
        heldFireRate = ExchangeRates.heldFireRate();
        ourDamageRate = ExchangeRates.ourDamageRateValue();

        slope = LogisticFit.getSlope();
        intercept = LogisticFit.getIntercept();

        startIndex = BulletMath.binIndex(bins, ourEnergy - Rules.MIN_BULLET_POWER);
        Arrays.fill(binFilled, false);
    }

    static int binOf(double guessFactor) {
        // The cast truncates toward zero, so -10 lands in bin 0, and 1234 gives 49, clamped to 47.
        return GeoUtil.clampInt((long) (guessFactor / 25.0), 0, 47);
    }

    static double binCenter(int binIndex) {
        return (binIndex + 0.5) * 25.0;
    }

    public double getFactor(double guessFactor) {
        final int index = binOf(guessFactor);
        // Each bin is computed once per reset. The tally reads lastBin, which computeFactor sets
        // just before.
        if (!binFilled[index]) {
            binValues[index] = computeFactor(binCenter(index));
            binFilled[index] = true;
            // The row is the 100-unit distance band, capped at 11; bin 30 has centre 762.5, so row
            // 7.
            hitCounts[Math.min(11, (int) (binCenter(index) / 100))][lastBin]++;
        }
        return binValues[index];
    }

    double computeFactor(double distance) {
        FlightTimeBins.gunStats.fillHitProbabilities(distance, bins, startIndex, weights);

        RateState rates = ExchangeRates.rateStateFor(distance);

        lastBin = Gaussian.bestPowerIndex(bins, weights, startIndex, ourEnergy, enemyEnergy, angularRange, rates,
                heldFireRate, ourDamageRate, slope, intercept);

        return Gaussian.expectedGainDelta(ourEnergy, enemyEnergy, bins[lastBin], weights[lastBin],
                BulletMath.ticksToCool(bins[lastBin], angularRange), rates, heldFireRate, ourDamageRate, slope, intercept);
    }

    public static String describeHits() {
        StringBuilder text = new StringBuilder();
        if (hitCounts == null) {
            return "";
        }
        for (int range = 0; range < 12; range++) {
            int top = 0;
            for (int bin = 1; bin < binLabels.length; bin++) {
                // The strict comparison keeps the lowest bin on ties, and ranges with no tallies
                // are left out.
                if (hitCounts[range][bin] > hitCounts[range][top]) {
                    top = bin;
                }
            }
            if (hitCounts[range][top] != 0) {
                text.append(String.format(Locale.ROOT, " %d:%.2f", (int) (range * 100.0), binLabels[top]));
            }
        }
        return text.toString();
    }
}
