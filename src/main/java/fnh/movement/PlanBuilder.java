package fnh.movement;

import java.util.ArrayList;
import java.util.List;

/** Assembles a {@link Plan2}. */
public final class PlanBuilder {

    /**
     * Both lists are parallel and always grow together in addStep.
     */
    private final List moves = new ArrayList();
    private final List conditions = new ArrayList();

    public PlanBuilder addStep(Steering move, EndCondition endCondition) {
        moves.add(move);
        conditions.add(endCondition);
        return this;
    }

    public Plan2 build(Steering fallback) {
        // A builder with no steps yields a plan that runs the fallback from the first tick.
        return new Plan2((Steering[]) moves.toArray(new Steering[0]),
                (EndCondition[]) conditions.toArray(new EndCondition[0]), fallback);
    }
}
