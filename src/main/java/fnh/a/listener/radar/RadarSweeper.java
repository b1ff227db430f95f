/*
 * Turns the radar to find and hold a target. It starts by sweeping toward the field center, 45
 * degrees per update, until a scan sets LOCK; then it aims past the scanned bearing and drops back
 * to SEARCH.
 */
package fnh.a.listener.radar;

import fnh.diagnostics.Logger;
import app.geometry.GeoUtil;
import app.geometry.Point;
import fnh.a.listener.ListenerAdapter;
import fnh.a.robot.RobotBase;

import robocode.ScannedRobotEvent;

public class RadarSweeper extends ListenerAdapter {
    Logger log = Logger.getInstance();
    RobotBase robot;
    RadarState state = RadarState.INIT;
    double targetBearing = 0;
    double radarTurn = 0;

    public RadarSweeper(RobotBase robot){
        this.robot = robot;
        // Keeps body and gun turns from moving the radar, so only the radar turns set here move
        // it.
        robot.setAdjustRadarForRobotTurn(true);
        robot.setAdjustRadarForGunTurn(true);
    }

    @Override
    public void update(){
        switch (state) {
            case INIT:
                Point p = new Point(robot.getBattleFieldWidth()/2.0, robot.getBattleFieldHeight()/2.0);
                targetBearing = GeoUtil.bearing(robot.getPosition(), p);
                radarTurn = GeoUtil.normalizeAngle(targetBearing - robot.getRadarHeading());
                state = RadarState.STARTUP;
                // falls through to start sweeping right away
            case STARTUP:
            case SEARCH:
                robot.setTurnRadarRight( Math.signum(radarTurn) * 45.0);
                break;
            case LOCK:
                double diff = GeoUtil.normalizeAngle(targetBearing - robot.getRadarHeading());
                // Overshoots the target by 22.5 degrees in the direction of diff, then clamps to
                // 45; e.g. diff 10 gives 32.5, and diff 30 gives 52.5, clamped to 45. The sign of
                // radarTurn then sets the SEARCH sweep direction.
                radarTurn = GeoUtil.clampDouble(GeoUtil.normalizeAngle(diff + GeoUtil.sign(diff)*45.0/2.0), -45.0, 45.0);
                robot.setTurnRadarRight(radarTurn);
                state = RadarState.SEARCH;
                break;
        }
    }

    @Override
    public void onScanned(ScannedRobotEvent e){
        // Absolute bearing, taken as body heading plus the event's relative bearing; it is not
        // normalized here, but LOCK normalizes the difference.
        targetBearing = robot.getHeading() + e.getBearing();
        state = RadarState.LOCK;
    }
}
