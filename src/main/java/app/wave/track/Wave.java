/*
 * Extends an enemy wave with the target's state at fire time, used to map absolute angles to guess
 * factors and to hold per-wave predictions. The constructor fixes the bearing, the orbit direction
 * and the max escape angle. The distribution, features, turnRate and predictions fields are left
 * for other code to fill.
 */
package app.wave.track;

import fnh.movement.MoveState;
import robocode.Rules;
import robocode.util.Utils;

/** An enemy wave with the target's state at fire time and its predicted guess factor distribution. */
public final class Wave extends fnh.targeting.Wave {

    final double absBearing;
    final int direction;
    final double maxEscapeAngle;
    final double lateralVelocity;

    BinDistribution distribution;
    double[] features;
    final double targetX, targetY, targetHeading, targetVelocity;
    double turnRate;
    BinDistribution[] predictions;
    final RobotShadow shadow = new RobotShadow();
    boolean pending;

    public Wave(fnh.targeting.Wave wave, MoveState targetState, int defaultDirection) {
        super(wave.getEnemyName(), wave.getOrigin(), wave.getPower(), wave.getFireTime());
        double sx = origin.getX();
        double sy = origin.getY();
        absBearing = Math.atan2(targetState.x - sx, targetState.y - sy);
        lateralVelocity = targetState.velocity * Math.sin(targetState.heading - absBearing);
        // The default direction applies when lateral velocity is exactly zero, so direction is
        // never 0.
        direction = lateralVelocity > 0 ? 1 : lateralVelocity < 0 ? -1 : defaultDirection;
        // Escape angle for a target moving at speed 8. A power 2 bullet travels 14 per tick,
        // giving asin(8/14) ≈ 0.608 rad.
        maxEscapeAngle = Math.asin(8 / getSpeed());
        targetX = targetState.x;
        targetY = targetState.y;
        targetHeading = targetState.heading;
        targetVelocity = targetState.velocity;
    }

    public double getX() {
        return origin.getX();
    }

    public double getY() {
        return origin.getY();
    }

    public int getDirection() {
        return direction;
    }

    public BinDistribution getDistribution() {
        return distribution;
    }

    public double getBulletValue() {
        return Rules.getBulletDamage(power) + Rules.getBulletHitBonus(power);
    }

    public double angleToGuessFactor(double angle) {
        return relativeAngleToGuessFactor(Utils.normalRelativeAngle(angle - absBearing));
    }

    public double relativeAngleToGuessFactor(double relativeAngle) {
        // Direction makes positive guess factors follow the target's orbit; a relative angle equal
        // to maxEscapeAngle with direction -1 gives -1.
        return relativeAngle * direction / maxEscapeAngle;
    }

    /** Mass of this wave's distribution within the robot's angular span. */
    public double shadowedFraction(RobotShadow robotShadow) {
        if (robotShadow.isEmpty()) {
            return 0;
        }
        return distribution.massBetween(relativeAngleToGuessFactor(robotShadow.getMinAngle()),
                relativeAngleToGuessFactor(robotShadow.getMaxAngle()));
    }

    /** True once this wave has passed a point at the given time, with a half robot diagonal margin. */
    public boolean hasPassed(double x, double y, long time) {
        double dx = x - getX();
        double dy = y - getY();
        // The half-diagonal margin of about 25.46 matches RobotShadow's test for a wave that has
        // passed.
        return distanceTravelled(time) > Math.sqrt(dx * dx + dy * dy) + RobotShadow.halfDiagonal;
    }
}
