/*
 * Reports the enemy snapshot's stop time against cut points 2, 5, 10, 20 and 40, which roughly
 * double each step.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyTimeSinceLastDecelerationFeature implements Feature {

	private final static double[] thresholds = { 2, 5, 10, 20, 40 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// The tracker, robot and lastEnemy arguments are ignored; only this snapshot field is
		// read.
		return enemy.getStopTime();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyTimeSinceLastDeceleration";
	}

}
