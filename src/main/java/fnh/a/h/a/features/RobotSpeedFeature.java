/*
 * Reports the robot's speed as its absolute velocity, which drops the direction of travel, with
 * cut points from 0.5 to 7.5.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotSpeedFeature implements Feature {

	private final static double[] thresholds = { 0.5, 2.0, 4.0, 6.0, 7.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A velocity of -0.3 gives 0.3, which lies below the first cut of 0.5.
		return Math.abs(robot.getVelocity());
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "robotSpeed";
	}

}
