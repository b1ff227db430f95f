/*
 * Checks how well predicted win chances match round results. PowerGun records each fired shot's
 * win probability in ten buckets of width 0.1. flush takes whether we won, adds the counts pending
 * since its last call to the totals, and credits them as wins only on a win. It then logs the
 * cumulative table.
 */
package fnh.stats;

import java.util.Locale;

import fnh.diagnostics.Logger;
import app.geometry.GeoUtil;

public final class RaceCalibration {

    private static final long[] decisionCounts = new long[10];
    private static final long[] winCounts = new long[10];
    private static final long[] pendingCounts = new long[10];

    static int bucketOf(double probability) {
        // Example: 0.37 maps to bucket 3, and 1.0 gives 10, which is clamped to 9.
        return GeoUtil.clampInt((int) (probability * 10), 0, 9);
    }

    public static void recordDecision(double probability) {
        pendingCounts[bucketOf(probability)]++;
    }

    // moves this round's decisions into the totals, crediting them on a win, and logs the table
    public static void flush(boolean won){
        for(int i=0; i<10; i++){
            decisionCounts[i] += pendingCounts[i];
            if (won) winCounts[i] += pendingCounts[i];
            pendingCounts[i] = 0;
        }

        Logger logger = Logger.getInstance();
        for (int i=0; i<10; i++) {
            if (decisionCounts[i] != 0)
                logger.debug(String.format(Locale.ROOT, "Race calibration %.1f-%.1f: decisions %d won %d", i/10.0, (i + 1)/10.0, decisionCounts[i], winCounts[i]));
        }
    }
}
