package fnh.movement;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static robocode.util.Utils.normalRelativeAngle;

/**
 * Steering that orbits a centre point, aiming along the tangent and bending in or out of it to hold the
 * preferred distance.
 */
public final class Orbit implements Steering {

    // Enough 0.05 rad steps to sweep a little over half a turn
    private static final int MAX_STEPS = (int) Math.ceil(20 * Math.PI);

    private final double centerX;
    private final double centerY;
    private final int direction;
    private final double speed;
    private final double radius;
    private final Arena field;

    public Orbit(final double centerX, final double centerY, final int direction,
            final double speed, final double radius, final Arena field) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.direction = direction < 0 ? -1 : 1;
        this.speed = speed;
        this.radius = radius;
        this.field = field;
    }

    @Override
    public void apply(final MoveState state, final Command command) {
        final double xo = state.x - centerX;
        final double yo = state.y - centerY;
        final double hyp = Math.sqrt(xo * xo + yo * yo);
        final double bearingFromTarget = StrictMath.atan2(xo, yo);

        // We aim along the tangent at the preferred distance, and up to 0.5 rad in or out of it
        // otherwise, then step the heading until the look-ahead point passes the field check.
        double heading = bearingFromTarget;
        // Distance error as a fraction of radius, clamped and halved to ±0.5 rad. Radius 400 at
        // distance 600 gives +0.25, bending past the tangent toward the centre; too close bends
        // outward.
        final double error = max(-1.0, min(1.0, (hyp - radius) / radius)) * 0.5;
        heading += direction * (PI / 2 + error);

        // Turns in the orbit direction 0.05 rad at a time until a point 160 ahead lies at least 20
        // inside the field.
        heading = clearHeading(state, heading);

        // Drive backwards if already moving backwards, or if stopped and the turn is over 90 degrees
        final double turn = normalRelativeAngle(heading - state.heading);
        // When stopped with over 90° to turn, reversing needs the smaller turn.
        boolean correcting = state.velocity < 0 || (state.velocity == 0 && abs(turn) > PI / 2);
        if (correcting ) {
            // The flipped turn and a far negative distance keep it driving backwards, with speed
            // as the cap.
            command.set(normalRelativeAngle(turn + PI), -1000.0, speed);
        } else {
            command.set(turn, +1000.0, speed);
        }
    }

    private double clearHeading(final MoveState state, final double initialHeading) {
        double heading = initialHeading;
        final double turnIncrement = direction * 0.05;
        // Stops at the first clear heading. After 63 steps, about 3.15 rad, the last heading tried
        // is returned even if blocked.
        for (int step = 0;
                step < MAX_STEPS && !field.contains(
                        state.x + 160.0 * StrictMath.sin(heading),
                        state.y + 160.0 * StrictMath.cos(heading), 20.0);
                step++) {
            heading += turnIncrement;
        }
        return heading;
    }

    @Override
    public String toString() {
        return String.format("Orbit(%.0f, %.0f, %s, v%.1f, d%.0f)",
                centerX, centerY, direction > 0 ? "cw" : "ccw", speed, radius);
    }
}
