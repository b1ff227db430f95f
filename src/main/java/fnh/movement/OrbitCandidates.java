package fnh.movement;

import fnh.targeting.Wave;
import java.util.List;

/** Observer: orbits in both directions around the surfed wave's origin, or around the enemy when
 * there is no wave, plus a stop. */
public final class OrbitCandidates implements WaveObserver {

    /** Orbit speeds tried in each direction. */
    static final double[] SPEEDS = {8, 4};

    public void observe(TargetContext ctx, List out) {
        Wave wave = ctx.wave;
        double cx;
        double cy;
        EndCondition end;
        if (wave != null) {
            cx = wave.getOrigin().getX();
            cy = wave.getOrigin().getY();
            // With a wave, the orbit segment lasts until the wave's reach passes.
            end = EndCondition.beyondReach(cx, cy, wave.getFireTime(), wave.getSpeed());
        } else {
            // No wave: orbit the enemy and re-plan after 20 ticks.
            cx = ctx.targetX;
            cy = ctx.targetY;
            // Absolute tick, 20 after now.
            end = EndCondition.afterTicks(ctx.state.time + 20);
        }
        double orbitDistance = ctx.clampedDistance(cx, cy);
        String label = wave != null ? "surf" : "orbit";
        // Two directions times two speeds give four orbit plans; the stop makes five.
        for (int direction = -1; direction <= +1; direction += 2) {
            for (int s = 0; s < SPEEDS.length; s++) {
                Route route = Route.builder()
                        .addStep(new Orbit(cx, cy, direction, SPEEDS[s],
                                orbitDistance, ctx.field), end)
                        .build(ctx.createOrbit(direction));
                out.add(new Plan(
                        label + (direction > 0 ? " cw " : " ccw ") + (int) SPEEDS[s], route));
            }
        }
        // The stop candidate's fallback orbits in the direction returned by orbitDirection.
        int direction = ctx.orbitDirection();
        // Stopping as an alternative to orbiting.
        out.add(new Plan(label + " stop", Route.builder()
                .addStep(StopMove.STOP, end)
                .build(ctx.createOrbit(direction))));
    }

}
