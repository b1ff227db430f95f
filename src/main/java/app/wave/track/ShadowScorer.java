package app.wave.track;

import fnh.movement.Plan;
import fnh.movement.Scorer;
import fnh.movement.TargetContext;
import fnh.movement.Trajectory;
import java.util.List;

/**
 * Scores a plan by minus the expected bullet value of the waves over the angles the
 * robot covers along the plan's path.
 */
public final class ShadowScorer implements Scorer {

    /**
     * Scratch reused for every wave, so each computeShadow call overwrites the previous result.
     */
    private final RobotShadow shadow = new RobotShadow();

    @Override
    public double score(Plan plan, TargetContext ctx) {
        double danger = 0;
        // The cast requires ctx.waves to hold this package's Wave.
        for (Wave wave : (List<Wave>) ctx.waves) {
            RobotShadow robotShadow = computeShadow(wave, plan.getPath(), shadow);
            danger += wave.shadowedFraction(robotShadow) * wave.getBulletValue();
        }
        return -danger;
    }

    public static RobotShadow computeShadow(Wave wave, Trajectory trajectory, RobotShadow robotShadow) {
        robotShadow.reset();
        // Point i is tested at startTime + i, and the loop stops once the wave has passed the
        // robot.
        for (int i = 1; i < trajectory.getCount(); i++) {
            if (!robotShadow.intersect(wave, trajectory.getX(i), trajectory.getY(i), trajectory.getStartTime() + i)) {
                break;
            }
        }
        return robotShadow;
    }
}
