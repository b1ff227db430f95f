/*
 * Reports the enemy snapshot's direction value, divided by one cut point at zero.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyLastDirectionFeature implements Feature {

	private final static double[] thresholds = { 0 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// The advance features treat a negative direction as movement against the heading, adding
		// 180 degrees.
		return enemy.getDirection();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyLastDirection";
	}

}
