/*
 * Reports the enemy's heading change divided by its safe margin, with four cut points set
 * symmetrically around zero.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyTurnFeature implements Feature {

	private final static double[] thresholds = { -0.5, -0.1, 0.1, 0.5 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// A heading change of 3 with a margin of 10 gives 0.3, which falls between the cuts 0.1
		// and 0.5.
		return enemy.getHeadingChange()/enemy.getSafeMargin();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyTurn";
	}

}
