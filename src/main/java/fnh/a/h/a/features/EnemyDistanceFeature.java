/*
 * Reports the straight-line distance from the robot snapshot's position to the enemy snapshot's
 * position, with cut points from 150 to 600.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyDistanceFeature implements Feature {

	private final static double[] thresholds = { 150, 250, 350, 450, 600 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		return robot.getPosition().distanceTo(enemy.getPosition());
	}

	@Override
	public double[] getThresholds() {
		// Each call returns a fresh copy, so a caller's edits never reach the static thresholds.
		return thresholds.clone();
	}

	public String toString() {
		return "enemyDistance";
	}
	
}
