/*
 * A one-on-one Robocode robot whose run loop, each turn, decides whether to fire, updates energy
 * tracking and movement, tunes gun power from expected damage, feeds the battlefield model, sweeps
 * the radar, then calls execute() while timing each phase. Bullets it fires go into a battlefield
 * model, held in a static field, and are checked by the movement controller. A single fire tracker
 * is handed to both gun and movement, so both see the same energy and heat state. Bullet events
 * reach movement once run() has built it, and the round end triggers every statistics report.
 */
package combat.mega;

import fnh.a.aim.Battlefield;
import fnh.diagnostics.DisableStats;
import fnh.diagnostics.Logger;
import fnh.diagnostics.TurnTimer;
import fnh.a.firing.FireTracker;
import app.geometry.Point;
import fnh.a.listener.Listener;
import fnh.a.listener.radar.RadarSweeper;
import fnh.movement.MoveState;
import fnh.movement.MovementController;
import fnh.a.robot.RobotBase;
import fnh.stats.EndgameStats;
import fnh.stats.ExchangeRates;
import fnh.stats.FlightTimeBins;
import fnh.stats.GunReliability;
import fnh.stats.HitCalibration;
import fnh.stats.LogisticFit;
import fnh.stats.PowerGun;
import fnh.stats.RaceCalibration;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;

public class DumDum extends RobotBase {
    PowerGun powerGun;
    MovementController movement;
    /**
     * Static, so it outlives the per-round robot instance Robocode creates and keeps what it has
     * learned across rounds.
     */
    private static Battlefield battlefield;
    Listener radar;
    // Tracks our own energy and gun heat each turn; shared by the gun and the movement.
    private final FireTracker fireTracker = new FireTracker();
    // Per-turn compute profiler.
    private final TurnTimer turnTimer = new TurnTimer();

    @Override
    public void run() {
        Logger.getInstance().setOut(out);
        setAdjustGunForRobotTurn(true);
        powerGun = new PowerGun(this, hub, fireTracker);
        // Exchange rates are cleared at the start of every round, before the movement controller
        // is created.
        ExchangeRates.resetRates();
        movement = new MovementController(this, hub, fireTracker);
        // Built only in the first round; later rounds reattach the same instance to this round's
        // robot and hub.
        if (battlefield == null) {
            battlefield = new Battlefield();
        }
        battlefield.attach(this,hub);
        // Movement predicts with the battlefield's predictor rather than one of its own.
        movement.setPredictor(battlefield.getPredictor());
        setBodyColor(new Color(11, 110, 79));
        setGunColor(new Color(153, 209, 156));
        setRadarColor(new Color(242, 209, 201));
        setBulletColor(new Color(189, 79, 108));
        setRadarColor(new Color(99, 75, 102));
        // radar is assigned only when exactly one opponent is present at the start of
        // the round.
        if (getOthers() == 1) {
            // With any other opponent count radar stays null, and both the loop and onScannedRobot
            // skip it.
            radar = new RadarSweeper(this);
        } else {
            out.println("This is a 1 on 1 bot");
        }

        // Time spent in the previous execute(); zero on the first turn.
        long executeNanos = 0;
        // Counts failed turns; only the first three are logged, but the loop keeps running after
        // every failure.
        int numErr = 0;
        long nPrepEnd;
        while (true) {
            try {
                long nStart = System.nanoTime();

                boolean fired = powerGun.shouldFire();
                if (fired) {
                    battlefield.addBullet(powerGun.getBullet());
                }

                // Feed this turn's energy and the opponent's snapshot to the fire tracker.
                fireTracker.update(getEnergy(), hub.findTarget());

                long nEnergyEnd = System.nanoTime();
                movement.update();
                // The value returned by checkHit is used as nanoseconds and added to the first
                // profiling bucket; it is zero on turns without a shot.
                long nCheckHit = fired
                        ? movement.checkHit(powerGun.getBullet(), battlefield.getHitProbability())
                        : 0;
                // Runs after movement.update() and checkHit() so that the expected and pending
                // damage include this turn's state.
                powerGun.tick(movement.expectedDamage(), movement.getPendingDamage());
                movement.observe(powerGun.getLastPower());
                MoveState ourPos = movement.getExpectedState();
                // The battlefield learns from the gun's current power and the position movement
                // expects, not the robot's reported coordinates.
                battlefield.update(powerGun.getPower(), new Point(ourPos.x, ourPos.y));

                long nSenseEnd = System.nanoTime();
                if (radar != null) {
                    radar.update();
                }

                nPrepEnd = System.nanoTime();
                movement.advanceTime(nStart);

                // Profile: compute time per component before execute(), and the
                // time spent in the previous execute().
                turnTimer.recordTurn(getTime(),
                        (nEnergyEnd - nStart) + nCheckHit,
                        movement.getTurnNanos(),
                        movement.getObserveNanos(),
                        battlefield.getLearnNanos(),
                        battlefield.getAimNanos(),
                        nPrepEnd - nSenseEnd,
                        executeNanos);

            } catch (RuntimeException r) {
                // Resetting the mark here keeps executeNanos measuring only execute() after a
                // failed turn.
                nPrepEnd = System.nanoTime();
                if (numErr++ < 3) {
                    Logger.getInstance().error("Turn " + getTime() + " failed: " + r);
                    r.printStackTrace(out);
                }
            }
            // Called even after a failure, so the robot still ends its turn and never stalls.
            execute();
            // For example, a mark of 5,000,000 and a return at 9,000,000 give 4,000,000, reported
            // on the next turn.
            executeNanos = System.nanoTime() - nPrepEnd;
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        super.onScannedRobot(event);
        if (radar != null) {
            radar.onScanned(event);
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        // movement is assigned only in run(), so events can arrive while it is still null.
        if (movement != null) {
            movement.onHitByBullet(event.getBullet());
        }
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        if (movement != null) {
            // In this event the hit bullet is the opponent's, marked broken, while getBullet() is
            // our own, which is only cleaned up.
            movement.onBulletBroken(event.getHitBullet());
            movement.onBulletCleanup(event.getBullet());
        }
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        super.onBulletHit(event);
        if (movement != null) {
            movement.onBulletHit(event.getBullet());
        }
    }

    @Override
    public void onBulletMissed(BulletMissedEvent event) {
        super.onBulletMissed(event);
        if (movement != null) {
            movement.onBulletMissed(event.getBullet());
        }
    }

    @Override
    public void onRoundEnded(RoundEndedEvent roundEndedEvent) {
        super.onRoundEnded(roundEndedEvent);
        if (movement != null) {
            // Movement reports come first, then each statistics class prints or refits; the
            // logistic fit and race calibration are told whether the hub considers us alone.
            movement.reportDamage();
            movement.report();
        }
        turnTimer.report();
        HitCalibration.printCalibration();
        GunReliability.report();
        PowerGun.printStats();
        ExchangeRates.printRates();
        FlightTimeBins.reportAll();
        LogisticFit.refit(hub.isAlone());
        LogisticFit.printFit();
        RaceCalibration.flush(hub.isAlone());
        EndgameStats.report();
        FireTracker.printStats();
        DisableStats.endRound();
    }

    public void onPaint(Graphics2D g) {

        hub.paint(g);
        // Only movement is guarded, because battlefield is created in run() before painting is
        // expected.
        battlefield.paint(g);
        if (movement != null)
            movement.paint(g);
    }

}
