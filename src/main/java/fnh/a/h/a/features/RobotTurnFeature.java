/*
 * Reports the robot's heading change divided by its safe margin, mirroring the enemy turn feature
 * with the same four cut points.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotTurnFeature implements Feature {

	private final static double[] thresholds = { -0.5, -0.1, 0.1, 0.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A heading change of -2 over a margin of 5 gives -0.4, which falls between the cuts -0.5
		// and -0.1.
		return robot.getHeadingChange()/robot.getSafeMargin();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}

	public String toString() {
		return "robotTurn";
	}
	
}
