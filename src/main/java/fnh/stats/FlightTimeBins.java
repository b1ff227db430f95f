/*
 * Keeps hit counts per bullet flight time, which is distance divided by bullet speed, in eight
 * bins split at seven edges, and turns them into a hit probability for any distance and power.
 * Each bin's rate blends its counts with a prior rate. hitProbability then interpolates those
 * rates in logit space between bin centers on a logarithmic time axis. There are two shared
 * instances: gunStats with the listed priors, and calibratedStats with the priors scaled so that
 * bin 3 reads 0.1.
 */
package fnh.stats;

import app.geometry.GeoUtil;
import fnh.diagnostics.Logger;
import java.util.Locale;
import robocode.Rules;

public final class FlightTimeBins {

    /**
     * Bin i covers times from edges[i - 1] up to, but not including, edges[i]. Bin 0 is below 10
     * and bin 7 is 75 and above.
     */
    static final double[] flightTimeEdges = {10, 15, 20, 30, 40, 55, 75};
    /**
     * Eight flight times, one inside each hit-rate bin, so the interpolation index also picks a bin.
     */
    static final double[] binCenters = {8, Math.sqrt(150), Math.sqrt(300), Math.sqrt(600), Math.sqrt(1200), Math.sqrt(2200), Math.sqrt(4125), 90};
    static final double[] priorRates = {0.4, 0.2, 0.125, 0.095, 0.085, 0.075, 0.068, 0.06};

    public static final FlightTimeBins gunStats = new FlightTimeBins(priorRates);

    private static double[] scale(double[] rates, double factor) {
        double[] scaled = new double[rates.length];
        for (int index = 0; index < scaled.length; index++) {
            scaled[index] = rates[index] * factor;
        }
        return scaled;
    }

    /**
     * The factor 0.1 / 0.095 raises every prior by about 5%, for example bin 0 to about 0.42.
     */
    public static final FlightTimeBins calibratedStats = new FlightTimeBins(scale(priorRates, 0.1 / priorRates[3]));

    private final double[] priors;
    private final int[] shotCounts = new int[flightTimeEdges.length + 1];
    private final int[] hitCounts = new int[flightTimeEdges.length + 1];

    FlightTimeBins(double[] priorRates) {
        if (priorRates.length != flightTimeEdges.length + 1) {
            throw new IllegalArgumentException("one prior rate per bin");
        }
        // Cloned so that later changes to the caller's array leave this instance's priors
        // unchanged.
        this.priors = priorRates.clone();
    }

    /**
     * Time 12 passes edge 10 but not 15, giving bin 1. Time 80 passes all seven edges, giving bin
     * 7.
     */
    static int binFor(double flightTime) {
        int index = 0;
        while (index < flightTimeEdges.length && flightTime >= flightTimeEdges[index]) {
            index++;
        }
        return index;
    }

    public void recordShot(double distance, double power, boolean hit) {
        int bin = binFor(distance / Rules.getBulletSpeed(power));
        shotCounts[bin]++;
        if (hit) {
            hitCounts[bin]++;
        }
    }

    // Beta prior: the prior rate carries the weight of 30 pseudo-shots.
    double hitRate(int binIndex) {
        // Prior 0.2 with 4 hits in 10 shots gives (4 + 6) / 40 = 0.25. While priors lie strictly
        // between 0 and 1 and hits never exceed shots, the rate does too, which keeps logit
        // finite.
        return (hitCounts[binIndex] + 30.0 * priors[binIndex]) / (shotCounts[binIndex] + 30);
    }

    public double hitProbability(double flightTime, double power) {
        // The 1e-9 floor keeps time positive so the log ratio below is defined.
        double time = Math.max(flightTime, 1e-9);
        int index = 0;
        // The loop stops at the first center not below time. An index of 0 or binCenters.length
        // means time is outside the centers, where the end bin's rate is used unchanged.
        while (index < binCenters.length && time > binCenters[index]) {
            index++;
        }
        double logit;
        if (index == 0) {
            logit = logit(hitRate(0));
        } else if (index == binCenters.length) {
            logit = logit(hitRate(binCenters.length - 1));
        } else {
            // t places time between the two centers on a log scale. A time equal to sqrt(150)
            // stops at index 1 with t = 1, which gives bin 1's rate.
            double t = Math.log(time / binCenters[index - 1])
                    / Math.log(binCenters[index] / binCenters[index - 1]);
            logit = (1 - t) * logit(hitRate(index - 1)) + t * logit(hitRate(index));
        }
        // Small logit shift per unit of power away from 1.5.
        logit += -0.05 * (power - 1.5);
        // Power 3.0 lowers the logit by 0.075 before the sigmoid. The result is kept within 0.005
        // to 0.95.
        return GeoUtil.clampDouble(1.0 / (1.0 + Math.exp(-logit)), 0.005, 0.95);
    }

    private static double logit(double rate) {
        return Math.log(rate / (1 - rate));
    }

    public double hitProbabilityAt(double distance, double power) {
        return hitProbability(distance / Rules.getBulletSpeed(power), power);
    }

    /**
     * Writes only the first count entries, so destination must be at least that long.
     */
    public void fillHitProbabilities(double distance, double[] powers, int count, double[] destination) {
        for (int index = 0; index < count; index++) {
            destination[index] = hitProbabilityAt(distance, powers[index]);
        }
    }

    /**
     * Labels read "<10", then "10-15" and so on, up to ">=75".
     */
    private static String binLabel(int binIndex) {
        if (binIndex == 0) {
            return "<" + (int) flightTimeEdges[0];
        }
        if (binIndex == flightTimeEdges.length) {
            return ">=" + (int) flightTimeEdges[flightTimeEdges.length - 1];
        }
        return (int) flightTimeEdges[binIndex - 1] + "-" + (int) flightTimeEdges[binIndex];
    }

    private void reportBins(Logger logger, String label) {
        for (int bin = 0; bin <= flightTimeEdges.length; bin++) {
            logger.debug(String.format(Locale.ROOT,
                    "Flight-time hits %s %s: shots %d hits %d rate %.4f",
                    label, binLabel(bin), shotCounts[bin], hitCounts[bin], hitRate(bin)));
        }
    }

    public static void reportAll() {
        Logger logger = Logger.getInstance();
        gunStats.reportBins(logger, "ours");
        // gunStats is labelled ours and calibratedStats theirs.
        calibratedStats.reportBins(logger, "theirs");
    }
}
