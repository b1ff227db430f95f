/*
 * Base robot that forwards each of its Robocode event handlers to one EnemyTracker created in the
 * constructor, records each fired bullet through it, and clears the tracker's enemy flags before
 * each execute. draw paints a half-transparent blue 40 by 40 square centered on the robot's
 * position.
 */
package fnh.a.robot;

import app.geometry.Point;
import fnh.targeting.EnemyTracker;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.StatusEvent;
import robocode.WinEvent;

public abstract class RobotBase extends AdvancedRobot {
    /**
     * Created in the constructor, before any event handler can run; every handler below calls it
     * without a null check.
     */
    protected EnemyTracker hub;

    public RobotBase(){
        hub = new EnemyTracker(this);
    }

    /**
     * Convenience accessor for the robot's current position.
     *
     * @return the position as a {@link Point}
     */
    public Point getPosition() {
        // Builds a new Point on each call, so a caller may keep it.
        return new Point(getX(), getY());
    }

    public void onBulletHit(BulletHitEvent e) {
        hub.onBulletHit(e);
    }
    public void onBulletMissed(BulletMissedEvent e) {
        hub.onBulletMissed(e);
    }
    public void onHitByBullet(HitByBulletEvent e) {
        hub.onHitByBullet(e);
    }
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        hub.onBulletHitBullet(e);
    }
    public void onDeath(DeathEvent e) {
        hub.onDeath(e);
    }
    public void onRobotDeath(RobotDeathEvent e) {
        hub.onRobotDeath(e);
    }
    public void onHitWall(HitWallEvent e) {
        hub.onHitWall(e);
    }
    public void onHitRobot(HitRobotEvent e) {
        hub.onHitRobot(e);
    }
    public void onScannedRobot(ScannedRobotEvent e) {
        hub.onScannedRobot(e);
    }
    public void onSkippedTurn(SkippedTurnEvent e) {
        hub.onSkippedTurn(e);
    }
    public void onStatus(StatusEvent e) {
        hub.onStatus(e);
    }
    public void onWin(WinEvent e) {
        hub.onWin(e);
    }
    public void onRoundEnded(RoundEndedEvent e) {
        hub.onRoundEnded(e);
    }
    public void onBattleEnded(BattleEndedEvent e) {
        hub.onBattleEnded(e);
    }
    public Bullet setFireBullet(double firePower) {
        // Passes the Bullet from AdvancedRobot to the tracker and returns whatever setLastBullet
        // gives back.
        return hub.setLastBullet(super.setFireBullet(firePower));
    }

    public void execute(){
        // Clears the tracker's enemy flags on every call, before control goes to
        // AdvancedRobot.execute().
        hub.resetEnemyFlags();
        super.execute();
    }

    public void draw(Graphics2D graphics){
        graphics.setColor(new Color(0.0f, 0.0f, 1.0f, 0.5f));

        Point point = getPosition();
        // Offsets of 20 center the 40-pixel square on the robot; the casts truncate the
        // coordinates toward zero.
        graphics.fillRect( (int)point.getX() - 20, (int)point.getY() - 20, 40, 40);
    }
}
