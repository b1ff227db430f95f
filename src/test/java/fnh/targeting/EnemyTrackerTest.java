/*
 * Checks that an opponent's energy drop between two scans becomes one tracked wave, and that a
 * bullet-hit-bullet event whose enemy bullet lies on that wave removes it.
 */
package fnh.targeting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import fnh.a.robot.RobotBase;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.ScannedRobotEvent;

class EnemyTrackerTest {

    @Test
    void bulletHitBulletRemovesTheWaveOfTheEnemysBulletWhereThatBulletWas() {
        // Our robot sits at (100, 100) facing north, so a scan at bearing 0 and distance 400
        // places the opponent at (100, 500).
        RobotBase robot = new RobotBase() {
            @Override public String getName() { return "us"; }
            @Override public double getX() { return 100; }
            @Override public double getY() { return 100; }
            @Override public double getHeading() { return 0; }
            @Override public double getGunCoolingRate() { return 0.1; }
        };
        EnemyTracker hub = new EnemyTracker(robot);
        // The opponent, 400 north of us, drops 2 energy: a wave of power 2 from (100, 500).
        hub.onScannedRobot(scan(100, 10));
        hub.onScannedRobot(scan(98, 11));
        assertEquals(1, hub.getEnemyWaves().size());

        // Ten ticks after it was fired its bullet, 140 out at (100, 360), meets ours.
        BulletHitBulletEvent event = new BulletHitBulletEvent(new Bullet(0, 100, 350, 1, "us", null, false, 1),
                new Bullet(180, 100, 360, 2, "them", null, false, 2));
        // A power 2 bullet moves 20 - 3 * 2 = 14 per tick, which is how ten ticks give the 140
        // putting it at (100, 360).
        event.setTime(20);
        hub.onBulletHitBullet(event);
        assertEquals(0, hub.getEnemyWaves().size());
    }

    /**
     * Bearing, distance, heading and velocity stay fixed, so only energy and time differ between
     * scans.
     */
    private static ScannedRobotEvent scan(double energy, long time) {
        ScannedRobotEvent event = new ScannedRobotEvent("them", energy, 0, 400, 90, 8, false);
        event.setTime(time);
        return event;
    }
}
