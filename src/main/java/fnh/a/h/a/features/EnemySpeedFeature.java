/*
 * Reports the enemy's speed as the absolute value of its velocity, so forward and backward motion
 * at the same pace give the same value.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemySpeedFeature implements Feature {

	private final static double[] thresholds = { 0.5, 2.0, 4.0, 6.0, 7.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A velocity of -6.2 gives 6.2, which falls between the cuts 6.0 and 7.5.
		return Math.abs(enemy.getVelocity());
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	@Override
	public String toString() {
		return "enemySpeed";
	}

}
