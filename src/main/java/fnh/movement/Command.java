package fnh.movement;

import robocode.AdvancedRobot;
import robocode.Rules;

/**
 * A command to the physics - this includes the turn, ahead and max velocity.
 */
public final class Command {

    /**
     * In radians. The sign of ahead picks forward or backward.
     */
    public double turnRight;
    public double ahead;
    public double maxVelocity = Rules.MAX_VELOCITY;

    public Command set(final double turnRight, final double ahead, final double maxVelocity) {
        this.turnRight = turnRight;
        this.ahead = ahead;
        // The sign is dropped and the value capped at the Robocode top speed of 8.
        this.maxVelocity = Math.min(Math.abs(maxVelocity), Rules.MAX_VELOCITY);
        return this;
    }

    public void apply(final AdvancedRobot robot) {
        robot.setTurnRightRadians(turnRight);
        robot.setAhead(ahead);
        robot.setMaxVelocity(maxVelocity);
    }

    @Override
    public String toString() {
        return "Command{" + "turn=" + turnRight + ", ahead=" + ahead + ", maxVelocity=" + maxVelocity + '}';
    }

}
