/*
 * Runs our robot's movement each tick and tracks how well it predicts itself. update reads the
 * robot's state, checks it against the state simulated last tick and refreshes the enemy waves. It
 * then either steers at the target when ramming or follows the planner's best plan, sets the
 * robot's command and simulates the next expected state. observe, advanceTime and checkHit feed
 * the gun-gain and shadow trackers from the state and plan that update left behind. The bullet
 * callbacks total damage for GainGate, and the static counters sum over every instance for report.
 */
package fnh.movement;

import fnh.a.aim.SegmentPredictor;
import fnh.diagnostics.Logger;
import fnh.a.firing.FireMode;
import fnh.a.firing.FireTracker;
import app.gun.gain.BulletGainGun;
import app.gun.gain.BulletGainTracker;
import app.gun.gain.GainGate;
import app.gun.gain.RaceTracker;
import app.gun.gain.ShadowGainTracker;
import app.wave.track.RobotShadow;
import app.wave.track.ShadowScorer;
import app.wave.track.ShadowTracker;
import app.wave.track.Wave;
import app.wave.track.WaveTracker;
import app.geometry.GeoUtil;
import fnh.a.robot.RobotBase;
import fnh.stats.EndgameStats;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Random;

import robocode.Bullet;
import robocode.Rules;

public class MovementController {

    private final Logger log = Logger.getInstance();

    private final RobotBase robot;
    private final EnemyTracker hub;
    private final Arena arena;
    /**
     * Handed to each TargetContext, for example to break orbit direction ties.
     */
    private final Random random = new Random();

    private final BulletGainGun bulletGain = new BulletGainGun();
    private final RaceTracker raceTracker = new RaceTracker();
    private final FireTracker fireTracker;
    /**
     * Mirrors fireTracker.isArmed each tick; when false, bullet gain is switched off and idleTicks
     * grows.
     */
    private boolean active = true;
    private static long idleTicks;
    /**
     * Read once from GainGate; it decides whether bullet gain scores plans with factor 1.86 or 0,
     * and which trial GainGate is told about.
     */
    private final boolean gainOn;
    private double bulletDamageDealt;
    private double damageTaken;

    private final Planner planner = new Planner(
            List.of(new OrbitCandidates(), new RandomCandidates(), new WallCandidates()),
            List.of(new DamageScorer(), new ShadowScorer(), bulletGain, raceTracker));

    private final WaveTracker waves;
    private final RobotShadow shadowStats = new RobotShadow();
    private final ShadowGainTracker shadowGain = new ShadowGainTracker();
    private final ShadowTracker shadowTracker = new ShadowTracker();
    private final BulletGainTracker bulletGainTracker = new BulletGainTracker();
    private SegmentPredictor predictor;

    private long turnNanos;

    private long observeNanos;

    private final MoveState current = new MoveState();
    private final MoveState expected = new MoveState();
    private final MoveState pathState = new MoveState();
    private final Command command = new Command();
    private boolean initialized;
    private boolean dead;
    /**
     * Value returned by the last MovementSim.simulate call; it is added to wallDamage on ticks we
     * are reported stuck on a wall.
     */
    private double plannedCost;
    private Plan currentPlan;
    /**
     * Copy of the chosen plan's path, with room for 60 ticks, used by checkMovement to compare
     * later ticks against the prediction.
     */
    private final Trajectory history = new Trajectory(60);

    private boolean rammed;
    private GoToTarget goTo;

    /**
     * Starts far in the past so the first ticks are not excused as ram collisions.
     */
    private long lastRamTick = -1000;

    /**
     * Check and behaviour counters are static, so they accumulate over every instance and round
     * until the JVM ends.
     */
    private static long checks;
    private static long mismatches;
    private static long pathChecks;
    private static long pathMismatches;
    private static long excused;
    private static double maxError;
    private static long wallHits;
    private static double wallDamage;
    private static long reversals;

    private static long turns;
    private static long totalNanos;
    private static long maxNanos;

    public MovementController(final RobotBase robot, final EnemyTracker hub, final FireTracker fireTracker) {
        this.robot = robot;
        this.hub = hub;
        this.fireTracker = fireTracker;
        // The arena is sized from the battlefield and shared with the wave tracker.
        arena = Arena.create(robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
        waves = new WaveTracker(arena);
        gainOn = GainGate.isGateOn();
        bulletGain.setFactor(gainOn ? 1.86 : 0.0);
    }

    public void setPredictor(final SegmentPredictor predictor) {
        this.predictor = predictor;
    }

    public void update() {
        active = fireTracker.isArmed();
        if (!active) {
            idleTicks++;
        }
        // Only updateMovement is timed; turnNanos holds this tick, while the static totals feed
        // the mean and worst figures in report.
        final long t0 = System.nanoTime();
        updateMovement();
        final long elapsed = System.nanoTime() - t0;
        turnNanos = elapsed;
        turns++;
        totalNanos += elapsed;
        maxNanos = Math.max(maxNanos, elapsed);
    }

    public double expectedDamage() {
        final Plan best = planner.getBest();
        // With no plan or path yet there is nothing to score, so the expected damage is 0.
        if (best == null || best.getPath() == null) {
            return 0.0;
        }
        double damage = 0.0;
        for (final Wave wave : (List<Wave>) waves.getWaves()) {
            final RobotShadow shadow = ShadowScorer.computeShadow(wave, best.getPath(), shadowStats);
            // Each wave adds its bullet damage scaled by wave.shadowedFraction for the best path's
            // shadow; a power-3 wave does 16 damage, so a fraction of 0.25 adds 4.
            damage += wave.shadowedFraction(shadow) * Rules.getBulletDamage(wave.getPower());
        }
        return damage;
    }

    public void observe(final double bulletPower) {
        // While ramming there is no plan to judge, so the trackers are skipped and this turn's
        // observe time is zero.
        if (rammed) {
            observeNanos = 0L;
            return;
        }
        final long t0 = System.nanoTime();
        final EnemySnapshot target = hub.findTarget();
        // Pending checks are settled before a new one is scheduled, and existing bullet-gain waves
        // advance before this tick's wave is created from the current best plan and candidates.
        shadowGain.checkPending(current, target, predictor);
        bulletGainTracker.updateWaves(current, hub.getSelf(), predictor);
        bulletGainTracker.createWave(
                current.time, planner.getBest(), planner.getCandidates(), hub.getOwnWaves(),
                hub.getSelf(), target, predictor, arena.getWidth(), arena.getHeight());
        shadowGain.scheduleCheck(
                current.time, planner.getBest(), planner.getCandidates(), hub.getSelf(), target,
                predictor, robot.getGunHeat(), robot.getGunCoolingRate(), bulletPower,
                arena.getWidth(), arena.getHeight());
        // observeNanos is assigned here and advanceTime adds to it, so observe must run first in a
        // turn for getObserveNanos to cover both.
        observeNanos = System.nanoTime() - t0;
    }

    public long checkHit(final Bullet bullet, final double hitProbability) {
        final EnemySnapshot target = hub.findTarget();
        if (bullet == null || target == null) {
            return 0L;
        }
        final Plan best = planner.getBest();
        // When ramming or with no plan, the shot is recorded without our path.
        final Trajectory path = rammed || best == null ? null : best.getPath();
        return shadowTracker.recordShot(
                waves.getWaves(), path, arena, bullet,
                target.getPosition().getX(), target.getPosition().getY(), hitProbability);
    }

    public void advanceTime(final long turnStartNanos) {
        final long t0 = System.nanoTime();
        bulletGainTracker.processUnits(robot.getTime(), turnStartNanos, predictor);
        observeNanos += System.nanoTime() - t0;
    }

    public void onBulletHit(final Bullet bullet) {
        final double damage = Rules.getBulletDamage(bullet.getPower());
        bulletDamageDealt += damage;
        // Each resolved hit or miss counts as one GainGate trial under the current gainOn setting;
        // onBulletCleanup reports to the tracker only.
        GainGate.recordTrial(gainOn, true);
        bulletGainTracker.onBulletDone(bullet, true, true);
    }

    public void onBulletMissed(final Bullet bullet) {
        bulletGainTracker.onBulletDone(bullet, false, true);
        GainGate.recordTrial(gainOn, false);
    }

    public void onBulletCleanup(final Bullet bullet) {
        bulletGainTracker.onBulletDone(bullet, false, false);
    }

    public long getTurnNanos() {
        return turnNanos;
    }

    public long getObserveNanos() {
        return observeNanos;
    }

    public void onHitByBullet(final Bullet bullet) {
        // The hit is added to the wave tracker at the current time as well as to the round's
        // damage taken.
        damageTaken += Rules.getBulletDamage(bullet.getPower());
        waves.addHitUsBullet(bullet, robot.getTime());
    }

    public void onBulletBroken(final Bullet bullet) {
        waves.addOtherBullet(bullet, robot.getTime());
    }

    public double getPendingDamage() {
        // Unlike expectedDamage, every wave in flight counts at full bullet damage, whatever our
        // path.
        double damage = 0.0;
        for (final Wave wave : (List<Wave>) waves.getWaves()) {
            damage += Rules.getBulletDamage(wave.getPower());
        }
        return damage;
    }

    public MoveState getExpectedState() {
        // Returns the live object, which the next update overwrites.
        return expected;
    }

    private void updateMovement() {
        // Read before current is overwritten. A negative product means velocity changed sign, and
        // a tick at zero speed never counts as a reversal.
        final double previousVelocity = current.velocity;
        current.set(robot.getX(), robot.getY(), robot.getHeadingRadians(),
                robot.getVelocity(), robot.getTime());
        final EnemySnapshot us = hub.getSelf();
        if (us != null && us.isRammed()) {
            lastRamTick = current.time;
        }
        if (us != null && us.isWallStuck()) {
            wallHits++;
            wallDamage += plannedCost;
        }
        if (previousVelocity * current.velocity < 0.0) {
            reversals++;
        }
        // A mismatched or excused tick drops currentPlan, so the next plan is treated as new and
        // its path is copied into history.
        if (checkMovement()) {
            currentPlan = null;
        }
        final EnemySnapshot currentTarget = hub.findTarget();
        waves.updateWaves(
                current,
                currentTarget != null,
                currentTarget != null ? currentTarget.getPosition().getX() : 0.0,
                currentTarget != null ? currentTarget.getPosition().getY() : 0.0,
                hub.getEnemyWaves());

        // Without a target these are 0, and TargetContext swaps in the field centre.
        final double targetX = currentTarget != null ? currentTarget.getPosition().getX() : 0.0;
        final double targetY = currentTarget != null ? currentTarget.getPosition().getY() : 0.0;
        final TargetContext targetCtx = new TargetContext(
                current, arena, currentTarget != null, targetX, targetY, waves.getWaves(), random);

        raceTracker.beginTick(currentTarget, robot.getEnergy(), robot.getGunCoolingRate(), active);
        bulletGain.setFactor(gainOn && active ? 1.86 : 0.0);
        bulletGain.prepare(
                current.time, hub.getOwnWaves(), hub.getSelf(), currentTarget,
                predictor, arena.getWidth(), arena.getHeight());
        // The planner gets a switch margin of 0.81 only while bullet gain is live and own waves
        // exist, and 0.05 otherwise.
        planner.setSwitchMargin(hub.getOwnWaves().isEmpty() || !gainOn || !active ? 0.05 : 0.81);

        final Steering steering;
        if (shouldRam(currentTarget)) {
            if (!rammed) {
                EndgameStats.countRam();
            }
            rammed = true;
            // The GoToTarget is rebuilt only when the target has moved, and currentPlan is cleared
            // so planning resumes with a fresh history copy.
            if (goTo == null || goTo.getX() != targetCtx.targetX || goTo.getY() != targetCtx.targetY) {
                goTo = new GoToTarget(targetCtx.targetX, targetCtx.targetY, 8.0);
            }
            currentPlan = null;
            steering = goTo;
        } else {
            rammed = false;
            final Plan best = planner.plan(targetCtx);
            // Plans are compared by identity, so history is copied only when a different plan
            // wins.
            if (best != currentPlan) {
                currentPlan = best;
                history.copyFrom(best.path);
            }
            steering = best.route.moveAt(best.segment);
        }
        MovementSim.apply(steering, current, command);
        command.apply(robot);

        // Simulates the command one tick forward from the current state; the next update compares
        // this against the real state.
        expected.set(current);
        plannedCost = MovementSim.simulate(expected, command, arena);

        initialized = true;
        // A dead robot's next tick is excused from the check.
        dead = robot.getEnergy() <= 0.0;
    }

    private boolean shouldRam(final EnemySnapshot enemy) {
        // Rams only in RAM fire mode, with a target, and while no enemy wave is in the air.
        return enemy != null && fireTracker.getMode() == FireMode.RAM
                && waves.getWaves().isEmpty();
    }

    private boolean checkMovement() {
        // Nothing was predicted before the first update.
        if (!initialized) {
            return false;
        }
        // Ticks within one of a ram, skipped turns (expected time not matching) and death are
        // excused, and still return true, so the plan is dropped as for a mismatch.
        if (current.time - lastRamTick <= 1 || expected.time != current.time || dead) {
            excused++;
            return true;
        }
        boolean mismatched = false;
        checks++;
        if (!expected.sameAs(current)) {
            mismatches++;
            mismatched = true;
            reportMismatch("tick", expected);
        }
        // The path is checked only while a plan is followed, and from index 1, since index 0 is
        // the plan's start state.
        final int index = currentPlan == null ? -1 : history.indexOf(current.time);
        if (index > 0) {
            pathChecks++;
            history.stateAt(index, pathState);
            if (!pathState.sameAs(current)) {
                pathMismatches++;
                mismatched = true;
                reportMismatch("path[" + index + "]", pathState);
            }
        }
        return mismatched;
    }

    private void reportMismatch(final String kind, final MoveState predicted) {
        // Only position error is measured, so a heading or velocity mismatch alone records 0.
        final double error = predicted.distanceTo(current.x, current.y);
        maxError = Math.max(maxError, error);
        // Both counters already include this mismatch, so at most 20 are logged over the whole
        // run.
        if (mismatches + pathMismatches <= 20) {
            log.warning("Movement " + kind + " mismatch, error " + error
                    + "\n  expected " + predicted
                    + "\n  actual   " + current
                    + "\n  " + currentPlan);
        }
    }

    public void reportDamage() {
        GainGate.recordRound(bulletDamageDealt, damageTaken);
    }

    public void report() {
        waves.logCalibration();
        shadowGain.logSummary();
        ShadowTracker.printSummary();
        bulletGainTracker.printReport();
        raceTracker.report();
        log.debug(String.format(
                "Movement check: %d/%d ticks exact, path %d/%d exact, %d excused (collisions, skipped turns, disabled), max error %.3g",
                checks - mismatches, checks,
                pathChecks - pathMismatches, pathChecks,
                excused,
                maxError));
        // At least 1, so the per-tick candidate average cannot divide by zero.
        final double ticks = Math.max(1L, Planner.planTicks);
        // Mean and worst driver times are in microseconds; the per-simulated-tick figure divides
        // the same total by Planner.pathSegments.
        log.debug(String.format(
                "Movement behaviour: %d wall hits (%.1f damage), %d reversals, %d winner switches (%d beaten while committed), %.1f candidates/tick; driver %.1f µs/turn mean, %.1f µs worst, %.3f µs per simulated tick",
                wallHits, wallDamage, reversals, Planner.switches, Planner.switchesFromBest,
                Planner.candidatesScored / ticks,
                turns == 0 ? 0.0 : totalNanos / 1000.0 / turns,
                maxNanos / 1000.0,
                Planner.pathSegments == 0 ? 0.0 : totalNanos / 1000.0 / Planner.pathSegments));
        log.debug("Planner budget: " + Planner.statsSummary() + "; ticks unable to fire " + idleTicks);
    }

    public void paint(final Graphics2D graphics) {
        waves.paintWaves(graphics, robot.getTime());
        planner.draw(graphics, robot.getTime());
        graphics.setColor(Color.WHITE);
        // A square the size of a robot, centred on the predicted position.
        graphics.drawRect((int) expected.x - GeoUtil.HALF_ROBOT_SIZE, (int) expected.y - GeoUtil.HALF_ROBOT_SIZE,
                GeoUtil.ROBOT_SIZE, GeoUtil.ROBOT_SIZE);
    }
}
