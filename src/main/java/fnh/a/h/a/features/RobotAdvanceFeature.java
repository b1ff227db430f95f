package fnh.a.h.a.features;

import app.geometry.GeoUtil;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class RobotAdvanceFeature implements Feature {

	private final static double[] thresholds = { -0.7, -0.3, 0, 0.3, 0.7 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// cosine of the robot's movement direction relative to the bearing from the enemy to the robot
		double bearing = GeoUtil.bearing(enemy.getPosition(), robot.getPosition());
		// Reverse motion adds 180 to the heading. Bearing runs from the enemy, so 1 means the
		// robot moves directly away from it.
		return Math.cos(Math.toRadians( (robot.getDirection() < 0 ? robot.getHeading() + 180 : robot.getHeading())-bearing));
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "robotAdvance";
	}

}
