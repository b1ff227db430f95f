package fnh.movement;

import robocode.Rules;
import robocode.util.Utils;

/** Applies Robocode's movement physics for one tick: turn-rate cap against the current (pre-tick)
 *  speed, then Robocode's velocity rule plus straight-line motion along the heading.
 *  <p>
 *  Carries the turn limit that every movement use must apply: go through {@link #apply} rather
 *  than calling {@link Steering#apply} directly. */
public final class MovementSim {

    /**
     * Robocode's base turn rate; the per-speed limit below scales it down.
     */
    private static final double maxTurn = Rules.MAX_TURN_RATE_RADIANS;

    /** Max turn rate (radians/tick) at {@code speed}, following Robocode's turn-rate rule. */
    public static double maxTurnAt(double speed) {
        // Worked numbers with the 10°/tick base: speed 0 gives 10°/tick and speed 8 gives 0.4 × 10
        // = 4°/tick. The factor never exceeds 1 for a finite speed.
        return Math.min(maxTurn, (0.4 + 0.6 * (1 - Math.abs(speed) / 8)) * maxTurn);
    }

    /** Apply {@code steering} to {@code state} and write the effective command into
     *  {@code out}, including turn rate cap and NaN guards. */
    public static void apply(Steering steering, MoveState state, Command out) {
        // The steering writes first and the cap is applied afterwards. The cap uses the pre-tick
        // velocity, the same speed that advanceHeading uses.
        steering.apply(state, out);
        double max = maxTurnAt(state.velocity);
        // NaN fails both comparisons, so it is only caught by the third branch.
        if (out.turnRight > max) {
            out.turnRight = max;
        } else if (out.turnRight < -max) {
            out.turnRight = -max;
        } else if (Double.isNaN(out.turnRight)) {
            // A NaN turn becomes no turn.
            out.turnRight = 0;
        }
        if (Double.isNaN(out.ahead)) {
            out.ahead = 0;
        }
    }

    /**
     * Advance the measured-state fields of {@code state} by one tick and return wall damage.
     * Steering-specific fields are the caller's concern. The tick counter {@code time}
     * increments with each call.
     */
    public static double simulate(MoveState state, Command command, Arena field) {
        // Heading turns before velocity changes, so the turn limit sees the old speed and the move
        // follows the new heading.
        advanceHeading(state, command.turnRight);
        advanceMotion(state, command.ahead, command.maxVelocity);
        state.time++;
        return clampToField(state, field);
    }

    /** Rotate {@code state.heading} by up to the speed-dependent turn limit. */
    private static void advanceHeading(MoveState state, double turn) {
        double maxTurn = maxTurnAt(state.velocity);
        double remainingTurn;
        if (turn > 0) {
            if (turn < maxTurn) {
                state.heading += turn;
                remainingTurn = 0;
            } else {
                state.heading += maxTurn;
                remainingTurn = turn - maxTurn;
            }
        } else if (turn < 0) {
            if (turn > -maxTurn) {
                state.heading += turn;
                remainingTurn = 0;
            } else {
                state.heading -= maxTurn;
                remainingTurn = turn + maxTurn;
            }
        } else {
            return;  // turn == 0, or NaN (fails both comparisons): heading unchanged
        }
        // The near-normalisation snaps headings close to a right angle onto it exactly.
        // clampToField's axis-aligned test relies on that exactness.
        state.heading = remainingTurn == 0 ? Utils.normalNearAbsoluteAngle(state.heading)
                                            : Utils.normalAbsoluteAngle(state.heading);
    }

    /** Translate along the (already rotated) heading. */
    private static void advanceMotion(
            MoveState state, double distance, double maxVelocity) {
        if (Double.isNaN(distance)) {
            distance = 0;
        }
        state.velocity = nextVelocity(state.velocity, distance, maxVelocity);
        if (state.velocity != 0) {
            // Robocode headings run clockwise from north, so x takes the sine and y takes the
            // cosine.
            state.x += state.velocity * StrictMath.sin(state.heading);
            state.y += state.velocity * StrictMath.cos(state.heading);
        }
    }

    /** Next tick's velocity from the current one, the distance still to go and the velocity cap,
     *  following Robocode's velocity rule. */
    static double nextVelocity(double speed, double distanceRemaining, double maxVelocity) {
        // Backward travel is mirrored: negate speed and distance, solve forward, then negate the
        // result.
        if (distanceRemaining < 0) {
            return -nextVelocity(-speed, -distanceRemaining, maxVelocity);
        }
        // An infinite distance skips the stopping calculation and aims straight for the cap.
        double finalSpeed = distanceRemaining == Double.POSITIVE_INFINITY
                ? maxVelocity : Math.min(speedForDistance(distanceRemaining), maxVelocity);
        // Forward speed can lose up to DECELERATION and gain up to ACCELERATION per tick. At speed
        // 8 with 0 left to go, finalSpeed is 0 and the result is max(6, min(0, 9)) = 6.
        return speed >= 0 ? Math.max(speed - Rules.DECELERATION,
                Math.min(finalSpeed, speed + Rules.ACCELERATION))
                : Math.max(speed - Rules.ACCELERATION,
                Math.min(finalSpeed, speed + decelerationReach(-speed)));
    }

    /** Highest speed from which the robot can still stop within the given distance. */
    static double speedForDistance(double distance) {
        // ticksToStop is the smallest n with n(n+1) ≥ distance, at least 1.
        // For distance 6, sqrt(25) = 5 gives 2 ticks and a result of 1·2 + (6 − 2)/2 = 4. Speeds 4
        // then 2 cover exactly 6.
        double ticksToStop = Math.max(1, Math.ceil((Math.sqrt(4 * distance + 1) - 1) / 2));
        if (ticksToStop == Double.POSITIVE_INFINITY) {
            return Rules.MAX_VELOCITY;
        }
        return (ticksToStop - 1) * Rules.DECELERATION
                + (distance - ticksToStop / 2 * (ticksToStop - 1)
                * Rules.DECELERATION) / ticksToStop;
    }

    /** Largest one-tick velocity change out of a backward {@code speed}: braking for the part of
     * the tick needed to stop, accelerating for the rest. */
    static double decelerationReach(double speed) {
        // Speed 1 gives 0.5·2 + 0.5·1 = 1.5. Any speed of 2 or more gives pure braking, 2. Speed 0
        // gives pure acceleration, 1.
        return Math.min(1, speed / 2) * Rules.DECELERATION
                + Math.max(0, 1 - speed / 2) * Rules.ACCELERATION;
    }

    /**
     * Keep {@code state} inside the field, stopping at the wall; returns wall damage.
     */
    private static double clampToField(MoveState state, Arena field) {
        // The robot centre stays 18 px, half of Robocode's 36 px robot, from every wall.
        double minX = 18;
        double minY = 18;
        double maxX = field.getWidth() - 18;
        double maxY = field.getHeight() - 18;
        boolean collision = false;
        double fixX = 0;
        double fixY = 0;
        if (state.x < minX) {
            collision = true;
            fixX = minX - state.x;
        } else if (state.x > maxX) {
            collision = true;
            fixX = maxX - state.x;
        }
        if (state.y < minY) {
            collision = true;
            fixY = minY - state.y;
        } else if (state.y > maxY) {
            collision = true;
            fixY = maxY - state.y;
        }
        if (collision) {
            // For a diagonal heading, the fix slides the robot back along its line of travel. For
            // axis-aligned headings, tan is 0 or unbounded, so the plain per-axis fix is kept.
            if (state.heading % (Math.PI / 2) != 0) {
                double tan = StrictMath.tan(state.heading);
                if (fixX == 0) {
                    fixX = fixY * tan;
                } else if (fixY == 0) {
                    fixY = fixX / tan;
                } else if (Math.abs(fixX / tan) > Math.abs(fixY)) {
                    fixY = fixX / tan;
                } else if (Math.abs(fixY * tan) > Math.abs(fixX)) {
                    fixX = fixY * tan;
                }
            }
            state.x += fixX;
            state.y += fixY;
            // The heading-based back-off can overshoot on the other axis, so both coordinates are
            // clamped again.
            if (state.x < minX) {
                state.x = minX;
            } else if (state.x > maxX) {
                state.x = maxX;
            }
            if (state.y < minY) {
                state.y = minY;
            } else if (state.y > maxY) {
                state.y = maxY;
            }
            // Damage must be read before the velocity is zeroed.
            double damage = Rules.getWallHitDamage(state.velocity);
            state.velocity = 0;
            return damage;
        }
        return 0;
    }
}
