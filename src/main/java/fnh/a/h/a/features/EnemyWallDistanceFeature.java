package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyWallDistanceFeature implements Feature {

	private final static double[] thresholds = { 18, 36, 72, 108, 162 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Distance along the forward intercept, judged against the same 18-to-162 cuts as
		// RobotWallDistanceFeature.
		return enemy.getForwardIntercept(tracker).getDistance();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyWallDistance";
	}

}
