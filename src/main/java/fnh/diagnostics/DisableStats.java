/*
 * Counts, across rounds, how often each robot is at zero energy. markEnemy and markOwn take one
 * energy reading per tick and flag the round, and endRound folds the flags into round counts,
 * clears them and logs cumulative totals.
 */
package fnh.diagnostics;

import java.util.Locale;

public final class DisableStats {

    private static int rounds;
    private static int enemyRounds;
    private static int ourRounds;
    private static long enemyTicks;
    private static long ourTicks;

    private static boolean enemyInRound;
    private static boolean ourInRound;

    private static int roundTicks;

    public static void markEnemy(final double energy) {
        if (energy == 0) {
            enemyInRound = true;
            enemyTicks++;
        }
    }

    public static void markOwn(final double energy) {
        // roundTicks only advances on zero readings, so our first zero reading in each round is
        // not counted; the second and later ones are.
        if (energy == 0 && roundTicks++ > 0) {
            ourInRound = true;
            ourTicks++;
        }
    }

    public static void endRound() {
        rounds++;
        if (enemyInRound) {
            enemyRounds++;
        }
        if (ourInRound) {
            ourRounds++;
        }
        ourInRound = enemyInRound = false;
        roundTicks = 0;
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Disabled: enemy in %d of %d rounds (%d ticks), us in %d of %d rounds (%d ticks)",
                enemyRounds, rounds, enemyTicks, ourRounds, rounds, ourTicks));
    }

}
