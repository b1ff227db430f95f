/*
 * Predicates that end a movement segment, judged on the simulated state's time and position.
 */
package fnh.movement;

/**
 * When a movement segment should end.
 */
@FunctionalInterface
public interface EndCondition {

    double ROBOT_DIAGONAL = 18.0 * Math.sqrt(2);

    boolean isDone(MoveState state);

    EndCondition NEVER = state -> false;

    public static EndCondition afterTicks(final long ticks) {
        return state -> state.time >= ticks;
    }

    public static EndCondition nearOrAfter(final double x, final double y, final double distance, final long ticks) {
        return state -> state.time >= ticks || state.distanceTo(x, y) <= distance;
    }

    /**
     * True once something leaving (x, y) at start with startVelocity has travelled past us. At 8
     * per tick, after 10 ticks it holds while the distance is under about 54.5.
     */
    public static EndCondition beyondReach(final double x, final double y, final long start, final double startVelocity) {
        return state -> startVelocity * (state.time - start) > state.distanceTo(x, y) + ROBOT_DIAGONAL;
    }

}
