package fnh.movement;

import robocode.Rules;

/** Stand still. */
public final class StopMove implements Steering {

    /** Stateless: one shared instance for plans and rollouts. */
    public static final StopMove STOP = new StopMove();

    /**
     * The private constructor means STOP is the only instance.
     */
    private StopMove() {
    }

    public void apply(MoveState state, Command out) {
        // No turn, no distance; the velocity cap stays at the maximum.
        out.set(0, 0, Rules.MAX_VELOCITY);
    }

    public String toString() {
        return "Stop";
    }

}
