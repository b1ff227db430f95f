/*
 * Reports the angle of the enemy's orbital aim, built from the tracker and the robot's position,
 * with cut points at 10, 25, 45, 65 and 80.
 */
package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyOrbitalWallCrashAngleFeature implements Feature {

	private final static double[] thresholds = { 10, 25, 45, 65, 80 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// EnemyOrbitalWallDistanceFeature reads the distance from this same aim call.
		return enemy.getOrbitalAim(tracker, robot.getPosition()).getAngle();
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyOrbitalWallCrashAngle";
	}

}
