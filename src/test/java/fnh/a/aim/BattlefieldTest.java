/*
 * Checks, without running a battle, that the feature layout holds 24 distinct classes with the
 * three special indices in place, that a kept scan's sample gets the tick gap from a later scan
 * and the frame of the earlier facing, and that the planner leads a target whose learned grids
 * carry it straight ahead.
 */
package fnh.a.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import app.geometry.Point;
import fnh.a.h.a.features.DeltaTimeFeature;
import fnh.a.h.a.features.RobotLastFirePowerFeature;
import fnh.a.h.a.features.RobotTimeSinceFireFeature;
import fnh.a.h.a.heatmap.DensityGrid;
import fnh.a.robot.RobotBase;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemySnapshotBuilder;
import fnh.targeting.EnemyTracker;

/** The rules the learning gun rests on: its feature layout, and the tick and frame of a sample. */
class BattlefieldTest {

    @Test
    void layoutHoldsEveryFeatureOnceWithTheIndicesThePredictorWrites() {
        // 24 distinct classes in a 24-entry array means no feature appears twice.
        assertEquals(24, Arrays.stream(Battlefield.FEATURES).map(Object::getClass).distinct().count());
        assertTrue(Battlefield.FEATURES[Battlefield.TICK_INDEX] instanceof DeltaTimeFeature);
        assertTrue(Battlefield.FEATURES[Battlefield.ZEROED_INDEX] instanceof RobotTimeSinceFireFeature);
        assertTrue(Battlefield.FEATURES[Battlefield.VALUE_INDEX] instanceof RobotLastFirePowerFeature);
    }

    @Test
    void sampleTakesTheTicksSinceTheScanAndTheFrameOfTheFacingThen() {
        // The stub only supplies the 800 by 600 field that the tracker is built on.
        RobotBase robot = new RobotBase() {
            @Override public double getBattleFieldWidth() { return 800; }
            @Override public double getBattleFieldHeight() { return 600; }
        };
        EnemyTracker hub = new EnemyTracker(robot);
        EnemySnapshot us = snapshot("us", 100, 100, 0, 10);
        EnemySnapshot then = snapshot("them", 400, 300, 90, 10);
        EnemySnapshot now = snapshot("them", 480, 270, 90, 22);

        Battlefield.Scan scan = new Battlefield.Scan(hub, us, then);
        double[] coords = scan.sample(hub, now).setDeltaX(0).setDeltaY(0).build().getCoords();
        // The scan was taken at tick 10 and the later one at tick 22, so the tick feature reads
        // 12.
        assertEquals(12, coords[Battlefield.TICK_INDEX]);

        // Facing east: ahead is +y, and to its right (south) is +x.
        Point delta = Battlefield.toFrame(now.getPosition().subtract(then.getPosition()), then.getFacing());
        // The field displacement is (80, -30), 80 east and 30 south; facing 90 turns it into 30 to
        // the right and 80 ahead.
        assertEquals(30, delta.getX(), 1e-9);
        assertEquals(80, delta.getY(), 1e-9);
    }

    @Test
    void aimLeadsATargetAlongTheFrameItWasLearnedIn() {
        // Learned: the target goes straight ahead, east, at 8 a tick.
        DensityGrid[] grids = new DensityGrid[120];
        // Grid n holds one point 8n ahead of an east-facing target, added only when the grid's
        // bounds hold it; grids[0] stays null.
        for (int n = 1; n < grids.length; n++) {
            grids[n] = new DensityGrid(10, 121);
            Point delta = Battlefield.toFrame(new Point(8 * n, 0), 90);
            if (grids[n].contains(delta.getX(), delta.getY())) grids[n].add(delta.getX(), delta.getY());
        }
        // Gun at (400, 100), target 300 due north at (400, 400), facing east, bullet power 1.
        AimSolution aim = new AimPlanner().computeFiringSolution(new Point(400, 100), new Point(400, 400), 90, 1.0,
                n -> grids[n], 800, 600);
        // Speed 17 meets it after 20 ticks, 160 east: atan(160 / 300), 28 degrees east of north.
        assertEquals(28, aim.getBestAngle(), 3);
    }

    private static EnemySnapshot snapshot(String name, double x, double y, double heading, long time) {
        // Every snapshot moves at velocity 8; only name, position, heading and time vary between
        // them.
        return new EnemySnapshotBuilder().setName(name).setPosition(new Point(x, y)).setHeading(heading)
                .setVelocity(8).setTime(time).build();
    }
}
