package fnh.a.h.a.features;

import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

/**
 * Each implementation clones a static array, so changing a returned threshold array leaves later
 * calls unaffected.
 */
public interface Feature {
	
	// returns a copy of the threshold values for this feature
	double[] getThresholds();

	// computes this feature's value from the tracker and the robot, enemy and last enemy snapshots
	double evaluate(EnemyTracker tracker, EnemySnapshot robot, EnemySnapshot enemy, EnemySnapshot lastEnemy);

}
