package fnh.movement;

import app.wave.track.Wave;

import java.util.List;
import java.util.Random;

/**
 * Bundle of the state used to make movement decisions.
 */
public final class TargetContext {

    public final MoveState state;
    public final Arena field;
    public final boolean hasEnemy;
    public final double targetX;
    public final double targetY;
    public final List waves;
    public final Wave wave;
    public final Random random;

    public TargetContext(final MoveState state, final Arena field, final boolean hasEnemy,
            final double targetX, final double targetY, final List waves, final Random random) {
        this.state = state;
        this.field = field;
        this.hasEnemy = hasEnemy;
        // Without an enemy the field centre is the target, and targetX and targetY are ignored.
        this.targetX = hasEnemy ? targetX : field.getWidth() / 2.0;
        this.targetY = hasEnemy ? targetY : field.getHeight() / 2.0;
        this.waves = waves;
        // null when no wave is still to pass.
        this.wave = nearestWave(state, waves);
        this.random = random;
    }

    /**
     * Finds the wave that has not yet passed us and will reach us soonest.
     *
     * @param state the current move state
     * @param waves a list of Wave instances
     *
     * @return the soonest wave still to pass us, or <code>null</code> if there is none.
     */
    static Wave nearestWave(final MoveState state, final List waves) {
        Wave nearest = null;
        double min = Double.POSITIVE_INFINITY;
        for (final Wave wave : (List<Wave>) waves) {
            final double distance = state.distanceTo(wave.getOrigin().getX(), wave.getOrigin().getY());

            final double travelled = wave.distanceTravelled(state.time);

            //  Distance the wave still has to cover to pass us; negative once it has passed
            final double distanceToPass = distance + EndCondition.ROBOT_DIAGONAL - travelled;
            // Skips waves whose front is already more than a diagonal past us.
            if (distanceToPass < 0) {
                continue;
            }

            //  Store the one that has the shortest time until it passes us
            final double ticksToPass = distanceToPass / wave.getSpeed();
            if (ticksToPass < min) {
                min = ticksToPass;
                nearest = wave;
            }
        }
        return nearest;
    }

    public int orbitDirection() {
        // Sign of our velocity across the line from the target. Stopped, or moving straight in or
        // out, picks a random side.
        final double bearingFromTarget =
                StrictMath.atan2(state.x - targetX, state.y - targetY);
        final double component = state.velocity * StrictMath.sin(state.heading - bearingFromTarget);
        if (component == 0.0) {
            return random.nextBoolean() ? 1 : -1;
        }
        return component > 0.0 ? 1 : -1;
    }

    public double clampedDistance(final double toX, final double toY) {
        // Clamped to 300..600, so 150 gives 300 and 750 gives 600.
        return Math.max(300, Math.min(600, state.distanceTo(toX, toY)));
    }

    public Steering createOrbit(final int direction) {
        return new Orbit(targetX, targetY, direction, 8.0,
                clampedDistance(targetX, targetY), field);
    }
}
