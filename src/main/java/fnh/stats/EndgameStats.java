package fnh.stats;

import fnh.diagnostics.Logger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import robocode.Bullet;

public final class EndgameStats {

    private static long lowEnergyRounds;
    private static long selfDisabledRounds;
    private static long enemyDisabledRounds;
    private static long ramsAttempted;
    private static long ramKills;
    private static long heldFireTicks;
    private static long waits;
    private static long fallbackKills;

    private static boolean lowEnergyFlag;
    private static boolean selfDisabledFlag;
    private static boolean enemyDisabledFlag;

    /**
     * Times return to -1000 so a ram or death from the last round never pairs with one in the next.
     */
    private static void resetFlags() {
        enemyDisabledFlag = false;
        selfDisabledFlag = false;
        lowEnergyFlag = false;

        lastDeathTime = -1000;
        lastRamTime = -1000;
    }

    private static final List<Bullet> trackedBullets = new ArrayList<>(2);

    /**
     * Smoothed ratio of hits to rounds.
     */
    static double laplaceRatio(long hits, long rounds) {
        // Adds one pseudo-hit over three pseudo-rounds: no data gives 1/3, and 2 hits in 5 rounds
        // give 3/8.
        return (hits + 1.0) / (rounds + 3.0);
    }

    /**
     * Waits only while the target is below 0.1 energy and the low-energy probability is at least
     * 0.5, as long as the count of near-disabled ticks is under 120.
     */
    static ShotDecision decide(double targetEnergy, double lowEnergyProbability, int nearTicks) {
        if (lowEnergyProbability < 0.5 || targetEnergy >= 0.1) {
            return ShotDecision.NORMAL;
        }
        if (nearTicks < 120) {
            return ShotDecision.WAIT;
        }
        return ShotDecision.NORMAL;
    }

    /**
     * Our energy must be at least 10 plus twice the reserve, which is 30 for a reserve of 10, and
     * the win chance at least 0.9.
     */
    static boolean canAffordShot(double ourEnergy, double reserve, double winChance) {
        return ourEnergy >= 10.0 + 2 * reserve && winChance >= 0.9;
    }

    public static double lowEnergyProbability() {
        return laplaceRatio(selfDisabledRounds, lowEnergyRounds);
    }

    /**
     * Flags are only set here and stay set until tallyRound, so each round counts at most once.
     * Only exactly 0.0 scanned energy marks the enemy disabled; a positive expected energy
     * just before it marks the enemy self-disabled.
     */
    public static void recordEnergy(double expectedEnergy, double scannedEnergy) {
        if (scannedEnergy < 1.0) {
            lowEnergyFlag = true;
        }
        if (scannedEnergy == 0.0) {
            enemyDisabledFlag = true;
            if (expectedEnergy > 0.0) {
                selfDisabledFlag = true;
            }
        }
    }

    public static void countHeldFire() {
        heldFireTicks++;
    }

    public static void countRam() {
        ramsAttempted++;
    }

    static void countWait() {
        waits++;
    }

    private static long lastRamTime = -1000;

    /**
     * A ram and a death in the same tick, in either call order, or a death one tick after a ram,
     * counts as a ram kill.
     */
    public static void recordRam(long time) {
        lastRamTime = time;
        if (time == lastDeathTime) {
            ramKills++;
        }
    }

    private static long lastDeathTime = -1000;

    public static void recordDeath(long time) {
        lastDeathTime = time;
        if (time - lastRamTime <= 1) {
            ramKills++;
        }
    }

    public static void trackBullet(Bullet bullet) {
        if (bullet != null) {
            trackedBullets.add(bullet);
        }
    }

    /**
     * Only a still-tracked bullet counts, so a bullet untracked earlier or reported twice adds no
     * kill.
     */
    public static void recordBulletHit(Bullet bullet, boolean killer) {
        if (removeBullet(bullet)) {
            if (killer) {
                fallbackKills++;
            }
        }
    }

    public static void untrackBullet(Bullet bullet) {
        removeBullet(bullet);
    }

    private static boolean removeBullet(Bullet bullet) {
        for (int i = 0; i < trackedBullets.size(); i++) {
            if (trackedBullets.get(i).equals(bullet)) {
                trackedBullets.remove(i);
                return true;
            }
        }
        return false;
    }

    public static void report() {
        tallyRound();

        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Low-energy policy: low rounds %d, self-disabled %d, P %.2f",
                lowEnergyRounds, selfDisabledRounds, lowEnergyProbability()));
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Endgame: disabled enemies %d, rams attempted %d, ram kills %d, held-fire ticks %d, waits %d, fallback kills %d",
                enemyDisabledRounds, ramsAttempted, ramKills, heldFireTicks, waits, fallbackKills));
    }

    /**
     * Also empties the tracked list, so bullets in flight at round end never count later.
     */
    static void tallyRound() {
        if (lowEnergyFlag) {
            lowEnergyRounds++;
        }
        if (selfDisabledFlag) {
            selfDisabledRounds++;
        }
        if (enemyDisabledFlag) {
            enemyDisabledRounds++;
        }
        trackedBullets.clear();
        resetFlags();
    }
}
