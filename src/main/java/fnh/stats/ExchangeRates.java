package fnh.stats;

import app.geometry.GeoUtil;
import fnh.diagnostics.Logger;
import java.util.Locale;

public final class ExchangeRates {

    private static double enemyDamage;
    private static long roundsObserved;
    private static double enemyDamageSum;
    private static long bulletsObserved;
    private static double ourFireSum;
    private static double ourBonusSum;
    private static double hitsCount;
    private static double shotsCount;
    private static double heldFireSum;
    private static double ourDamageRate;

    private static final RateState enemyRateState = new RateState();
    private static final RateState ourRateState = new RateState();

    public static void resetRates() {
        // Only the per-round sums are cleared; the long-term counters stay.
        ourDamageRate = 0;
        heldFireSum = 0;
    }

    public static void countEnemyFire() {
        enemyDamage++;
    }

    public static void recordEnemyDamage(double damage) {
        roundsObserved++;
        enemyDamageSum += damage;
    }

    public static void recordBullet(double power) {
        double damage = BulletMath.bulletDamage(power);
        bulletsObserved++;
        ourFireSum += damage;
        ourBonusSum += BulletMath.bulletHitBonus(power);
        ourDamageRate += damage;
    }

    public static void recordHeldFire(double energy) {
        heldFireSum += energy;
    }

    /**
     * Credit above 1 counts as one shot, so no single shot weighs more.
     */
    public static void recordOurShot(double credit, boolean hit) {
        shotsCount += Math.min(1.0, credit);
        if (hit) {
            hitsCount++;
        }
    }

    public static double heldFireRate() {
        return heldFireSum;
    }

    public static double ourDamageRateValue() {
        return ourDamageRate;
    }

    /**
     * Prior of 8 hits in 20 pseudo-shots, so with no shots the factor is 0.4.
     */
    public static double calibrationFactor() {
        return (hitsCount + 8) / (shotsCount + 20);
    }

    public static double hitRateFor(double shotProbability) {
        return GeoUtil.clampDouble(calibrationFactor() * shotProbability, 0.01, 0.9);
    }

    private static double priorWeight() {
        return 20.0;
    }

    /**
     * Prior of 20 over 300, so with no data the rate is about 0.067.
     */
    private static double enemyFireRate() {
        return (roundsObserved + priorWeight()) / (enemyDamage + 300 * priorWeight() / 20.0);
    }

    /**
     * Prior average of 1.5 over 20 rounds, so no data gives 1.5.
     */
    private static double enemyHitRate() {
        return ((enemyDamageSum + priorWeight() * 1.5) / (roundsObserved + priorWeight()));
    }

    private static double enemyHitFraction() {
        // Prior fraction 0.1 over 20 rounds. The value is always above zero, so rateStateFor can
        // divide by it.
        return GeoUtil.clampDouble(((bulletsObserved + priorWeight() * 0.1) / (roundsObserved + priorWeight())), 0.0, 1.0);
    }

    public static double enemyRate() {
        return enemyFireRate() * enemyHitRate();
    }

    public static double enemyDamageRate() {
        // Prior of two shots at power 1.5: 2 * 7 = 14 damage over 300.
        double prior = priorWeight() * 0.1 * BulletMath.bulletDamage(1.5);
        return (ourFireSum + prior) / (enemyDamage + 300 * priorWeight() / 20.0);
    }

    public static double ourBonusRate() {
        double prior = priorWeight() * 0.1 * BulletMath.bulletHitBonus(1.5);
        return (ourBonusSum + prior) / (enemyDamage + 300 * priorWeight() / 20.0);
    }

    /**
     * Returns one shared instance that each call overwrites, so copy its values before calling
     * again.
     */
    public static RateState rateState() {
        double hitRate = enemyHitRate();
        double hitFraction = enemyHitFraction();
        double hitDamage = (BulletMath.bulletDamage(hitRate) + BulletMath.bulletHitBonus(hitRate));
        double variance = enemyFireRate() * hitDamage * hitDamage * hitFraction * (1 - hitFraction);

        enemyRateState.set(enemyDamageRate(), enemyRate(), ourBonusRate(), variance);
        return enemyRateState;
    }

    public static double expectedEnemyDamage(double distance) {
        RateState rate = rateStateFor(distance);
        return rate.ourRate + rate.enemyBonus;
    }

    /**
     * Like rateState, this reuses one instance per call. Coverage scales damage and bonus by this
     * distance's hit chance relative to the overall fraction.
     */
    public static RateState rateStateFor(double distance) {
        double hitRate = enemyHitRate();
        double shotProbability = FlightTimeBins.calibratedStats.hitProbabilityAt(distance, hitRate);
        double coverage = shotProbability / enemyHitFraction();
        double hitDamage = (BulletMath.bulletDamage(hitRate) + BulletMath.bulletHitBonus(hitRate));
        double variance = enemyFireRate() * hitDamage * hitDamage * shotProbability * (1 - shotProbability);

        ourRateState.set(enemyDamageRate() * coverage, enemyRate(), ourBonusRate() * coverage, variance);
        return ourRateState;
    }

    public static void printRates() {
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Exchange rates: enemy damage/tick %.4f, fire/tick %.4f, bonus/tick %.4f, our calibration factor %.3f",
                enemyDamageRate(), enemyRate(), ourBonusRate(), calibrationFactor()));
    }
}
