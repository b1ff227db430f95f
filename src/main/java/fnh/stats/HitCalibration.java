/*
 * Keeps observed hits per predicted-hit-chance bucket, on the same edges as GunReliability, and
 * turns a raw prediction into a calibrated one. recordHit and recordMiss read the raw chance from
 * GunReliability's pending shots, so they must run before that class settles the bullet. They also
 * pass each outcome on to ExchangeRates.
 */
package fnh.stats;

import java.util.Locale;

import robocode.Bullet;

import fnh.diagnostics.Logger;

public final class HitCalibration {

    private static final int bins = GunReliability.pHitEdges.length - 1;

    private static final long[] shotCounts = new long[bins];
    private static final long[] hitCounts = new long[bins];
    private static final double[] rawSums = new double[bins]; // sum of the raw values that landed in each bucket

    // blends a predicted hit chance with the observed hits, the prediction counting as 20 shots
    static double shrinkEstimate(double raw, long shots, long hits) {
        // With no shots it returns raw. With raw 0.2, 30 shots and 9 hits it gives (9 + 4) / 50 =
        // 0.26.
        return (hits + 20 * raw) / (shots + 20);
    }

    public static double hitRate(double hitProbability){
        double capped = Math.min(1.0, hitProbability);
        int index = GunReliability.bucketIndex(GunReliability.pHitEdges, capped);
        return shrinkEstimate(capped, shotCounts[index], hitCounts[index]);
    }

    public static void recordHit(Bullet bullet){
        recordOutcome(bullet, 1);
    }

    public static void recordMiss(Bullet bullet){
        recordOutcome(bullet, 0);
    }

    private static void recordOutcome(Bullet bullet, int hit){
        double raw = GunReliability.pHitOf(bullet);
        // NaN means the bullet is not pending, so the outcome goes uncounted.
        if (Double.isNaN(raw)) return;

        int index = GunReliability.bucketIndex(GunReliability.pHitEdges, raw);
        shotCounts[index]++;
        hitCounts[index] += hit;
        rawSums[index] += raw;

        ExchangeRates.recordOurShot(raw, hit == 1);
    }

    public static void printCalibration(){
        Logger logger = Logger.getInstance();
        for (int i=0; i < bins; i++){
            if (shotCounts[i]==0) continue;
            String hi = (i == bins-1) ? "1" : String.format(Locale.ROOT, "%.2f",GunReliability.pHitEdges[i+1]);
            // Calibrates the bucket's mean raw chance rather than an edge value.
            logger.debug(String.format(Locale.ROOT,
                    "Hit calibration %.2f-%s: shots %d hits %d calibrated %.3f",
                    GunReliability.pHitEdges[i], hi, shotCounts[i], hitCounts[i],
                    shrinkEstimate(rawSums[i]/shotCounts[i], shotCounts[i], hitCounts[i])));
        }
    }

}
