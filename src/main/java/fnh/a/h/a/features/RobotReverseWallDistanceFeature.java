/*
 * Reports the distance of the robot's reverse intercept, taken from the tracker, against five cut
 * points from 18 to 162 that the forward wall-distance features share.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotReverseWallDistanceFeature implements Feature {

	private final static double[] thresholds = { 18, 36, 72, 108, 162 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Reverse twin of RobotWallDistanceFeature; both pass only the tracker, never a
		// position.
		return robot.getReverseIntercept(tracker).getDistance();
	}

	@Override
	public double[] getThresholds() {
		// The clone keeps the shared static cut points fixed, whatever the caller does with the
		// returned array.
		return thresholds.clone();
	}
	
	public String toString() {
		return "robotReverseWallDistance";
	}

}
