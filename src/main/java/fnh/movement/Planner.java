package fnh.movement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The whole tick: candidate generation, rollout scoring, and selection.
 */
public final class Planner {

    private final List<WaveObserver> observers;
    private final List<Scorer> scorers;
    /** Rollout-buffer pool, one buffer per scored candidate, taken by index and reused every
     *  tick. */
    private final Trajectory[] pool = new Trajectory[32];
    private int poolIndex;
    private final List<Plan> candidates = new ArrayList<>(32);
    private final List<Plan> finalists = new ArrayList<>(32);
    private Plan best;
    private final List<Plan> scratch = new ArrayList<>(32);

    /** Instrumentation for battle stats. */
    static long expensiveTicks;
    static long expensiveCandidateSum;
    static long cappedCount;
    static long overBudgetCount;
    static long worstNanos;
    /** Planning counters. */
    static long planTicks;
    static long candidatesScored;
    static long switches;
    static long switchesFromBest;
    static long pathSegments;

    /** Score lead a rival needs before a current plan with segments left is abandoned. */
    private double switchMargin = 0.05;

    public Planner(List<WaveObserver> observers, List<Scorer> scorers) {
        this.observers = observers;
        this.scorers = scorers;
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Trajectory(60);
        }
    }

    public void setSwitchMargin(double switchMargin) {
        this.switchMargin = switchMargin;
    }

    public Plan getBest() {
        return best;
    }

    /** The scored candidates from the last {@link #plan} call. */
    public List<Plan> getCandidates() {
        // Past 32, this returns a subList view backed by candidates.
        return candidates.size() <= 32 ? candidates
                : candidates.subList(0, 32);
    }

    /**
     * One tick. The current plan keeps running unless a rival scores clearly higher.
     */
    public Plan plan(TargetContext ctx) {
        candidates.clear();
        // The pool is handed out again from the start on every call.
        poolIndex = 0;
        Plan current = best;
        if (current != null) {
            // The current plan's segment is advanced before observers add rivals, so it competes
            // from where it really is.
            current.segment = current.route.skipDone(current.segment, ctx.state);
            // The current plan is scored first, at index 0.
            candidates.add(current);
        }
        for (WaveObserver observer : observers) {
            observer.observe(ctx, candidates);
        }

        // Expensive terms only run on the current plan and the top five.
        boolean split = false;
        for (Scorer scorer : scorers) {
            split |= scorer.isExpensive();
        }

        double topScore = Double.NEGATIVE_INFINITY;
        // At most 32 candidates are scored.
        int scored = Math.min(candidates.size(), 32);
        for (int i = 0; i < scored; i++) {
            Plan plan = candidates.get(i);
            plan.segment = plan.route.skipDone(plan.segment, ctx.state);
            plan.path = pool[poolIndex++];
            // The 60-tick horizon equals the pool buffers' capacity.
            plan.route.execute(ctx.state, plan.segment, 60, ctx.field, plan.path);
            pathSegments += plan.path.getCount() - 1;
            plan.score = 0;
            for (Scorer scorer : scorers) {
                if (!split || !scorer.isExpensive()) {
                    plan.score += scorer.score(plan, ctx);
                }
            }
            // Under a split, no plan is fixed until scoreExpensive has added its expensive terms.
            // Unfixed plans can be neither kept nor chosen.
            plan.fixed = !split;
            topScore = Math.max(topScore, plan.score);
        }
        planTicks++;
        candidatesScored += scored;

        if (split) {
            // Add the expensive terms to the leading candidates; their best total sets the bar.
            topScore = scoreExpensive(ctx, current, scored);
        }

        // Keep the current plan while it has segments left and scores within the margin of the
        // best.
        if (current != null && current.fixed && current.hasMoreSegments()
                && current.score >= topScore - switchMargin) {
            // The same Plan object is returned, keeping this tick's segment and path.
            return best;
        }

        // Near-ties for the best score are broken uniformly at random.
        finalists.clear();
        for (int i = 0; i < scored; i++) {
            Plan plan = candidates.get(i);
            // The current plan is excluded, so it is only chosen again when no rival reaches the
            // bar. With no candidates on the first tick, chosen and best stay null.
            if (plan != current && plan.fixed && plan.score >= topScore - 1e-6) {
                finalists.add(plan);
            }
        }
        Plan chosen = finalists.isEmpty() ? current
                : finalists.get(ctx.random.nextInt(finalists.size()));
        if (chosen != current) {
            switches++;
            // Counts only switches away from a plan whose segments were not finished.
            if (current != null && current.hasMoreSegments()) {
                // Switched away from a plan that still had segments left.
                switchesFromBest++;
            }
        }
        return best = chosen;
    }

    /** Run the expensive terms on the top five by cheap score, current plan included. Returns the
     *  best total score over the evaluated candidates. */
    private double scoreExpensive(TargetContext ctx, Plan current, int scored) {
        scratch.clear();
        for (int i = 0; i < scored; i++) {
            scratch.add(candidates.get(i));
        }
        // Highest cheap score first; ties keep candidate order.
        Collections.sort(scratch, new Comparator<Plan>() {
            @Override
            public int compare(Plan a, Plan b) {
                // Descending by score. Collections.sort is stable, so ties keep candidate order.
                return Double.compare(b.score, a.score);
            }
        });
        // Putting the current plan at index 0 guarantees it receives its expensive terms and
        // becomes fixed, which the keep check requires.
        if (current != null && scratch.remove(current)) {
            // The current plan is always evaluated first.
            scratch.add(0, current);
        }

        long start = System.nanoTime();
        double bestScore = Double.NEGATIVE_INFINITY;
        int evaluated = 0;
        for (Plan plan : scratch) {
            // The cap of five includes the current plan. cappedCount rises only when candidates
            // remain beyond it.
            if (evaluated >= 5) {
                cappedCount++;
                break;
            }
            // At least two candidates are always evaluated, whatever the time budget says:
            if (evaluated >= 2 && System.nanoTime() - start > 500000L) {
                overBudgetCount++;
                break;
            }
            for (Scorer scorer : scorers) {
                if (scorer.isExpensive()) {
                    // Expensive terms are added on top of the cheap score computed earlier.
                    plan.score += scorer.score(plan, ctx);
                }
            }
            plan.fixed = true;
            bestScore = Math.max(bestScore, plan.score);
            evaluated++;
        }
        long elapsed = System.nanoTime() - start;
        expensiveTicks++;
        expensiveCandidateSum += evaluated;
        if (elapsed > worstNanos) {
            worstNanos = elapsed;
        }
        return bestScore;
    }

    /** Battle-stats line for the expensive-terms budget. */
    public static String statsSummary() {
        // Zero ticks yields an average of 0 instead of a division by zero; nanoseconds are divided
        // by 1000 for µs.
        return String.format("expensive terms on %d ticks, %.1f candidates each (capped %d, "
                        + "over budget %d), worst %.0f \u00b5s",
                expensiveTicks,
                expensiveTicks == 0 ? 0 : (double) expensiveCandidateSum / expensiveTicks,
                cappedCount, overBudgetCount, worstNanos / 1000.0);
    }

    /** Paint all candidates (grey) and the winner with its label from {@code time} on. */
    public void draw(Graphics2D g, long time) {
        g.setColor(new Color(160, 160, 160, 60));
        for (int i = 0; i < Math.min(candidates.size(), 32); i++) {
            Plan plan = candidates.get(i);
            if (plan == best || plan.path == null) {
                continue;
            }
            Trajectory path = plan.path;
            for (int j = 1; j < path.getCount(); j++) {
                g.drawLine((int) path.getX(j - 1), (int) path.getY(j - 1),
                        (int) path.getX(j), (int) path.getY(j));
            }
        }
        if (best != null && best.path != null) {
            // A negative index from indexOf is clamped to 0.
            best.path.draw(g, Math.max(0, best.path.indexOf(time)));
            g.setColor(Color.WHITE);
            g.drawString(best.label + " \u00b7 " + best.route.moveAt(best.segment)
                    + " \u00b7 score " + String.format("%.2f", best.score),
                    10, 24);
        }
    }

}
