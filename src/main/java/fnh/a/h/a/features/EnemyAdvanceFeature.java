package fnh.a.h.a.features;

import app.geometry.GeoUtil;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class EnemyAdvanceFeature implements Feature {
	
	private final static double[] thresholds = { -0.7, -0.3, 0, 0.3, 0.7 };
	
	@Override
	public double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy) {
		// cosine of the enemy's movement direction relative to the bearing from the robot to the enemy
		double bearing = GeoUtil.bearing(robot.getPosition(), enemy.getPosition());
		// A negative direction means moving in reverse, so 180 is added. Heading 90 on bearing 90
		// gives 1 (directly away); heading 270 gives -1.
		return Math.cos(Math.toRadians( (enemy.getDirection() < 0 ? enemy.getHeading() + 180 : enemy.getHeading())-bearing));
	}

	@Override
	public double[] getThresholds() {
		return thresholds.clone();
	}
	
	public String toString() {
		return "enemyAdvance";
	}

}
