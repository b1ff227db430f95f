package app.wave.track;

import fnh.movement.Arena;
import fnh.movement.MoveState;

/** Situation features at the time an enemy wave is fired: the target signature for kNN. */
public final class WaveFeatures {

    /** Per-feature weights of the distance. */
    static final double[] WEIGHTS = {3.0, 1.0, 2.0, 1.5, 1.5, 2.0, 1.0};

    /** Normalized situation: lateral and advancing velocity, distance, acceleration,
     *  recency, and wall space toward each direction. */
    public static double[] extractFeatures(Wave wave, MoveState current, MoveState last,
                                           long elapsedSinceDirectionChange, Arena arena) {
        double sx = wave.getX();
        double sy = wave.getY();
        double bearing = Math.atan2(current.x - sx, current.y - sy);
        double lateralVelocity = current.velocity * Math.sin(current.heading - bearing);
        // Positive when moving toward the wave origin.
        double advancingVelocity = -current.velocity * Math.cos(current.heading - bearing);
        double distance = Math.hypot(current.x - sx, current.y - sy);
        double acceleration = Math.abs(current.velocity) - Math.abs(last.velocity);

        // Holds one entry per WEIGHTS entry, in the same order.
        double[] features = new double[7];
        // Divided by top speed 8, so this lies in [0, 1]. Advancing velocity maps [-8, 8] onto [0,
        // 1].
        features[0] = Math.abs(lateralVelocity) / 8;
        features[1] = (advancingVelocity + 8) / 16;
        // Bullet flight time in ticks, capped at 80. Distance 440 at speed 11 is 40 ticks, giving
        // 0.5.
        features[2] = Math.min(1, (distance / wave.getSpeed()) / 80);
        features[3] = acceleration > 0 ? 1 : acceleration < 0 ? 0 : 0.5;
        // 0 right after a direction change and approaching 1. At 20 ticks it is 1 - 1/e, about
        // 0.63.
        features[4] = 1 - Math.exp(-elapsedSinceDirectionChange / 20.0);
        // Dividing by 1.5 maps scanEscape into [0, 1]. Entry 5 is the wave's direction and entry 6
        // the reverse.
        features[5] = scanEscape(sx, sy, bearing, distance, wave.getDirection(), wave.maxEscapeAngle, arena) / 1.5;
        features[6] = scanEscape(sx, sy, bearing, distance, -wave.getDirection(), wave.maxEscapeAngle, arena) / 1.5;
        return features;
    }

    /** How far, in max escape angles, the target can move along its distance circle in the
     *  given direction before leaving the field, capped at 1.5. */
    static double scanEscape(double sx, double sy, double bearing, double distance,
                             int direction, double maxEscapeAngle, Arena arena) {
        double step = 0.02;
        double saturation = 1.5 * maxEscapeAngle;
        double offset = 0;
        // Steps of 0.02 rad count only while the next point stays 18 units inside the field.
        while (offset < saturation) {
            double angle = bearing + direction * (offset + step);
            double x = sx + distance * Math.sin(angle);
            double y = sy + distance * Math.cos(angle);
            if (!arena.contains(x, y, 18)) {
                break;
            }
            offset += step;
        }
        // With max escape 0.8, saturation is 1.2, and reaching it returns 1.5.
        return Math.min(1.5, offset / maxEscapeAngle);
    }

    /** Weighted squared distance between feature vectors. */
    static double weightedDistance(double[] a, double[] b) {
        double distance = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            // The weight multiplies the difference before squaring, so a weight of 3 counts 9
            // times.
            double delta = (a[i] - b[i]) * WEIGHTS[i];
            distance += delta * delta;
        }
        return distance;
    }
}
