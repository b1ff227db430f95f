package app.gun.gain;

import app.geometry.GeoUtil;
import app.geometry.Point;
import fnh.targeting.EnemySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * One sample of the enemy's bullets in flight: its parameters, the unit of the
 * plan actually chosen, every unit created on it, and the bookkeeping that turns
 * asynchronous unit scoring into gain samples.
 */
final class Wave {

    final long fireTime;
    /**
     * This is taken from the enemy snapshot's time and passed to clampTick when scoring.
     */
    final long surveyTime;
    final Point origin;
    final double cosAngle;
    final double sinAngle;
    final double width;
    final double height;

    final List bullets = new ArrayList();
    final List units = new ArrayList();
    WaveUnit fireUnit;
    WaveUnit targetUnit;
    /**
     * This counts the plan units plus the fire unit still to be scored; the wave finishes when it
     * reaches zero.
     */
    int pendingUnits;

    EnemySnapshot enemyState;
    double lastPower;
    int flightTicks;
    long breakTick;

    /** Next entry of BulletGainTracker.tickOffsets whose retrospective pass is due. */
    int nextOffsetIndex;

    Wave(long fireTime, EnemySnapshot enemy, double width, double height) {
        this.fireTime = fireTime;
        this.surveyTime = enemy.getTime();
        this.origin = enemy.getPosition();
        // A converted facing of 0 gives an angle of π/2, so cosAngle is 0 and sinAngle is 1.
        final double angle = -GeoUtil.bearingToRadians(enemy.getFacing()) + Math.PI / 2;
        this.cosAngle = Math.cos(angle);
        this.sinAngle = Math.sin(angle);
        this.width = width;
        this.height = height;
    }
}
