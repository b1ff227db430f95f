/*
 * For each distance, picks a bullet power and its expected gain through Gaussian, from the power
 * levels of BulletMath.buildBinEdges, our hit chances from FlightTimeBins.gunStats, and enemy
 * rates from ExchangeRates.rateStateFor. reset must run before getFactor: it snapshots the
 * energies, the round's damage and the LogisticFit slope and intercept, limits the candidate
 * powers, and empties the cache that getFactor fills lazily. A static table shared by every
 * instance counts which power was chosen in each 100-unit range, and describeHits summarises it.
 */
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

    private final double[] powerLevels;
    private final double[] hitProbabilities;
    private final double coolingRate;

    /**
     * 48 bins of 25 units cover distances up to 1200. Farther distances share the last bin.
     */
    private final double[] binValues = new double[48];
    private final boolean[] binFilled = new boolean[48];

    private int lastPowerIndex;
    private int candidateCount;
    private double ourEnergy;
    private double enemyEnergy;
    private double damageDealt;
    private double damageTaken;

    private double slope;
    private double intercept;

    private static long[][] powerChoiceCounts;
    private static double[] powerLabels;

    public GuessFactorTable(double coolingRate) {
        this.coolingRate = coolingRate;
        powerLevels = BulletMath.buildBinEdges(coolingRate);
        hitProbabilities = new double[powerLevels.length];
        // Only the first instance creates the shared table and its labels, sized to that
        // instance's power levels.
        if (powerChoiceCounts == null) {
            powerChoiceCounts = new long[12][powerLevels.length];
            powerLabels = powerLevels;
        }
    }

    /**
     * Clears the per-bin cache, so it must run whenever energies change. Only the first
     * candidateCount power edges receive hit probabilities.
     */
    public void reset(double ourEnergy, double enemyEnergy) {
        this.ourEnergy = ourEnergy;
        this.enemyEnergy = enemyEnergy;
        damageDealt = ExchangeRates.damageDealtThisRound();
        damageTaken = ExchangeRates.damageTakenThisRound();

        slope = LogisticFit.getSlope();
        intercept = LogisticFit.getIntercept();

        // Counts the levels we can afford while keeping the minimum bullet power in reserve.
        // Energy 1.3 with edges 0.5 to 3.0 leaves 1.2 and gives 2 candidates. At least one level
        // is always offered.
        candidateCount = BulletMath.binIndex(powerLevels, ourEnergy - Rules.MIN_BULLET_POWER);
        Arrays.fill(binFilled, false);
    }

    static int binOf(double distance) {
        // Truncation and the clamp map any distance into 0..47: 260 gives bin 10 and 5000 gives
        // bin 47.
        return GeoUtil.clampInt((long) (distance / 25.0), 0, 47);
    }

    static double binCenter(int binIndex) {
        return (binIndex + 0.5) * 25.0;
    }

    public double getFactor(double distance) {
        final int index = binOf(distance);
        // Each bin is computed once per reset. The tally reads lastPowerIndex, which computeFactor
        // sets just before.
        if (!binFilled[index]) {
            binValues[index] = computeFactor(binCenter(index));
            binFilled[index] = true;
            // The range index is the bin center divided by 100, capped at 11: bin 10, centered at
            // 262.5, counts in range 2.
            powerChoiceCounts[Math.min(11, (int) (binCenter(index) / 100))][lastPowerIndex]++;
        }
        return binValues[index];
    }

    double computeFactor(double distance) {
        // Only the first candidateCount entries are filled, and bestPowerIndex receives the same
        // count.
        FlightTimeBins.gunStats.fillHitProbabilities(distance, powerLevels, candidateCount, hitProbabilities);

        RateState rates = ExchangeRates.rateStateFor(distance);

        lastPowerIndex = Gaussian.bestPowerIndex(powerLevels, hitProbabilities, candidateCount, ourEnergy, enemyEnergy,
                coolingRate, rates, damageDealt, damageTaken, slope, intercept);

        // The returned gain is for the chosen power, using the cooling ticks that power needs at
        // this table's rate.
        return Gaussian.expectedGainDelta(ourEnergy, enemyEnergy, powerLevels[lastPowerIndex], hitProbabilities[lastPowerIndex],
                BulletMath.ticksToCool(powerLevels[lastPowerIndex], coolingRate), rates, damageDealt, damageTaken, slope, intercept);
    }

    public static String describeHits() {
        StringBuilder text = new StringBuilder();
        if (powerChoiceCounts == null) {
            return "";
        }
        // For each range, picks the most-chosen power, keeping the lower one on a tie, and skips
        // ranges never counted. The output looks like " 200:1.50".
        for (int range = 0; range < 12; range++) {
            int top = 0;
            for (int bin = 1; bin < powerLabels.length; bin++) {
                if (powerChoiceCounts[range][bin] > powerChoiceCounts[range][top]) {
                    top = bin;
                }
            }
            if (powerChoiceCounts[range][top] != 0) {
                text.append(String.format(Locale.ROOT, " %d:%.2f", (int) (range * 100.0), powerLabels[top]));
            }
        }
        return text.toString();
    }
}
