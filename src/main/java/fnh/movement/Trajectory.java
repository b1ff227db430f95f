/*
 * Records a simulated run tick by tick in parallel arrays. reset stores the start state at index
 * 0, append adds one state per tick, and addCost accumulates the run's cost. Times are not stored
 * but rebuilt as startTime plus index, so indexOf and stateAt translate between game time and
 * array slot. copyFrom duplicates another record into this one's own arrays.
 */
package fnh.movement;

import static java.lang.Math.max;
import static java.lang.Math.min;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Per-tick record of a simulated trajectory. The first element (index 0) is the start state.
 * <p>
 * The arrays are allocated at maximum size and a count records the number of elements currently filled.
 */
public final class Trajectory {

    private final double[] xs;
    private final double[] ys;
    private final double[] headings;
    private final double[] velocities;
    private final int[] tags; // colour index for drawing

    private long startTime;
    private int count;
    private double cost;

    final MoveState scratch = new MoveState();
    final Command scratchCommand = new Command();

    private static final Color[] PALETTE = {
        new Color(120, 220, 120), new Color(240, 200, 80), new Color(120, 180, 255), new Color(240, 120, 200)
    };

    public Trajectory(final int maxSteps) {
        // One extra slot holds the start state, so maxSteps ticks fit after it.
        xs = new double[maxSteps + 1];
        ys = new double[maxSteps + 1];
        headings = new double[maxSteps + 1];
        velocities = new double[maxSteps + 1];
        tags = new int[maxSteps + 1];
    }

    public int size() {
        // The step capacity, not the filled count; getCount gives that.
        return xs.length - 1;
    }

    public void copyFrom(final Trajectory other) {
        // A longer source is cut to this record's capacity; slots past count keep stale data, but
        // indexOf never points at them.
        final int n = min(other.count, xs.length);
        System.arraycopy(other.xs, 0, xs, 0, n);
        System.arraycopy(other.ys, 0, ys, 0, n);
        System.arraycopy(other.headings, 0, headings, 0, n);
        System.arraycopy(other.velocities, 0, velocities, 0, n);
        System.arraycopy(other.tags, 0, tags, 0, n);
        startTime = other.startTime;
        count = n;
        cost = other.cost;
    }

    /**
     * Start recording - index 0 is {@code start} itself.
     */
    void reset(final MoveState start, final int tag) {
        startTime = start.time;
        count = 0;
        cost = 0.0;
        append(start, tag);
    }

    /**
     * There is no bounds check, so after reset at most size() more states fit before the arrays
     * overflow.
     */
    void append(final MoveState state, final int tag) {
        xs[count] = state.x;
        ys[count] = state.y;
        headings[count] = state.heading;
        velocities[count] = state.velocity;
        tags[count] = tag;
        count++;
    }

    void addCost(final double added) {
        cost += added;
    }

    public int getCount() {
        return count;
    }

    public long getStartTime() {
        return startTime;
    }

    public double getCost() {
        return cost;
    }

    /**
     * Position index for a given game time, or -1 if it isn't covered.
     */
    public int indexOf(final long time) {
        final long i = time - startTime;
        // With startTime 100 and count 5, time 104 maps to 4, while 99 or 105 give -1.
        return (i < 0 || i >= count) ? -1 : (int) i;
    }

    public double getX(final int i) {
        return xs[i];
    }

    public double getY(final int i) {
        return ys[i];
    }

    public double getHeading(final int i) {
        return headings[i];
    }

    public double getVelocity(final int i) {
        return velocities[i];
    }

    public MoveState stateAt(final int i, final MoveState out) {
        // Time is rebuilt from the start time, so it matches the tick the state was appended for
        // only if one state was appended per tick.
        return out.set(xs[i], ys[i], headings[i], velocities[i], startTime + i);
    }

    public void draw(final Graphics2D g, final int fromIndex) {
        // Each line joins point i-1 to i, starting after fromIndex and never before 1; every tenth
        // point also gets a dot.
        for (int i = max(1, fromIndex + 1); i < count; i++) {
            g.setColor(PALETTE[tags[i] % PALETTE.length]);
            final int x1 = (int) xs[i - 1];
            final int y1 = (int) ys[i - 1];
            final int x2 = (int) xs[i];
            final int y2 = (int) ys[i];
            g.drawLine(x1, y1, x2, y2);
            if (i % 10 == 0) {
                g.fillOval(x2 - 2, y2 - 2, 4, 4);
            }
        }
    }
}
