/*
 * Follows each fired bullet from shot to outcome and compares predicted with actual results.
 * addShot queues the bullet with its capped hit chance, power and distance. The record methods
 * remove the matching entry and settle it into histograms by hit chance, power and distance, and
 * into totals of predicted and actual energy gain. Hits and misses, but not interceptions, also go
 * to FlightTimeBins.gunStats. State is static, and report logs the tallies and clears the queue.
 */
package fnh.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;

import fnh.diagnostics.Logger;

public final class GunReliability {
    /**
     * With n edges there are n-1 buckets, so 7, 6 and 5 buckets.
     */
    static final double[] pHitEdges = {0, 0.05, 0.10, 0.15, 0.20, 0.30, 0.50, 1.00};
    static final double[] powerEdges = {0.1, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0};
    static final double[] distanceEdges = {0, 200, 400, 600, 800, Double.POSITIVE_INFINITY};

    private static final Bucket[] pHitBuckets = newBuckets(pHitEdges);
    private static final Bucket[] powerBuckets = newBuckets(powerEdges);
    private static final Bucket[] distanceBuckets = newBuckets(distanceEdges);
    private static long shotTotal;
    private static double predictedGainSum;
    private static double actualGainSum;

    private static final List<Shot> pendingShots = new ArrayList<>(8);

    private static Bucket[] newBuckets(double[] edges){
        Bucket[] b = new Bucket[edges.length - 1];
        for(int i=0; i<b.length; i++) b[i] = new Bucket();
        return b;
    }

    /**
     * Values below the second edge fall in bucket 0, and values at or past the second-last edge
     * fall in the last bucket. Example: pHit 0.12 goes to bucket 2 (0.10-0.15), and distance 1000
     * goes to bucket 4.
     */
    static int bucketIndex(double[] edges, double value){
        int last = edges.length - 2;
        for(int i=0;i<last;i++){
            if (value < edges[i+1]) return i;
        }
        return last;
    }

    public static void addShot(Bullet bullet, double pHit, double power, double distance) {
        if (bullet == null) return;
        // A null bullet is dropped because it could never be matched later. pHit is stored capped
        // at 1.
        pendingShots.add(new Shot(bullet, Math.min(1.0,pHit), power, distance));
    }

    public static void recordHit(Bullet bullet, double damageDealt){
        Shot s = takeShot(bullet);
        if (s==null) return;
        FlightTimeBins.gunStats.recordShot(s.distance,s.power,true);
        // A hit gains the bonus plus the damage dealt, minus the power spent; a miss or
        // interception just loses the power.
        settle(s, 1, 0, Rules.getBulletHitBonus(s.power) + damageDealt - s.power);
    }

    public static void recordMiss(Bullet bullet){
        Shot s = takeShot(bullet);
        if (s==null) return;
        FlightTimeBins.gunStats.recordShot(s.distance,s.power,false);
        settle(s, 0, 0, -s.power);
    }

    public static void recordIntercepted(Bullet bullet) {
        Shot s = takeShot(bullet);
        if (s != null) settle(s, 0, 1, -s.power);
    }

    public static int pendingCount() {
        return pendingShots.size();
    }

    public static double pHitAt(int i) {
        return pendingShots.get(i).pHit;
    }

    public static double powerAt(int i) {
        return pendingShots.get(i).power;
    }

    /**
     * Reads without removing, so HitCalibration must call it before this class settles the same
     * bullet; NaN means not pending.
     */
    public static double pHitOf(Bullet bullet) {
        for (int i=0; i < pendingShots.size(); i++) {
            if (pendingShots.get(i).bullet.equals(bullet)) return pendingShots.get(i).pHit;
        }
        return Double.NaN;
    }

    /**
     * Removes the first entry whose bullet matches, or returns null, so unknown or already settled
     * bullets are ignored.
     */
    private static Shot takeShot(Bullet bullet){
        for (int i = 0; i < pendingShots.size(); i++) {
            if (pendingShots.get(i).bullet.equals(bullet)) return pendingShots.remove(i);
        }
        return null;
    }

    private static void settle(Shot s, int hit, int intercepted, double actualGain){
        addToBucket(pHitBuckets[bucketIndex(pHitEdges, s.pHit)], s, hit, intercepted);
        addToBucket(powerBuckets[bucketIndex(powerEdges, s.power)], s, hit, intercepted);
        addToBucket(distanceBuckets[bucketIndex(distanceEdges, s.distance)], s, hit, intercepted);
        shotTotal++;
        predictedGainSum += BulletMath.netBulletGain(s.pHit, s.power);
        actualGainSum += actualGain;
    }

    private static void addToBucket(Bucket bucket, Shot s, int hit, int intercepted){
        bucket.shots++;
        bucket.predictedHits += s.pHit;
        bucket.hits += hit;
        bucket.intercepted += intercepted;
    }

    public static void report(){
        // Pending shots are cleared even when nothing has settled, so bullets still in flight are
        // never tallied.
        pendingShots.clear();
        if (shotTotal == 0) return;
        Logger logger = Logger.getInstance();
        printBuckets(logger, "phit", pHitEdges, pHitBuckets, "%.2f");
        printBuckets(logger, "power", powerEdges, powerBuckets,"%.1f");
        printBuckets(logger, "distance", distanceEdges, distanceBuckets,"%.0f");
        logger.debug(String.format(Locale.ROOT,
                "Gun gain: shots %d predicted %+.2f actual %+.2f",
                shotTotal, predictedGainSum, actualGainSum));
    }

    private static void printBuckets(Logger logger, String name, double[] edges, Bucket[] buckets, String format){
        for (int i=0; i < buckets.length; i++){
            Bucket b = buckets[i];
            if (b.shots == 0) continue;

            String lo = String.format(Locale.ROOT, format, edges[i]);
            // Labels read lo-hi, or lo+ for the open top distance bucket, such as 800+. The top
            // hit-chance bucket is shown as ending at 1.
            String hi = Double.isInfinite(edges[i+1]) ? "+" : "-" + String.format(Locale.ROOT, format, edges[i+1]);

            if (name.equals("phit") && i == buckets.length -1) hi = "-1";

            logger.debug(String.format(Locale.ROOT,
                    "Gun reliability by %s %s%s: shots %d predicted %.2f hits %d intercepted %d",
                    name, lo, hi, b.shots, b.predictedHits, b.hits, b.intercepted));
        }
    }
}
