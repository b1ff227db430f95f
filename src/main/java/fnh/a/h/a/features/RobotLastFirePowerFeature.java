/*
 * Reports the robot snapshot's fire power, divided by cut points at 1.0 and 2.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotLastFirePowerFeature implements Feature {

	private final static double[] thresholds = { 1.0, 2 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A power of 1.5 falls between the two cuts; the tracker and the enemy snapshots go
		// unused.
		return robot.getFirePower();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}

	public String toString() {
		return "robotLastFirePower";
	}
	
}
