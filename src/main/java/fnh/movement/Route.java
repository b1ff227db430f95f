package fnh.movement;

/**
 * Ordered segments, each a {@link Steering} plus an {@link EndCondition}. A rollout starts at the
 * first segment not done, switches when the current ends, and holds the fallback past the last.
 */
public final class Route {

    private final Steering[] moves;
    private final EndCondition[] conditions;
    private final Steering fallback;

    /**
     * The arrays are parallel: condition i ends move i. They are held as given.
     */
    Route(Steering[] moves, EndCondition[] conditions, Steering fallback) {
        this.moves = moves;
        this.conditions = conditions;
        this.fallback = fallback;
    }

    public static PlanBuilder builder() {
        return new PlanBuilder();
    }

    public int moveCount() {
        return moves.length;
    }

    /**
     * Skip the segments whose end condition is already met, starting at {@code segment};
     * returns the first segment not done.
     */
    public int skipDone(int segment, MoveState state) {
        // Past the last condition this returns conditions.length, which moveAt maps to the
        // fallback.
        while (segment < conditions.length && conditions[segment].isDone(state)) {
            segment++;
        }
        return segment;
    }

    /**
     * The move for {@code segment}: the segment's move, or the fallback past the last one.
     */
    public Steering moveAt(int segment) {
        return segment < moves.length ? moves[segment] : fallback;
    }

    /**
     * Roll the plan out from {@code state} for up to {@code ticks} ticks, filling {@code out}
     * with each simulated state and adding the wall damage of each tick to its cost.
     */
    public void execute(MoveState state, int segment,
                        int ticks, Arena field, Trajectory out) {
        // The rollout runs on out's scratch copy, so the caller's state is left untouched.
        MoveState scratch = out.scratch.set(state);
        Command tmp = out.scratchCommand;
        out.reset(state, segment);
        // The rollout never writes more states than out.size().
        int n = Math.min(ticks, out.size());
        for (int i = 0; i < n; i++) {
            // Conditions are rechecked every tick, so a segment can end in mid-rollout.
            segment = skipDone(segment, scratch);
            Steering move = moveAt(segment);
            // Going through MovementSim applies the turn cap and the NaN guards.
            MovementSim.apply(move, scratch, tmp);
            out.addCost(MovementSim.simulate(scratch, tmp, field));
            out.append(scratch, segment);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Plan[");
        for (Steering move : moves) {
            sb.append(move).append(", ");
        }
        return sb.append("then ").append(fallback).append(']').toString();
    }

}
