package fnh.movement;

import java.util.List;

/** Observer: up to six random waypoints around the robot, each driven to and then orbited. */
public final class RandomCandidates implements WaveObserver {

    @Override
    public void observe(TargetContext ctx, List out) {
        // Each slot gets up to five draws and is dropped if all miss, so fewer than six may be
        // added.
        for (int i = 0; i < 6; i++) {
            // Up to five tries for a point clear of the walls.
            for (int attempt = 0; attempt < 5; attempt++) {
                double angle = ctx.random.nextDouble() * 2 * Math.PI;
                // Waypoints lie 60 to 250 px from the robot.
                double dist = 60 + ctx.random.nextDouble() * 190;
                double x = ctx.state.x + dist * Math.sin(angle);
                double y = ctx.state.y + dist * Math.cos(angle);
                // Only waypoints at least 50 px inside the field are kept.
                if (ctx.field.contains(x, y, 50.0)) {
                    out.add(makeCandidate("random", x, y, ctx));
                    break;
                }
            }
        }
    }

    /** Drive to (x, y) until near it or 40 ticks have passed, then orbit. */
    static Plan makeCandidate(String label, double x, double y, TargetContext ctx) {
        // Bearing from the enemy to the robot, in Robocode's atan2(dx, dy) convention.
        double bearing = StrictMath.atan2(ctx.state.x - ctx.targetX, ctx.state.y - ctx.targetY);
        // Orbit direction from the side of the enemy bearing the destination lies on.
        boolean clockwise =
                StrictMath.sin(StrictMath.atan2(x - ctx.state.x, y - ctx.state.y) - bearing) >= 0;
        Route route = Route.builder()
                .addStep(new GoToTarget(x, y, 8), EndCondition.nearOrAfter(x, y, 5,
                        ctx.state.time + 40))
                .build(ctx.createOrbit(clockwise ? 1 : -1));
        return new Plan(label, route);
    }

}
