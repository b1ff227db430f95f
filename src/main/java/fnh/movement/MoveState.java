/*
 * Mutable snapshot of a robot's position, heading, velocity and game time. It is filled in place
 * through set so instances can be reused from tick to tick, and compared exactly with sameAs.
 */
package fnh.movement;

/**
 * State of a robot at a given tick: position, heading, velocity and time.
 */
public final class MoveState {

    public double x;
    public double y;
    public double heading;
    public double velocity;
    public long time;

    public MoveState() {
    }

    public MoveState(final double x, final double y, final double heading, final double velocity, final long time) {
        set(x, y, heading, velocity, time);
    }

    public MoveState set(final double x, final double y, final double heading,
            final double velocity, final long time) {
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.velocity = velocity;
        this.time = time;
        return this;
    }

    public MoveState set(final MoveState other) {
        return set(other.x, other.y, other.heading, other.velocity, other.time);
    }

    /**
     * Used to check the simulation matches the physics exactly - so comparisons go bitwise with no tolerance.
     */
    public boolean sameAs(final MoveState other) {
        // Bit comparison means 0.0 and -0.0 count as different, while two identical NaNs count as
        // equal; any rounding difference at all is a mismatch.
        return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
                && Double.doubleToLongBits(heading) == Double.doubleToLongBits(other.heading)
                && Double.doubleToLongBits(velocity) == Double.doubleToLongBits(other.velocity)
                && time == other.time;
    }

    /**
     * Euclidean distance from this position to the point; time, heading and velocity play no part.
     */
    public double distanceTo(final double px, final double py) {
        final double dx = px - x;
        final double dy = py - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        return "MoveState{t=" + time + ", x=" + x + ", y=" + y + ", heading=" + heading + ", v=" + velocity + '}';
    }
}
