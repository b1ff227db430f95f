package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyWallCrashAngleFeature implements Feature {

	private final static double[] thresholds = { 10, 25, 45, 65, 80 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Forward intercept angle; shares the 10-to-80 cut points with the reverse and orbital
		// crash angles.
		return enemy.getForwardIntercept(tracker).getAngle();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyWallCrashAngle";
	}
	
}
