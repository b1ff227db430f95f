package fnh.a.aim;

import fnh.a.h.a.heatmap.DensityGrid;
import app.geometry.GeoUtil;
import app.geometry.Point;

import java.util.function.IntFunction;

import robocode.Rules;

public class AimPlanner {
    /**
     * Samples are spaced by this much arc at the scan distance.
     */
    private static final double sampleSpacing = GeoUtil.ROBOT_SIZE/2.0;

    public AimSolution aimAt(Point gun, Point target){
        // A single sample aimed straight at the target, with damage 1 and index 0.
        return new AimSolution(gun,
                new double[]{ GeoUtil.bearing(gun, target)},
                new double[]{1.0},
                new double[]{gun.distanceTo(target)},
                0);
    }

    /**
     * Scans bearings around the bearing from the gun to the target, within the
     * escape angle for the bullet speed, and estimates the damage of each.
     *
     * @param gun the gun position
     * @param target the target position
     * @param bearing the bearing that sets the rotation frame for the grid lookups
     * @param power the bullet power
     * @param gridFor the evaluation grid for each tick of bullet flight
     * @param width the battlefield width
     * @param height the battlefield height
     * @return the scanned bearings with their damage estimates and the best index
     */
    public AimSolution computeFiringSolution(Point gun, Point target, double bearing, double power,
                                             IntFunction<DensityGrid> gridFor, double width, double height) {
        final double bulletSpeed = Rules.getBulletSpeed(power);
        double range = gun.distanceTo(target);
        double targetBearing = GeoUtil.bearing(gun, target);
        // Scan distance: the farthest field corner from the gun, or less when the
        // target is close.
        double scanDistance = Math.min(
                Math.hypot(Math.max(gun.getX(), width - gun.getX()),
                        Math.max(gun.getY(), height - gun.getY())),
                range * bulletSpeed / (bulletSpeed - 8.0) + GeoUtil.ROBOT_SIZE + bulletSpeed);
        // Speed 14 gives asin(8/14), about 0.61 rad (34.8 degrees).
        double maxEscapeRad = Math.asin(8.0 / bulletSpeed);
        // Arc length 2*angle*distance divided by sampleSpacing, with at least 2 samples.
        int sampleCount = Math.max(2, (int) Math.ceil(2 * maxEscapeRad * scanDistance / sampleSpacing));
        // Always even, so the center sample lands exactly on the bearing.
        if (sampleCount % 2 == 1) sampleCount++;

        // Rotation frame for the grid lookups, taken from the given bearing.
        final double frameTheta = -GeoUtil.bearingToRadians(bearing) + Math.PI / 2;
        final double cos = Math.cos(frameTheta), sin = Math.sin(frameTheta);
        // The deepest tick that covers scanDistance. depthGrids[0] stays null because ticks start
        // at 1.
        int maxDepth = (int) Math.ceil(scanDistance / bulletSpeed);
        DensityGrid[] depthGrids = new DensityGrid[maxDepth + 1];
        for (int n = 1; n <= maxDepth; n++)
            depthGrids[n] = gridFor.apply(n);

        double[] bearings = new double[sampleCount + 1];
        double[] damages = new double[sampleCount + 1];
        double[] distances = new double[sampleCount + 1];
        // Strict compare below, except that the center sample wins a tie with an earlier one: ties
        // keep the center sample.
        int bestIndex = sampleCount / 2;

        int[] reachedTicks = new int[1];
        for (int i = 0; i <= sampleCount; i++) {
            // i runs from 0 to sampleCount, so the bearings span the escape angle on both sides
            // inclusively, and i = sampleCount/2 is offset 0.
            bearings[i] = GeoUtil.normalizeAngle(targetBearing + Math.toDegrees(maxEscapeRad) * (2.0 * i / sampleCount - 1));
            damages[i] = DamageIntegrator.integrateDamage(gun, bearings[i], bulletSpeed, 1, maxDepth,
                    depth -> depthGrids[depth], depth -> depth, target, cos, sin, width, height, reachedTicks);
            // Distance the bullet travels before it nears the field edge.
            int reachedTick = reachedTicks[0];
            distances[i] = reachedTick * bulletSpeed;
            if (i == sampleCount / 2 ? damages[i] >= damages[bestIndex] : damages[i] > damages[bestIndex])
                bestIndex = i;
        }
        // Each array holds sampleCount+1 entries.
        return new AimSolution(gun, bearings, damages, distances, bestIndex);
    }
}
