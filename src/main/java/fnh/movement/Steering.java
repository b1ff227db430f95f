package fnh.movement;

/**
 * A driving policy at the granularity of turn and ahead.
 */
public interface Steering {

    /**
     * Writes the wanted command into out; the turn cap is applied afterwards by MovementSim.apply.
     */
    void apply(MoveState state, Command out);

}
