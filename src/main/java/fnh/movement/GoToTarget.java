/*
 * Steers straight at a fixed point, driving forwards or backwards, whichever needs the smaller
 * turn.
 */
package fnh.movement;

import static robocode.util.Utils.normalRelativeAngle;

/**
 * Steering towards a fixed point, used when ramming.
 */
public final class GoToTarget implements Steering {

    private final double x;
    private final double y;
    private final double maxSpeed;

    public GoToTarget(final double x, final double y, final double maxSpeed) {
        this.x = x;
        this.y = y;
        this.maxSpeed = maxSpeed;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public void apply(final MoveState state, final Command command) {
        final double xo = x - state.x;
        final double yo = y - state.y;
        final double hyp = Math.sqrt(xo * xo + yo * yo);
        final double turnAngle;
        // On the point itself there is no bearing, so the robot just stops.
        if (hyp == 0) {
            command.set(0.0, 0.0, maxSpeed);
            return;
        }
        turnAngle = normalRelativeAngle(StrictMath.atan2(xo, yo) - state.heading);
        // atan(tan(a)) folds the turn into -π/2..π/2, and cos(a) goes negative when the point is
        // behind, so the robot reverses; a point 100 away directly behind gives a turn of about 0
        // and ahead -100.
        command.set(StrictMath.atan(StrictMath.tan(turnAngle)), StrictMath.cos(turnAngle) * hyp, maxSpeed);
    }

    @Override
    public String toString() {
        return String.format("GoTo(%.0f, %.0f)", x, y);
    }
}
