/*
 * Reports the angle of the enemy's reverse intercept, taken from the tracker alone; unlike the
 * orbital versions, no robot position is passed.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyReverseWallCrashAngleFeature implements Feature {

	private final static double[] thresholds = { 10, 25, 45, 65, 80 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// The cuts 10 to 80 match the forward and orbital crash-angle features.
		return enemy.getReverseIntercept(tracker).getAngle();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}

	public String toString() {
		return "enemyReverseWallCrashAngle";
	}
	
}
