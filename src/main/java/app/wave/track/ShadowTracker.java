/*
 * Measures, for each shot, how much danger from tracked enemy waves the bullet's path cancels
 * along the robot's predicted trajectory, and compares that with a fan of nine alternative aims.
 * Totals accumulate in static fields shared by every instance, and printSummary prints them as
 * per-shot means. The sweep, shadow and score arrays belong to each instance and are reused on
 * every call.
 */
package app.wave.track;

import fnh.diagnostics.Logger;
import fnh.movement.Arena;
import fnh.movement.Trajectory;
import fnh.stats.BulletMath;
import fnh.stats.ExchangeRates;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import robocode.Bullet;
import robocode.Rules;

/**
 * Diagnostic that measures, per shot, how much enemy wave danger the fired bullet's
 * shadows remove along the predicted trajectory, compared with a fan of other aims.
 */
public final class ShadowTracker {

    /** Number of aims in the fan around the direct bearing, besides the chosen one. */
    private static final int AIM_CANDIDATES = 9;

    /**
     * Static totals shared across all tracker instances; each printed mean divides by shots.
     */
    private static long shots;
    private static long wavesMet;
    private static double chosenSum;
    private static double bestSum;
    private static double attackSum;
    private static long nanosTotal;
    private static long nanosMax;

    private final ShadowSweep sweep = new ShadowSweep();
    private final RobotShadow robotShadow = new RobotShadow();
    private final double[] scores = new double[AIM_CANDIDATES + 1];

    /**
     * Records the shadow value of the fired bullet against the given waves along the
     * predicted trajectory, and returns the time taken in nanoseconds.
     */
    public long recordShot(List waves, Trajectory pred, Arena arena,
                           Bullet chosenBullet, double enemyX, double enemyY, double hitRate) {
        long started = System.nanoTime();
        double bulletPower = chosenBullet.getPower();
        shots++;
        // Expected energy from the shot: the hit rate, capped at 1 and passed through hitRateFor,
        // times damage plus hit bonus.
        attackSum += ExchangeRates.hitRateFor(Math.min(1.0, hitRate))
                * (BulletMath.bulletHitBonus(bulletPower) + BulletMath.bulletDamage(bulletPower));
        if (pred != null) {
            double bulletSpeed = Rules.getBulletSpeed(bulletPower);
            // Absolute bearing from the bullet's position to the enemy; the fan is centered on it.
            double chosenGf = Math.atan2(enemyX - chosenBullet.getX(), enemyY - chosenBullet.getY());
            // Escape angle for a target moving at speed 8. A power 3 bullet travels 11 per tick,
            // giving asin(8/11) ≈ 0.815 rad.
            double maxEscape = Math.asin(8 / bulletSpeed);
            Arrays.fill(scores, 0);
            for (int i = 0; i < waves.size(); i++) {
                Wave wave = (Wave) waves.get(i);
                int endIndex = lastPassedIndex(wave, pred);
                // Skips waves that pass before the trajectory's first step.
                if (endIndex == 0) {
                    continue;
                }
                ShadowScorer.computeShadow(wave, pred, robotShadow);
                double value = wave.getBulletValue();
                for (int angle = 0; angle <= AIM_CANDIDATES; angle++) {
                    // An empty robot shadow scores zero for any aim, so only the chosen aim is
                    // swept, which still counts waves met.
                    if (angle > 0 && robotShadow.isEmpty()) {
                        continue;
                    }
                    // With integer AIM_CANDIDATES / 2 = 4, angle 1 aims at -maxEscape, angle 5
                    // straight at the enemy, and angle 9 at +maxEscape.
                    double aimHeading = angle == 0 ? chosenBullet.getHeadingRadians()
                            : chosenGf
                                    + (angle - 1 - AIM_CANDIDATES / 2) * maxEscape / (AIM_CANDIDATES / 2);
                    sweep.computeShadows(wave, chosenBullet.getX(), chosenBullet.getY(),
                            aimHeading, bulletSpeed, pred.getStartTime(), endIndex, arena);
                    if (angle == 0 && !sweep.isEmpty()) {
                        wavesMet++;
                    }
                    scores[angle] += sweep.shadowedValue(wave, robotShadow) * value;
                }
            }
            // The best score includes the chosen aim, so the best-of-fan mean is never below the
            // chosen mean.
            double bestScore = scores[0];
            for (int angle = 1; angle <= AIM_CANDIDATES; angle++) {
                bestScore = Math.max(bestScore, scores[angle]);
            }
            chosenSum += scores[0];
            bestSum += bestScore;
        }
        long nanos = System.nanoTime() - started;
        nanosTotal += nanos;
        nanosMax = Math.max(nanosMax, nanos);
        return nanos;
    }

    static int lastPassedIndex(Wave wave, Trajectory pred) {
        int endIndex = 0;
        for (int i = 1; i < pred.getCount(); i++) {
            // Tests passage at start + i - 1; endIndex is the last step whose point the wave had
            // not yet passed.
            if (wave.hasPassed(pred.getX(i), pred.getY(i), pred.getStartTime() + i - 1)) {
                break;
            }
            endIndex = i;
        }
        return endIndex;
    }

    public static void printSummary() {
        // Taking the max with 1 avoids dividing by zero before any shot has been recorded.
        double n = Math.max(1, shots);
        Logger log = Logger.getInstance();
        log.debug(String.format(Locale.ROOT,
                "Shadow value: shots %d, waves met %d, chosen %+.3f, best-of-fan %+.3f, attack %+.3f (mean energy per shot)",
                shots, wavesMet, chosenSum / n, bestSum / n, attackSum / n));
        log.debug(String.format(Locale.ROOT,
                "Shadow value CPU: mean %.1f us, worst %.1f us per shot",
                nanosTotal / 1000.0 / n, nanosMax / 1000.0));
    }
}
