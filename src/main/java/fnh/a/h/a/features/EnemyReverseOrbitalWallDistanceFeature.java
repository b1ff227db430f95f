package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyReverseOrbitalWallDistanceFeature implements Feature {

	private final static double[] thresholds = { 18, 36, 72, 144, 288 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Reverse counterpart of the orbital wall distance, sharing its doubling
		// 18-to-288 cut points.
		return enemy.getReverseOrbitalAim(tracker, robot.getPosition()).getDistance();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyReverseOrbitalWallDistance";
	}

}
