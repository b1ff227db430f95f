/*
 * Accumulates the range of angles, relative to a wave's bearing, at which the wave's ring touches
 * a 36-unit square robot, one tick at a time. For each tick, the ring is the band between the
 * distances travelled at time - 1 and at time. Box corners inside that band, and box edges
 * crossing either bounding circle, are turned into angles that widen the min and max. Callers
 * reset first, then call intersect for successive ticks until it returns false.
 */
package app.wave.track;

import robocode.util.Utils;

/** Reusable angular interval over which a wave would hit a specific robot. */
public final class RobotShadow {

    /** Half diagonal of a 36-unit robot. */
    static final double halfDiagonal = 18 * Math.sqrt(2);

    private double minAngle;
    private double maxAngle;
    /**
     * Starts empty so the first added angle sets both bounds; the min and max values mean nothing
     * while empty.
     */
    private boolean empty = true;

    public void reset() {
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public double getMinAngle() {
        return minAngle;
    }

    public double getMaxAngle() {
        return maxAngle;
    }

    /**
     * Adds the angles at which the wave's ring during the given tick covers the robot's
     * box at the given position; false once the wave has passed the robot.
     */
    public boolean intersect(Wave wave, double robotX, double robotY, long time) {
        double sx = wave.getX();
        double sy = wave.getY();
        double fromRadius = wave.distanceTravelled(time - 1);
        double toRadius = wave.distanceTravelled(time);

        double dx = robotX - sx;
        double dy = robotY - sy;
        double d = Math.sqrt(dx * dx + dy * dy);

        // The ring is already beyond the farthest corner, so the wave has passed the robot.
        if (fromRadius > d + halfDiagonal) {
            return false;
        }
        // The ring has not yet reached the nearest corner this tick, so there is nothing to add
        // and the sweep continues.
        if (toRadius < d - halfDiagonal) {
            return true;
        }

        double fromRadiusSquared = fromRadius * fromRadius;
        double toRadiusSquared = toRadius * toRadius;

        // Box bounds relative to the wave source, the same frame that addAngle measures in.
        double minX = dx - 18;
        double maxX = dx + 18;
        double minY = dy - 18;
        double maxY = dy + 18;

        addPointInRange(wave, minX, minY, fromRadiusSquared, toRadiusSquared);
        addPointInRange(wave, minX, maxY, fromRadiusSquared, toRadiusSquared);
        addPointInRange(wave, maxX, minY, fromRadiusSquared, toRadiusSquared);
        addPointInRange(wave, maxX, maxY, fromRadiusSquared, toRadiusSquared);

        // Edges are tested only against the two bounding circles; an edge lying wholly inside the
        // band contributes through its corners instead.
        for (int i = 0; i < 2; i++) {
            double radiusSquared = i == 0 ? fromRadiusSquared : toRadiusSquared;
            // A zero radius, as on the fire tick, has no edge crossings.
            if (radiusSquared <= 0) {
                continue;
            }
            addEdgeHitsX(wave, minX, minY, maxY, radiusSquared);
            addEdgeHitsX(wave, maxX, minY, maxY, radiusSquared);
            addEdgeHitsY(wave, minY, minX, maxX, radiusSquared);
            addEdgeHitsY(wave, maxY, minX, maxX, radiusSquared);
        }

        return true;
    }

    private void addPointInRange(Wave wave, double x, double y, double minRadiusSquared, double maxRadiusSquared) {
        double radiusSquared = x * x + y * y;
        if (radiusSquared >= minRadiusSquared && radiusSquared <= maxRadiusSquared) {
            addAngle(wave, x, y);
        }
    }

    private void addEdgeHitsX(Wave wave, double x, double minY, double maxY, double radiusSquared) {
        // Solves x² + y² = r² on the vertical line at x, then checks both roots against the edge's
        // y span.
        double ySquared = radiusSquared - x * x;
        if (ySquared < 0) {
            return;
        }
        double y = Math.sqrt(ySquared);
        if (y >= minY && y <= maxY) {
            addAngle(wave, x, y);
        }
        if (-y >= minY && -y <= maxY) {
            addAngle(wave, x, -y);
        }
    }

    private void addEdgeHitsY(Wave wave, double y, double minX, double maxX, double radiusSquared) {
        double xSquared = radiusSquared - y * y;
        if (xSquared < 0) {
            return;
        }
        double x = Math.sqrt(xSquared);
        if (x >= minX && x <= maxX) {
            addAngle(wave, x, y);
        }
        if (-x >= minX && -x <= maxX) {
            addAngle(wave, -x, y);
        }
    }

    private void addAngle(Wave wave, double dx, double dy) {
        // Angles are taken relative to absBearing, so min and max compare as plain numbers around
        // the bearing.
        double angle = Utils.normalRelativeAngle(Math.atan2(dx, dy) - wave.absBearing);
        if (empty) {
            maxAngle = angle;
            minAngle = angle;
            empty = false;
        } else if (angle < minAngle) {
            minAngle = angle;
        } else if (angle > maxAngle) {
            maxAngle = angle;
        }
    }
}
