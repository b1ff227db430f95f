package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyOrbitalWallDistanceFeature implements Feature {

	private final static double[] thresholds = { 18, 36, 72, 144, 288 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Same orbital aim as the orbital crash angle, but reads its distance; cuts double from
		// 18 to 288.
		return enemy.getOrbitalAim(tracker, robot.getPosition()).getDistance();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyOrbitalWallDistance";
	}

}
