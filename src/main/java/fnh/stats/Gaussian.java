/*
 * Models the rest of a round as an energy race and scores candidate bullet powers. The rate
 * helpers turn a power, hit chance and reload time into each side's expected loss per tick. zScore
 * compares our expected lead at the first depletion with its spread, and winProbability maps that
 * through normalCdf using a fitted slope and intercept. expectedGainDelta combines the win chance
 * with capped gain and damage terms, and bestPowerIndex runs it over each candidate power.
 */
package fnh.stats;

public final class Gaussian {

    // standard normal cdf via the Abramowitz & Stegun erf approximation
    static double normalCdf(double x){
        double ax = Math.abs(x) / Math.sqrt(2.0);
        double t = 1.0 / (1.0 + 0.3275911 * ax);
        double erf = 1.0 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-ax * ax);
        return (x>=0) ? 0.5 * (1.0 + erf) : 0.5 * (1.0 - erf);
    }

    // standard normal pdf
    static double normalPdf(double x){
        return Math.exp(-0.5 * x * x) / Math.sqrt(2.0 * Math.PI);
    }

    /**
     * Our loss per tick is the power spent per reload cycle, less the hit bonus expected back at
     * this hit chance, plus the background rate in rates.ourRate.
     */
    private static double ourExpectedRate(double bulletPower, double hitProbability, int ticksToReload, RateState rates) {
        return (bulletPower - BulletMath.bulletHitBonus(bulletPower) * hitProbability) / ticksToReload + rates.ourRate;
    }

    /**
     * Enemy loss per tick is the expected bullet damage spread over the reload, plus
     * rates.enemyRate, less rates.enemyBonus.
     */
    private static double enemyExpectedRate(double bulletPower, double hitProbability, int ticksToReload, RateState rates) {
        return (hitProbability * BulletMath.bulletDamage(bulletPower)) / ticksToReload + rates.enemyRate - rates.enemyBonus;
    }

    /**
     * An already empty side gives 0; otherwise energy over rate, capped at 2000, and a zero or
     * negative rate also gives 2000. Example: 50 energy at 0.25 per tick lasts 200 ticks.
     */
    private static double ticksUntilDepleted(double energy, double rate) {
        if (energy <= 0) return 0;
        return (rate > 1e-9) ? Math.min(energy / rate, 2000.0) : 2000.0;
    }

    // z-score of our expected energy lead at the moment the first side runs dry
    public static double zScore(double ourEnergy, double enemyEnergy, double bulletPower, double hitProbability, int ticksToReload, RateState rates){
        double enemyLossPerTick = enemyExpectedRate(bulletPower, hitProbability, ticksToReload, rates);
        double ourLossPerTick = ourExpectedRate(bulletPower, hitProbability, ticksToReload, rates);
        double enemyTicksLeft = ticksUntilDepleted(enemyEnergy, enemyLossPerTick);
        double ourTicksLeft = ticksUntilDepleted(ourEnergy, ourLossPerTick);
        // The race ends when the first side empties, so both losses are projected over the shorter
        // horizon.
        double effectiveTicks = Math.min(enemyTicksLeft,ourTicksLeft);

        double mean = ourEnergy - ourLossPerTick * effectiveTicks - (enemyEnergy - enemyLossPerTick * effectiveTicks);

                // variance from hit/miss outcomes over the horizon plus the base variance
                double sigmaPerTick = BulletMath.bulletHitBonus(bulletPower) + BulletMath.bulletDamage(bulletPower);
                // Each reload is one hit-or-miss trial that moves the lead by the hit bonus plus
                // the damage. That gives p(1-p) times the swing squared per shot, spread over the
                // reload ticks.
                double variance = effectiveTicks * (sigmaPerTick * sigmaPerTick * hitProbability * (1.0 - hitProbability) / ticksToReload + rates.baseVariance);

        // With no spread the result is certain: plus or minus infinity by the sign of the mean, or
        // 0 for an exact tie. A zero horizon, when either side is already empty, produces this
        // case.
        if (variance < 1e-12) return (mean > 0) ? Double.POSITIVE_INFINITY : (mean < 0 ? Double.NEGATIVE_INFINITY : 0);
        return mean / Math.sqrt(variance);
    }

    public static double winProbability(double ourEnergy, double enemyEnergy, double bulletPower, double hitProbability, int ticksToReload, RateState rates, double slope, double intercept){
        double z = zScore(ourEnergy, enemyEnergy, bulletPower, hitProbability, ticksToReload, rates);

        // An infinite z skips the curve and gives 1 or 0. Otherwise, with slope 0.77 and intercept
        // -0.36, z = 1 gives normalCdf(0.41), about 0.66.
        return Double.isInfinite(z) ? (z > 0 ? 1 : 0) : normalCdf(slope * z + intercept);
    }

    /**
     * Scores one candidate power: the expected energy gained minus energy lost, weighted by the
     * win chance, plus terms for the damage dealt and taken this round.
     */
    public static double expectedGainDelta(double ourEnergy, double enemyEnergy, double bulletPower, double hitProbability, int ticksToReload, RateState rates,
                                           double damageDealt, double damageTaken, double slope, double intercept){
        double ourTrendDamageRate = ourExpectedRate(bulletPower, hitProbability, ticksToReload, rates);
        double enemyTrendDamageRate = enemyExpectedRate(bulletPower, hitProbability, ticksToReload, rates);
        double ourTicksLeft = ticksUntilDepleted(ourEnergy, ourTrendDamageRate);
        double enemyTicksLeft = ticksUntilDepleted(enemyEnergy, enemyTrendDamageRate);
        double winChance = winProbability(ourEnergy, enemyEnergy, bulletPower, hitProbability, ticksToReload, rates, slope, intercept);
        double bulletDamageRate = (hitProbability * BulletMath.bulletDamage(bulletPower)) / ticksToReload;
        // Gain is what our bullets take before the race ends, never more than the enemy has left.
        // The win case runs to the enemy's empty tick, the loss case to ours.
        double expectedGainIfTheyDie = Math.min(enemyEnergy, bulletDamageRate * enemyTicksLeft);
        double expectedGainIfWeDie = Math.min(enemyEnergy, bulletDamageRate * ourTicksLeft);
        // Damage uses only the background rate in rates.ourRate, capped at our energy.
        double expectedDamageIfTheyDie = Math.min(ourEnergy, rates.ourRate * enemyTicksLeft);
        double expectedDamageIfWeDie = Math.min(ourEnergy, rates.ourRate * ourTicksLeft);
        double expectedGain = winChance * expectedGainIfTheyDie + (1- winChance) * expectedGainIfWeDie;
        double expectedDamage =  winChance * expectedDamageIfTheyDie + (1- winChance) * expectedDamageIfWeDie;

        // The fixed 60 is weighted by 2*winChance-1, so it runs from -60 at a sure loss to +60 at
        // a sure win. The 0.2 term adds this round's dealt and taken damage to the expectations.
        return expectedGain - expectedDamage + (2 * winChance - 1) * 60.0
                + 0.2 *
                (winChance * (damageDealt + expectedGain) - (1- winChance) * (damageTaken + expectedDamage));
    }

    // index of the candidate power with the highest expected gain
    public static int bestPowerIndex(double[] powerLevels, double[] hitProbabilities, int candidateCount,
                                     double ourEnergy, double enemyEnergy, double coolingRate, RateState rates,
                                     double damageDealt, double damageTaken, double slope, double intercept){
        // Only the first candidateCount entries are scored. Strict comparison keeps the earliest
        // on a tie, and 0 comes back when none is scored.
        int bestI = 0;
        double bestScore = Double.NEGATIVE_INFINITY;
        for(int i=0; i<candidateCount; i++){
            int ticksTo = BulletMath.ticksToCool(powerLevels[i], coolingRate);
            double score = Gaussian.expectedGainDelta(ourEnergy, enemyEnergy, powerLevels[i], hitProbabilities[i],
                    ticksTo, rates, damageDealt, damageTaken, slope, intercept);
            if (score > bestScore){
                bestScore = score;
                bestI = i;
            }
        }
        return bestI;
    }
}
