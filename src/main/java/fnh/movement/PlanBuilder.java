/*
 * Collects steering moves and their end conditions in two parallel lists kept the same length,
 * since addStep appends one of each, then copies both into arrays for a Route with the given
 * fallback.
 */
package fnh.movement;

import java.util.ArrayList;
import java.util.List;

/** Assembles a {@link Route}. */
public final class PlanBuilder {

    private final List<Steering> moves = new ArrayList<>();
    private final List<EndCondition> conditions = new ArrayList<>();

    public PlanBuilder addStep(Steering move, EndCondition endCondition) {
        moves.add(move);
        conditions.add(endCondition);
        return this;
    }

    public Route build(Steering fallback) {
        return new Route(moves.toArray(new Steering[0]),
                conditions.toArray(new EndCondition[0]), fallback);
    }
}
