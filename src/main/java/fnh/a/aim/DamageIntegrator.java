package fnh.a.aim;

import fnh.a.h.a.heatmap.DensityGrid;
import app.geometry.GeoUtil;
import app.geometry.Point;

import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/** Damage estimate of a bullet fired along a bearing. */
public final class DamageIntegrator {
    // Sums, for each tick from firstTick to depth while the bullet stays more
    // than 3 units inside the field, that tick's grid line weight over the
    // bullet's segment in the rotated target frame, divided by the bullet
    // speed. The last tick reached is written to lastTickOut[0] when given.
    public static double integrateDamage(Point gun, double bearing, double bulletVelocity, int firstTick, int depth,
            IntFunction<DensityGrid> gridAt, IntUnaryOperator ticksAt,
            Point targetPos, double cos, double sin,
            double width, double height, int[] lastTickOut) {
        // Bullet direction and the gun's offset from the target, rotated by cos/sin.
        Point dir = GeoUtil.unitVector(bearing);
        double dx = dir.getX(), dy = dir.getY();
        double xs = dx * cos - dy * sin;
        double xc = dx * sin + dy * cos;
        double rx = gun.getX() - targetPos.getX(), ry = gun.getY() - targetPos.getY();
        double ys = rx * cos - ry * sin;
        double yc = rx * sin + ry * cos;
        // The box swept over one tick of bullet travel.
        RobotShape robot = new RobotShape(dx * bulletVelocity, dy * bulletVelocity);
        double damage = 0;
        int lastTick = 0;
        for (int t = firstTick; t <= depth; t++) {
            double fx = gun.getX() + dx * bulletVelocity * t, fy = gun.getY() + dy * bulletVelocity * t;
            // Breaks instead of skipping, so ticks after the first edge approach are never
            // counted.
            if (fx <= 3 || fy <= 3 || fx >= width - 3 || fy >= height - 3)
                break;
            // Stays 0 when the first tick is already within 3 of an edge.
            lastTick = t;
            int ticks = ticksAt.applyAsInt(t);
            DensityGrid grid = gridAt.apply(t);
            // The segment runs from tick t-1 to t, so consecutive ticks share endpoints and the
            // path is covered once.
            double total = grid.lineWeight(
                    ys + xs * bulletVelocity * (t - 1), yc + xc * bulletVelocity * (t - 1),
                    ys + xs * bulletVelocity * t, yc + xc * bulletVelocity * t,
                    (unitX, unitY) -> {
                        // Divide by the ticks and cap the length at 8.
                        double dtX = unitX / ticks, dtY = unitY / ticks;
                        // Example: (12, 16) over 1 tick has length 20 and is scaled to (4.8,
                        // 6.4).
                        double length = Math.hypot(dtX, dtY);
                        if (length > 8.0) {
                            dtX *= 8.0 / length;
                            dtY *= 8.0 / length;
                        }
                        // Width of the swept box along the bullet velocity minus the rotated
                        // target displacement.
                        return robot.projectedWidth(
                                bulletVelocity * dx - (dtX * cos + dtY * sin),
                                bulletVelocity * dy - (-dtX * sin + dtY * cos));
                    }) / bulletVelocity;
            damage += total;
        }
        if (lastTickOut != null)
            lastTickOut[0] = lastTick;
        return damage;
    }
}
