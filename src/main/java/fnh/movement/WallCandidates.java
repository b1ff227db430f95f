/*
 * Proposes up to three drive-then-orbit waypoints around the enemy: a nearer and a farther point
 * on the line from the enemy through the robot, and one on the side away from the enemy's nearest
 * wall. A point is dropped unless the field's contains check with margin 50 accepts it, and each
 * kept point becomes a plan from RandomCandidates.makeCandidate.
 */
package fnh.movement;

import java.util.List;

/** Observer: waypoints along the enemy-robot axis, plus one on the side of the enemy away from
 * its nearest wall. */
public final class WallCandidates implements WaveObserver {

    @Override
    public void observe(TargetContext ctx, List out) {
        if (!ctx.hasEnemy) {
            return;
        }
        double toX = ctx.state.x - ctx.targetX;
        double toY = ctx.state.y - ctx.targetY;
        double dist = Math.sqrt(toX * toX + toY * toY);
        // With the robot on the enemy, the axis has no direction and dividing by zero would give
        // NaN.
        if (dist == 0) {
            return;
        }
        double ux = toX / dist;
        double uy = toY / dist;

        // At least 120 from the enemy: at distance 200 the advance point lands at 120, not 50.
        double approach = Math.max(120, dist - 150);
        addIfSafe("advance", ctx.targetX + ux * approach,
                ctx.targetY + uy * approach, ctx, out);
        double retreat = dist + 150;
        addIfSafe("retreat", ctx.targetX + ux * retreat,
                ctx.targetY + uy * retreat, ctx, out);

        // From the enemy away from its nearest wall.
        double[] wall = nearestWallDirection(ctx.targetX, ctx.targetY, ctx.field);
        // Distance clamped to 120–300, so distance 500 gives 300.
        double push = Math.max(120, Math.min(dist, 300));
        addIfSafe("push", ctx.targetX + wall[0] * push,
                ctx.targetY + wall[1] * push, ctx, out);
    }

    private static void addIfSafe(String label, double x, double y,
                                  TargetContext ctx, List out) {
        if (ctx.field.contains(x, y, 50.0)) {
            out.add(RandomCandidates.makeCandidate(label, x, y, ctx));
        }
    }

    /** Unit direction pointing away from the wall nearest to (x, y). */
    static double[] nearestWallDirection(double x, double y, Arena field) {
        double left = x;
        double right = field.getWidth() - x;
        double bottom = y;
        double top = field.getHeight() - y;
        double min = Math.min(Math.min(left, right), Math.min(bottom, top));
        // Ties go to the first side checked, in the order left, right, bottom, top.
        if (min == left) {
            return new double[]{1, 0};
        }
        if (min == right) {
            return new double[]{-1, 0};
        }
        if (min == bottom) {
            return new double[]{0, 1};
        }
        return new double[]{0, -1};
    }

}
