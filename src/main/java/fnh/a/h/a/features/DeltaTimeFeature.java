/*
 * Reports lastEnemy's time minus the current enemy snapshot's time, checked against ten cut points
 * from 2 to 70 that spread wider as they rise.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class DeltaTimeFeature implements Feature {

	private final static double[] thresholds = { 2, 4, 6, 9, 13, 18, 25, 35, 50, 70 };
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// For a lastEnemy time of 40 and an enemy time of 30 this gives 10, which lies between the
		// cuts 9 and 13.
		return lastEnemy.getTime() - enemy.getTime();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "deltaTime";
	}

}
