package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyReverseOrbitalWallCrashAngleFeature implements Feature {

	private final static double[] thresholds = { 10, 25, 45, 65, 80 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// Reverse twin of the orbital crash angle; aims from the robot's position
		// instead of using the intercept.
		return enemy.getReverseOrbitalAim(tracker, robot.getPosition()).getAngle();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyReverseOrbitalWallCrashAngle";
	}

}
