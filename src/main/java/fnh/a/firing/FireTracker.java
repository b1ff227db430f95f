/*
 * Picks a fire mode on each update from our energy and the target's energy, and counts how many
 * updates ended in each mode. The counts are static, so every instance adds to the same tally, and
 * printStats logs them in the order FireMode.allModes() gives.
 */
package fnh.a.firing;

import fnh.diagnostics.Logger;
import fnh.targeting.EnemySnapshot;

import java.util.Locale;

public final class FireTracker {
    private static final FireMode[] modes = FireMode.allModes();
    /**
     * Indexed by mode ordinal and sized by allModes(), so every ordinal counted must be below that
     * length.
     */
    private static final long[] counts = new long[modes.length];
    private FireMode mode = FireMode.FIGHT;

    public void update(final double ourEnergy, final EnemySnapshot target) {
        mode = chooseMode(ourEnergy,
                target != null,
                target != null ? target.getEnergy() : 0);
        counts[mode.ordinal()]++;
    }

    static FireMode chooseMode(double ourEnergy, boolean hasTarget, double targetEnergy) {
        // A target with no energy gets RAM while we have at least 1, ahead of the energy check.
        if (hasTarget && targetEnergy <= 0 && ourEnergy >= 1)
            return FireMode.RAM;
        if (!hasEnoughEnergy(ourEnergy))
            return FireMode.CANNOT_FIRE;
        return FireMode.FIGHT;
    }

    static boolean hasEnoughEnergy(double energy) {
        // 0.2 passes (0.1 >= 0.099999999) and 0.19 fails.
        return energy - 0.1 >= 0.099999999;
    }

    public FireMode getMode() { return mode; }

    /** Whether the current mode allows firing. */
    public boolean isArmed() { return mode != FireMode.CANNOT_FIRE; }

    public static void printStats() {
        StringBuilder builder = new StringBuilder("Strategy: ticks");
        for (FireMode fireMode : modes)
            builder.append(String.format(Locale.ROOT, " %s %d",
                    fireMode.name().toLowerCase(Locale.ROOT), counts[fireMode.ordinal()]));
        Logger.getInstance().debug(builder.toString());
    }
}
