package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyReverseWallDistanceFeature implements Feature {

	private final static double[] thresholds = { 18, 36, 72, 108, 162 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Reverse counterpart of EnemyWallDistanceFeature with identical cut points; the
		// robot versions call the same methods.
		return enemy.getReverseIntercept(tracker).getDistance();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}

	public String toString() {
		return "enemyReverseWallDistance";
	}
	
}
