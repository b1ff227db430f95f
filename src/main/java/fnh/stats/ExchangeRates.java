/*
 * Accumulates, in static fields that last across rounds, what enemy bullets cost us and how well
 * our own shots land, and turns those counts into smoothed per-tick rates. Each estimate mixes the
 * data with a prior worth 20 shots or 300 ticks, so the rates start from fixed defaults. rateState
 * and rateStateFor each refill one shared RateState and return it, so a result a caller keeps is
 * overwritten by the next call of the same method. rateStateFor scales the overall rates by the
 * enemy's hit chance at a distance, taken from FlightTimeBins.calibratedStats.
 */
package fnh.stats;

import app.geometry.GeoUtil;
import fnh.diagnostics.Logger;
import java.util.Locale;

public final class ExchangeRates {

    private static double ticksObserved;
    private static long enemyShots;
    private static double enemyPowerSum;
    private static long hitsTaken;
    private static double damageTakenSum;
    private static double enemyBonusSum;
    private static double hitsCount;
    private static double shotsCount;
    private static double roundDamageDealt;
    private static double roundDamageTaken;

    private static final RateState overallRates = new RateState();
    private static final RateState distanceRates = new RateState();

    public static void resetRates() {
        // Only the per-round sums are cleared; the long-term counters stay.
        roundDamageTaken = 0;
        roundDamageDealt = 0;
    }

    public static void countTick() {
        ticksObserved++;
    }

    public static void recordEnemyShot(double power) {
        enemyShots++;
        enemyPowerSum += power;
    }

    public static void recordHitByBullet(double power) {
        // Damage and bonus are derived from the bullet power by Robocode's rules, not taken from a
        // reported amount.
        double damage = BulletMath.bulletDamage(power);
        hitsTaken++;
        damageTakenSum += damage;
        enemyBonusSum += BulletMath.bulletHitBonus(power);
        roundDamageTaken += damage;
    }

    public static void recordDamageDealt(double damage) {
        roundDamageDealt += damage;
    }

    public static void recordOurShot(double credit, boolean hit) {
        // A shot adds at most 1 to the shot count, while each hit adds a full 1.
        shotsCount += Math.min(1.0, credit);
        if (hit) {
            hitsCount++;
        }
    }

    public static double damageDealtThisRound() {
        return roundDamageDealt;
    }

    public static double damageTakenThisRound() {
        return roundDamageTaken;
    }

    public static double calibrationFactor() {
        // With no data this gives 8 / 20 = 0.4. After 20 credited shots and 10 hits it gives 18 /
        // 40 = 0.45.
        return (hitsCount + 8) / (shotsCount + 20);
    }

    public static double hitRateFor(double hitProbability) {
        // Factor 0.4 and probability 0.5 give 0.2. Results stay within 0.01 to 0.9.
        return GeoUtil.clampDouble(calibrationFactor() * hitProbability, 0.01, 0.9);
    }

    private static double priorWeight() {
        return 20.0;
    }

    private static double enemyFireRate() {
        // 300 * priorWeight() / 20.0 is 300 ticks, so with no data the rate is 20 / 300, about
        // 0.067 shots per tick.
        return (enemyShots + priorWeight()) / (ticksObserved + 300 * priorWeight() / 20.0);
    }

    /**
     * Prior average of 1.5 over 20 shots, so no data gives 1.5.
     */
    private static double enemyAveragePower() {
        return ((enemyPowerSum + priorWeight() * 1.5) / (enemyShots + priorWeight()));
    }

    private static double enemyHitFraction() {
        // Prior fraction 0.1 over 20 shots. The value is always above zero, so rateStateFor can
        // divide by it.
        return GeoUtil.clampDouble(((hitsTaken + priorWeight() * 0.1) / (enemyShots + priorWeight())), 0.0, 1.0);
    }

    public static double enemyRate() {
        // Energy the enemy fires per tick. With no data this is 0.067 * 1.5 = 0.1.
        return enemyFireRate() * enemyAveragePower();
    }

    public static double enemyDamageRate() {
        // The prior assumes 20 shots of power 1.5 with 10% hitting: 2 hits of 7 damage, 14 over
        // 300 ticks, about 0.047 per tick.
        double prior = priorWeight() * 0.1 * BulletMath.bulletDamage(1.5);
        return (damageTakenSum + prior) / (ticksObserved + 300 * priorWeight() / 20.0);
    }

    public static double enemyBonusRate() {
        // Same prior, with a bonus of 4.5 per hit: 9 over 300 ticks, or 0.03 per tick.
        double prior = priorWeight() * 0.1 * BulletMath.bulletHitBonus(1.5);
        return (enemyBonusSum + prior) / (ticksObserved + 300 * priorWeight() / 20.0);
    }

    public static RateState rateState() {
        double averagePower = enemyAveragePower();
        double hitFraction = enemyHitFraction();
        double hitDamage = (BulletMath.bulletDamage(averagePower) + BulletMath.bulletHitBonus(averagePower));
        // Per-tick variance of a Bernoulli hit at the average power: fire rate times the square of
        // damage plus bonus, times p(1 - p).
        double variance = enemyFireRate() * hitDamage * hitDamage * hitFraction * (1 - hitFraction);

        overallRates.set(enemyDamageRate(), enemyRate(), enemyBonusRate(), variance);
        return overallRates;
    }

    public static double expectedEnemyDamage(double distance) {
        RateState rate = rateStateFor(distance);
        // Adds the ourRate and enemyBonus fields of the state scaled to this distance.
        return rate.ourRate + rate.enemyBonus;
    }

    public static RateState rateStateFor(double distance) {
        double averagePower = enemyAveragePower();
        double hitProbability = FlightTimeBins.calibratedStats.hitProbabilityAt(distance, averagePower);
        // Hit chance at this distance relative to the overall hit fraction: 0.2 against 0.1
        // doubles the damage and bonus rates, while the fire rate is not scaled.
        double coverage = hitProbability / enemyHitFraction();
        double hitDamage = (BulletMath.bulletDamage(averagePower) + BulletMath.bulletHitBonus(averagePower));
        double variance = enemyFireRate() * hitDamage * hitDamage * hitProbability * (1 - hitProbability);

        distanceRates.set(enemyDamageRate() * coverage, enemyRate(), enemyBonusRate() * coverage, variance);
        return distanceRates;
    }

    public static void printRates() {
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Exchange rates: enemy damage/tick %.4f, fire/tick %.4f, bonus/tick %.4f, our calibration factor %.3f",
                enemyDamageRate(), enemyRate(), enemyBonusRate(), calibrationFactor()));
    }
}
