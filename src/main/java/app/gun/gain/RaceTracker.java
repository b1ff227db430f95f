package app.gun.gain;

import fnh.stats.GuessFactorTable;
import fnh.diagnostics.Logger;
import fnh.movement.Plan;
import fnh.movement.Scorer;
import fnh.movement.TargetContext;
import fnh.movement.Trajectory;
import fnh.stats.ExchangeRates;
import fnh.targeting.EnemySnapshot;

import java.util.Locale;

/**
 * Scores a plan by how the guess-factor table's value changes between the
 * current distance to the target and the distance at the end of the plan's
 * path.  While firing is not armed it scores the change in expected enemy damage
 * instead.  The per-tick spread of the scores and their cost are reported once
 * per battle.
 */
public final class RaceTracker implements Scorer {

    private GuessFactorTable gunModel;
    private boolean active;
    /** Set when firing is not armed; scoring then uses expected enemy damage. */
    private boolean passive;
    private double baseline;
    private int tickCount;
    private double minSpread;
    private double maxSpread;
    private long costNanos;

    private static long totalTicks;
    private static double totalSpread;
    private static long totalCostNanos;
    private static long worstCostNanos;
    /**
     * The previous tick's statistics are closed first. The baseline is reset so the first score
     * call of the tick computes it from that call's context.
     */
    public void beginTick(EnemySnapshot enemy, double ourEnergy, double coolingRate, boolean armed) {
        flushTick();
        active = enemy != null && enemy.getEnergy() > 0;
        passive = !armed;
        if (!active) {
            return;
        }
        if (passive) {
            baseline = Double.NaN;
            return;
        }
        final long nanoTime = System.nanoTime();
        // The table is built once, with the first cooling rate; later values do not rebuild it.
        if (gunModel == null) {
            gunModel = new GuessFactorTable(coolingRate);
        }
        gunModel.reset(ourEnergy, enemy.getEnergy());
        baseline = Double.NaN;
        costNanos = System.nanoTime() - nanoTime;
    }

    @Override
    public double score(Plan plan, TargetContext context) {
        if (!active) {
            return 0;
        }
        // Moving where expected enemy damage falls scores positive. For example, a baseline of 2.0
        // and 1.6 at the path's end give +2.0.
        if (passive) {
            // change in expected enemy damage against the current distance
            if (Double.isNaN(baseline)) {
                baseline = ExchangeRates.expectedEnemyDamage(context.state.distanceTo(context.targetX, context.targetY));
            }
            final Trajectory path = plan.getPath();
            final int endTick = path.getCount() - 1;
            return -5.0 * (ExchangeRates.expectedEnemyDamage(
                Math.hypot(path.getX(endTick) - context.targetX, path.getY(endTick) - context.targetY)) - baseline);
        }
        final long nanoTime = System.nanoTime();
        if (Double.isNaN(baseline)) {
            baseline = gunModel.getFactor(context.state.distanceTo(context.targetX, context.targetY));
        }
        final Trajectory path = plan.getPath();
        final int endTick = path.getCount() - 1;
        // The factor change is measured at the path's last point and scaled by 0.0075 on return.
        final double spread = gunModel.getFactor(Math.hypot(path.getX(endTick) - context.targetX, path.getY(endTick) - context.targetY)) - baseline;
        // The first score of a tick seeds both ends of the spread.
        if (tickCount++ == 0) {
            maxSpread = minSpread = spread;
        }
        minSpread = Math.min(minSpread, spread);
        maxSpread = Math.max(maxSpread, spread);
        costNanos += System.nanoTime() - nanoTime;
        return 0.0075 * spread;
    }

    /**
     * Only active ticks with at least one table score are counted; passive ticks never raise
     * tickCount.
     */
    private void flushTick() {
        if (!active || tickCount == 0) {
            tickCount = 0;
            return;
        }
        totalTicks++;
        totalSpread += maxSpread - minSpread;
        totalCostNanos += costNanos;
        worstCostNanos = Math.max(worstCostNanos, costNanos);
        tickCount = 0;
    }

    /**
     * The current tick is flushed first so it is included in the report.
     */
    public void report() {
        flushTick();
        final double mean = totalTicks == 0 ? 0 : totalSpread / totalTicks;
        Logger.getInstance().debug(String.format(Locale.ROOT, "Race exchange: ticks %d, mean spread %.4f, raw spread %.4f, cost mean %.1f us worst %.1f us, best power by distance bin%s", totalTicks, 0.0075 * mean, mean, totalTicks == 0 ? 0 : (totalCostNanos / 1000.0) / totalTicks, worstCostNanos / 1000.0, GuessFactorTable.describeHits()));
    }
}
