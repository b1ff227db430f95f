/*
 * Records the angular intervals, relative to an enemy wave's bearing, where a straight-flying
 * bullet lies inside the wave's ring on each tick. It then measures how much of the wave's guess
 * factor distribution those intervals cover within a robot's span. computeShadows must run first
 * and fills fixed arrays; shadowedValue sorts and merges them in place. Positions are kept
 * relative to the wave source throughout.
 */
package app.wave.track;

import fnh.movement.Arena;
import robocode.util.Utils;

/**
 * Reusable scratch for the angular intervals, relative to a wave's bearing, that a bullet's
 * path covers while it is inside the wave's ring on each tick.
 */
public final class ShadowSweep {

    /**
     * At most 60 ticks with up to two intervals each, plus two spare; extra intervals are dropped
     * in addInterval.
     */
    private static final int MAX_SHADOWS = 2 * 60 + 2;

    private final double[] shadowStarts = new double[MAX_SHADOWS];
    private final double[] shadowEnds = new double[MAX_SHADOWS];
    private int count;

    public void computeShadows(Wave wave, double gunX, double gunY, double heading,
                               double bulletSpeed, long fireTime, int endIndex, Arena arena) {
        // Resetting count discards the previous call's intervals while reusing the arrays.
        count = 0;
        double sx = wave.getX();
        double sy = wave.getY();
        double dx = bulletSpeed * Math.sin(heading);
        double dy = bulletSpeed * Math.cos(heading);
        double fromX = gunX - sx;
        double fromY = gunY - sy;
        // Stops at the last trajectory step before the wave passes the robot, and never runs past
        // 60 ticks.
        int maxIndex = Math.min(endIndex, 60);
        for (int i = 1; i <= maxIndex; i++) {
            double toX = fromX + dx;
            double toY = fromY + dy;
            double checkX = sx + toX;
            double checkY = sy + toY;
            // The sweep ends once the bullet's new position comes within 3 units of any arena
            // wall.
            if (checkX - 3.0 <= 0 || checkY - 3.0 <= 0 ||
                checkX + 3.0 >= arena.getWidth() || checkY + 3.0 >= arena.getHeight()) {
                break;
            }
            long time = fireTime + i;
            // Tests the segment from the previous to the current bullet position against the ring
            // between the wave's radius one tick ago and its radius now.
            addCircleIntersections(wave, fromX, fromY, toX, toY,
                    wave.distanceTravelled(time - 1), wave.distanceTravelled(time));
            fromX = toX;
            fromY = toY;
        }
    }

    /** True when no shadow intervals were recorded. */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Probability mass of the wave's distribution inside the union of the shadow
     * intervals, clipped to the robot's angular span.
     */
    public double shadowedValue(Wave wave, RobotShadow robotShadow) {
        if (count == 0 || robotShadow.isEmpty()) {
            return 0;
        }
        // Insertion sort by start angle; the arrays hold at most 122 entries.
        sortShadows();
        double total = 0;
        double unionStart = shadowStarts[0];
        double unionEnd = shadowEnds[0];
        // Runs one step past the last interval so the final merged union is also scored.
        for (int i = 1; i <= count; i++) {
            // Overlapping or touching intervals merge, so [0.1, 0.3] and [0.2, 0.5] become [0.1,
            // 0.5].
            if (i < count && shadowStarts[i] <= unionEnd) {
                unionEnd = Math.max(unionEnd, shadowEnds[i]);
                continue;
            }
            // Only the part of each union that overlaps the robot's span counts.
            double zoneStart = Math.max(unionStart, robotShadow.getMinAngle());
            double zoneEnd = Math.min(unionEnd, robotShadow.getMaxAngle());
            if (zoneEnd > zoneStart) {
                // Both ends go through relativeAngleToGuessFactor, which scales by direction over
                // max escape angle. massBetween takes either order, so a flip when direction is -1
                // does no harm.
                total += wave.getDistribution().massBetween(
                        wave.relativeAngleToGuessFactor(zoneStart), wave.relativeAngleToGuessFactor(zoneEnd));
            }
            if (i < count) {
                unionStart = shadowStarts[i];
                unionEnd = shadowEnds[i];
            }
        }
        return total;
    }

    private void sortShadows() {
        for (int i = 1; i < count; i++) {
            double start = shadowStarts[i];
            double end = shadowEnds[i];
            int j = i - 1;
            while (j >= 0 && shadowStarts[j] > start) {
                shadowStarts[j + 1] = shadowStarts[j];
                shadowEnds[j + 1] = shadowEnds[j];
                j--;
            }
            shadowStarts[j + 1] = start;
            shadowEnds[j + 1] = end;
        }
    }

    private void addCircleIntersections(Wave wave, double fromX, double fromY, double toX, double toY,
                                        double innerRadius, double outerRadius) {
        // Writes the segment as from + t * seg with t in [0, 1] and solves |from + t * seg|² = r²,
        // where a = |seg|² and segYX is the dot product of from and seg.
        double segX = toX - fromX;
        double segY = toY - fromY;
        double a = segX * segX + segY * segY;
        double segYX = fromX * segX + fromY * segY;
        double dSquared = fromX * fromX + fromY * fromY;

        // A negative discriminant means the line never reaches the outer circle.
        double discriminant = segYX * segYX - a * (dSquared - outerRadius * outerRadius);
        if (discriminant < 0) {
            return;
        }

        double discSqrt = Math.sqrt(discriminant);
        // Clamps the outer-circle crossings to the segment; enterT > exitT means the segment lies
        // wholly outside the circle.
        double enterT = Math.max(0, (-segYX - discSqrt) / a);
        double exitT = Math.min(1, (-segYX + discSqrt) / a);
        if (enterT > exitT) {
            return;
        }

        discriminant = segYX * segYX - a * (dSquared - innerRadius * innerRadius);
        // The inner radius is 0 on the first tick, since time - 1 equals fireTime there, so there
        // is no hole.
        if (innerRadius > 0 && discriminant > 0) {
            discSqrt = Math.sqrt(discriminant);
            double innerEnter = (-segYX - discSqrt) / a;
            double innerExit = (-segYX + discSqrt) / a;
            // Cuts out the part inside the inner circle. For example, entering at 0, exiting at 1,
            // and crossing the inner circle at 0.4 and 0.7 yields [0, 0.4] and [0.7, 1].
            if (innerEnter > enterT) {
                addInterval(wave, fromX, fromY, segX, segY, enterT, Math.min(exitT, innerEnter));
            }
            if (innerExit < exitT) {
                addInterval(wave, fromX, fromY, segX, segY, Math.max(enterT, innerExit), exitT);
            }
        } else {
            addInterval(wave, fromX, fromY, segX, segY, enterT, exitT);
        }
    }

    private void addInterval(Wave wave, double fromX, double fromY, double segX, double segY,
                             double start, double end) {
        // Drops zero-length pieces, and any piece once all 122 slots are full.
        if (end <= start || count == MAX_SHADOWS) {
            return;
        }
        double startAngle = Math.atan2(fromX + start * segX, fromY + start * segY);
        // Normalizing the width keeps an interval that crosses ±π short, and min/max order its
        // ends whichever way the bullet moves.
        double angleWidth = Utils.normalRelativeAngle(Math.atan2(fromX + end * segX, fromY + end * segY) - startAngle);
        double angleStart = Utils.normalRelativeAngle(startAngle - wave.absBearing);
        shadowStarts[count] = Math.min(angleStart, angleStart + angleWidth);
        shadowEnds[count] = Math.max(angleStart, angleStart + angleWidth);
        count++;
    }
}
