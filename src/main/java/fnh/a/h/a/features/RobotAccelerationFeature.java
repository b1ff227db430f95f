/*
 * Mirrors the enemy acceleration feature for the robot snapshot and uses the same five cut points,
 * from -2.5 to 0.5.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotAccelerationFeature implements Feature {

	private final static double[] thresholds = { -2.5, -1.75, -1, -0.25, 0.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		return robot.getAcceleration();
	}

	@Override
	public double[] getThresholds() {
		// The clone leaves the static array untouched by callers.
		return thresholds.clone();
	}
	
	public String toString() {
		return "robotAcceleration";
	}

}
