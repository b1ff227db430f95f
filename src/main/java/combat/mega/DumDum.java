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
    PowerGun targetTracker;
    MovementController gun;
    /**
     * Static, so it is created only on the first round and kept for later rounds in the same JVM;
     * each round's run() re-attaches it to this robot and hub.
     */
    private static Battlefield battlefield;
    Listener opponentScanner;
    // Tracks our own energy and gun heat each turn; shared by the gun and the movement.
    private final FireTracker energyModel = new FireTracker();
    // Per-turn compute profiler.
    private final TurnTimer profiler = new TurnTimer();

    @Override
    public void run() {
        Logger.getInstance().setOut(out);
        setAdjustGunForRobotTurn(true);
        targetTracker = new PowerGun(this, hub, energyModel);
        ExchangeRates.resetRates();
        gun = new MovementController(this, hub, energyModel);
        if (battlefield == null) {
            battlefield = new Battlefield();
        }
        battlefield.attach(this,hub);
        gun.setEnvironment(battlefield.getEnvironment());
        setBodyColor(new Color(11, 110, 79));
        setGunColor(new Color(153, 209, 156));
        setRadarColor(new Color(242, 209, 201));
        setBulletColor(new Color(189, 79, 108));
        setRadarColor(new Color(99, 75, 102));
        // opponentScanner is assigned only when exactly one opponent is present at the start of
        // the round.
        if (getOthers() == 1) {
            opponentScanner = new RadarSweeper(this);
        } else {
            out.println("This is a 1 on 1 bot");
        }

        long tick_time = 0;
        int numErr = 0;
        long nPrepEnd;
        while (true) {
            try {
                long nnow = System.nanoTime();

                boolean fired = targetTracker.shouldFire();
                if (fired) {
                    battlefield.addBullet(targetTracker.getBullet());
                }

                // Feed this turn's energy and the opponent's snapshot to the fire tracker.
                energyModel.update(getEnergy(), hub.findTarget());

                long nEnergyEnd = System.nanoTime();
                gun.update();
                // Hit checking runs only on a turn we fired; its returned nanoseconds are added to
                // the first profile component.
                long nCheckHit = fired
                        ? gun.checkHit(targetTracker.getBullet(), battlefield.getBulletPower())
                        : 0;
                // Runs after gun.update() and checkHit() so that the expected and pending damage
                // include this turn's state.
                targetTracker.tick(gun.expectedDamage(), gun.getPendingDamage());
                gun.observe(targetTracker.getLastPower());
                MoveState ourPos = gun.getExpectedState();
                // Uses the power and expected position computed above, so it must stay after them.
                battlefield.update(targetTracker.getPower(), new Point(ourPos.x, ourPos.y));

                long nSenseEnd = System.nanoTime();
                if (opponentScanner != null) {
                    opponentScanner.update();
                }

                nPrepEnd = System.nanoTime();
                // Receives the turn's start time, not the current time.
                gun.advanceTime(nnow);

                // Profile: compute time per component before execute(), and the
                // time spent in the previous execute().
                profiler.recordTurn(getTime(),
                        (nEnergyEnd - nnow) + nCheckHit,
                        gun.getTurnNanos(),
                        gun.getObserveNanos(),
                        battlefield.getPlanNanos(),
                        battlefield.getScanNanos(),
                        nPrepEnd - nSenseEnd,
                        tick_time);

            } catch (RuntimeException r) {
                nPrepEnd = System.nanoTime();
                // At most three failures are logged per round; later ones are swallowed and the
                // loop keeps running.
                if (numErr++ < 3) {
                    Logger.getInstance().error("Turn " + getTime() + " failed: " + r);
                    r.printStackTrace(out);
                }
            }
            // Outside the try so the turn is always ended, even when this turn's work threw.
            execute();
            // Time spent in execute(), reported with the next turn's profile.
            tick_time = System.nanoTime() - nPrepEnd;
        }
    }

    @Override
    public void onScannedRobot(ScannedRobotEvent event) {
        super.onScannedRobot(event);
        if (opponentScanner != null) {
            opponentScanner.onScanned(event);
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        // gun is assigned only in run(), so events can arrive while it is still null.
        if (gun != null) {
            gun.onHitByBullet(event.getBullet());
        }
    }

    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        if (gun != null) {
            gun.onBulletBroken(event.getHitBullet());
            gun.onBulletCleanup(event.getBullet());
        }
    }

    @Override
    public void onBulletHit(BulletHitEvent event) {
        super.onBulletHit(event);
        if (gun != null) {
            gun.onBulletHit(event.getBullet());
        }
    }

    @Override
    public void onBulletMissed(BulletMissedEvent event) {
        super.onBulletMissed(event);
        if (gun != null) {
            gun.onBulletMissed(event.getBullet());
        }
    }

    @Override
    public void onRoundEnded(RoundEndedEvent roundEndedEvent) {
        super.onRoundEnded(roundEndedEvent);
        if (gun != null) {
            gun.reportDamage();
            gun.report();
        }
        profiler.report();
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

    public void onPaint(java.awt.Graphics2D g) {

        hub.paint(g);
        battlefield.paint(g);
        if (gun != null)
            gun.paint(g);
    }

}
