/*
 * Bullet arithmetic built on Robocode's Rules: damage, hit bonus and gun heat per power, ticks
 * until the gun cools, power levels grouped by those tick counts, and the chance that a volley of
 * independent bullets deals enough damage.
 */
package fnh.stats;

import robocode.Rules;

public final class BulletMath {

    public static double bulletDamage(double power) {
        return Rules.getBulletDamage(power);
    }

    public static double bulletHitBonus(double power) {
        return Rules.getBulletHitBonus(power);
    }

    /**
     * The hit bonus plus the damage, weighted by hitProbability, minus the power spent.
     * Probability 0.5 at power 1 gives 0.5 * (3 + 4) - 1 = 2.5.
     */
    public static double netBulletGain(double hitProbability, double power) {
        return hitProbability * (bulletHitBonus(power) + bulletDamage(power)) - power;
    }

    public static int ticksToCool(double power, double coolingRate) {
        // A zero or negative rate would never lower the heat, so the loop below could not end.
        if (!(coolingRate > 0.0)) {
            throw new IllegalArgumentException("cooling rate must be positive: " + coolingRate);
        }

        double heat = Rules.getGunHeat(power);
        int ticks = 0;
        // In exact arithmetic this is ceil(heat / coolingRate): power 3 has heat 1.6, which takes
        // 16 ticks at rate 0.1.
        while (heat > 0.0) {
            heat -= coolingRate;
            if (heat < 0.0) {
                heat = 0.0;
            }
            ticks++;
        }
        return ticks;
    }

    /**
     * For each cooling time from the weakest to the strongest bullet, finds the highest power that
     * cools within that many ticks. At rate 0.1 the times run 11 to 16, with edges near 0.5, 1.0,
     * 1.5, 2.0, 2.5 and 3.0.
     */
    public static double[] buildBinEdges(double coolingRate) {
        int lowIndex = ticksToCool(Rules.MIN_BULLET_POWER, coolingRate);
        int highIndex = ticksToCool(Rules.MAX_BULLET_POWER, coolingRate);
        double[] edges = new double[highIndex - lowIndex + 1];
        for (int index = lowIndex; index <= highIndex; index++) {
            double low = Rules.MIN_BULLET_POWER;
            double high = Rules.MAX_BULLET_POWER;
            if (ticksToCool(high, coolingRate) <= index) {
                low = high;
            } else {
                // Bisection keeps ticksToCool(low) <= index < ticksToCool(high) and stops when no
                // double lies between them. It relies on cooling time growing with power.
                while (Math.nextUp(low) < high) {
                    double mid = (low + high) / 2.0;
                    if (ticksToCool(mid, coolingRate) <= index) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
            }
            edges[index - lowIndex] = low;
        }
        return edges;
    }

    /**
     * Returns one plus the count of edges from index 1 onward that power reaches, with 1e-9 slack
     * for rounding, so the result is between 1 and edges.length. With edges 0.5..3.0 and power
     * 1.2, edges[1] = 1.0 passes and edges[2] = 1.5 stops, giving 2.
     */
    public static int binIndex(final double[] edges, final double power) {
        int index = 1;
        while (index < edges.length && edges[index] <= power + 1e-9) {
            index++;
        }
        return index;
    }

    /**
     * Starts from the closed-form inverse, then steps up one ulp at a time to absorb rounding.
     * Returns NaN when even the strongest bullet falls short. Damage 4 gives power 1.0.
     */
    public static double maxBulletPower(double damage) {
        double power = Math.max(Rules.MIN_BULLET_POWER, damageToPower(damage));
        while (power <= Rules.MAX_BULLET_POWER && bulletDamage(power) + 1e-9 < damage) {
            power = Math.nextUp(power);
        }
        return power > Rules.MAX_BULLET_POWER ? Double.NaN : power;
    }

    private static double damageToPower(double damage) {
        // Inverts Robocode's damage of 4 * power, plus 2 * (power - 1) above power 1: damage 10
        // gives (10 + 2) / 6 = 2.
        return damage <= 4.0 ? damage / 4.0 : (damage + 2.0) / 6.0;
    }

    // Probability that the hits among the first (at most 10) bullets deal at least neededDamage.
    public static double killProbability(double[] probabilities, double[] bulletDamages, int count,
                                             double neededDamage) {
        final int maxBullets = 10;
        count = Math.min(count, maxBullets);
        double incoming = 0.0;
        for (int index = 0; index < count; index++) {
            incoming += bulletDamages[index];
        }
        // If all count bullets hitting together still fall short, the answer is 0 without
        // enumerating any patterns.
        if (count == 0 || incoming + 1e-9 < neededDamage) {
            return 0.0;
        }
        double kill = 0.0;
        // Enumerates every non-empty hit pattern, 1023 at the cap of 10, and weights each by the
        // product of independent hit and miss probabilities. Two bullets, each 0.5 likely with 4
        // damage and 6 needed, count only the both-hit pattern: 0.25. Both arrays must hold at
        // least count entries.
        for (int mask = 1; mask < (1 << count); mask++) {
            double hitDamage = 0.0;
            double patternWeight = 1.0;
            for (int bit = 0; bit < count; bit++) {
                if ((mask & (1 << bit)) != 0) {
                    hitDamage += bulletDamages[bit];
                    patternWeight *= probabilities[bit];
                } else {
                    patternWeight *= 1.0 - probabilities[bit];
                }
            }
            if (hitDamage + 1e-9 >= neededDamage) {
                kill += patternWeight;
            }
        }
        return kill;
    }
}
