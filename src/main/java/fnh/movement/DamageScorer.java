package fnh.movement;

/** Axis: expected damage, the negated cost accumulated by the plan's rollout
 * ({@link Trajectory#getCost}). */
public final class DamageScorer implements Scorer {

    public double score(Plan plan, TargetContext ctx) {
        // The cost sums wall damage per rollout tick, so more damage scores lower.
        return -plan.path.getCost();
    }

}
