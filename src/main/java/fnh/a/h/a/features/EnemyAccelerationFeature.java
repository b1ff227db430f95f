/*
 * Reports the enemy snapshot's acceleration and ignores the tracker and the other two snapshots;
 * five cut points run from -2.5 to 0.5.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyAccelerationFeature implements Feature {

	private final static double[] thresholds = { -2.5, -1.75, -1, -0.25, 0.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		return enemy.getAcceleration();
	}

	@Override
	public double[] getThresholds() {
		// Handing out a clone keeps callers from altering the shared static array.
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyAcceleration";
	}

}
