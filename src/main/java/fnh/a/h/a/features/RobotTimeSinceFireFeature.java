/*
 * Reports the robot snapshot's shot time against cut points at 1.5, 3.5 and 7.5.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotTimeSinceFireFeature implements Feature {

	private final static double[] thresholds = { 1.5, 3.5, 7.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A value of 5 falls between 3.5 and 7.5; only the robot snapshot is read.
		return robot.getShotTime();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "robotTimeSinceFire";
	}

}
