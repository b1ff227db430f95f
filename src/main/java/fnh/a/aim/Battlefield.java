package fnh.a.aim;

import app.geometry.CircularBuffer;
import app.geometry.GeoUtil;
import app.geometry.Point;
import fnh.a.h.a.features.Feature;
import fnh.a.h.a.features.DeltaTimeFeature;
import fnh.a.h.a.features.EnemyAccelerationFeature;
import fnh.a.h.a.features.EnemyAdvanceFeature;
import fnh.a.h.a.features.EnemyDistanceFeature;
import fnh.a.h.a.features.EnemyLastDirectionFeature;
import fnh.a.h.a.features.EnemyOrbitalWallCrashAngleFeature;
import fnh.a.h.a.features.EnemyOrbitalWallDistanceFeature;
import fnh.a.h.a.features.EnemyReverseOrbitalWallCrashAngleFeature;
import fnh.a.h.a.features.EnemyReverseOrbitalWallDistanceFeature;
import fnh.a.h.a.features.EnemyReverseWallCrashAngleFeature;
import fnh.a.h.a.features.EnemyReverseWallDistanceFeature;
import fnh.a.h.a.features.EnemySpeedFeature;
import fnh.a.h.a.features.EnemyTimeSinceLastDecelerationFeature;
import fnh.a.h.a.features.EnemyTurnFeature;
import fnh.a.h.a.features.EnemyWallCrashAngleFeature;
import fnh.a.h.a.features.EnemyWallDistanceFeature;
import fnh.a.h.a.features.RobotAccelerationFeature;
import fnh.a.h.a.features.RobotAdvanceFeature;
import fnh.a.h.a.features.RobotLastFirePowerFeature;
import fnh.a.h.a.features.RobotReverseWallDistanceFeature;
import fnh.a.h.a.features.RobotSpeedFeature;
import fnh.a.h.a.features.RobotTimeSinceFireFeature;
import fnh.a.h.a.features.RobotTurnFeature;
import fnh.a.h.a.features.RobotWallDistanceFeature;
import fnh.a.h.a.heatmap.DensityGrid;
import fnh.a.h.a.split.SampleBuilder;
import fnh.a.h.a.split.SplitTree;
import fnh.a.robot.RobotBase;
import fnh.stats.GunReliability;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

import java.awt.Graphics2D;
import java.util.Iterator;

import robocode.Bullet;
import robocode.Rules;

/**
 * The learning gun. A split tree learns where the opponent goes, as displacements in the frame of
 * its facing, 1 to 72 ticks after each scan; each turn the gun is turned to the bearing whose
 * bullet crosses the most of that learned density. One instance lives for the whole battle and
 * attach() joins it to each round's robot and tracker.
 */
public class Battlefield {
    /** The feature layout; the three indices below point into it. */
    static final Feature[] FEATURES = {
            new DeltaTimeFeature(), new RobotTimeSinceFireFeature(), new RobotLastFirePowerFeature(),
            new EnemyAccelerationFeature(), new EnemyAdvanceFeature(), new EnemyDistanceFeature(),
            new EnemyLastDirectionFeature(), new EnemyOrbitalWallCrashAngleFeature(),
            new EnemyOrbitalWallDistanceFeature(), new EnemyReverseOrbitalWallCrashAngleFeature(),
            new EnemyReverseOrbitalWallDistanceFeature(), new EnemyReverseWallCrashAngleFeature(),
            new EnemyReverseWallDistanceFeature(), new EnemySpeedFeature(),
            new EnemyTimeSinceLastDecelerationFeature(), new EnemyTurnFeature(), new EnemyWallCrashAngleFeature(),
            new EnemyWallDistanceFeature(), new RobotAccelerationFeature(), new RobotAdvanceFeature(),
            new RobotReverseWallDistanceFeature(), new RobotSpeedFeature(), new RobotTurnFeature(),
            new RobotWallDistanceFeature()};
    /** DeltaTimeFeature: lookups write the tick here. */
    static final int TICK_INDEX = 0;
    /** RobotTimeSinceFireFeature: 0 on a firing tick. */
    static final int ZEROED_INDEX = 1;
    /** RobotLastFirePowerFeature: the bullet power. */
    static final int VALUE_INDEX = 2;
    /** Deepest tick a sample is learned for. */
    static final int MAX_TICKS = 72;
    /** Ticks before the gun is cool from which the full firing solution is aimed. */
    static final int READY_TICKS = 2;

    private final SplitTree tree = new SplitTree("gun", FEATURES);
    private final SegmentPredictor predictor = new SegmentPredictor(FEATURES, TICK_INDEX, ZEROED_INDEX, VALUE_INDEX);
    private final AimPlanner planner = new AimPlanner();
    /** Only its bounds are used, to keep samples that fit the tree's grids. */
    private final DensityGrid bounds = new DensityGrid(10, 121);

    private RobotBase robot;
    private EnemyTracker hub;
    /** The last scans, one {@link Scan} each. */
    private CircularBuffer history;
    private long lastScan;
    private AimSolution aim;
    private AimSolution firedAim;
    private DensityGrid shownGrid;
    private EnemySnapshot shownTarget;
    private long learnNanos;
    private long aimNanos;

    public void attach(final RobotBase robot, final EnemyTracker hub) {
        this.robot = robot;
        this.hub = hub;
        predictor.bind(tree, hub);
        history = new CircularBuffer(MAX_TICKS);
        lastScan = -1;
        aim = firedAim = null;
        shownGrid = null;
        shownTarget = null;
    }

    public SegmentPredictor getPredictor() {
        return predictor;
    }

    public void update(final double power, final Point gunPosition) {
        final long t0 = System.nanoTime();
        final EnemySnapshot target = hub.findTarget();
        final EnemySnapshot us = hub.getSelf();
        if (target != null && target.getTime() != lastScan) {
            lastScan = target.getTime();
            learn(us, target);
        }
        final long t1 = System.nanoTime();
        learnNanos = t1 - t0;
        if (target != null) {
            final double[] query = predictor.predict(us, target, power);
            // The lookup refines the tree within this turn's budget. While the gun needs more
            // than READY_TICKS to cool, it only follows the target; the full solution, which the
            // gun can reach from there at 20 degrees a tick, is worked out on the last ticks.
            final boolean ready = robot.getGunHeat() <= READY_TICKS * robot.getGunCoolingRate();
            aim = predictor.lookupForward(query, 1).getPointCount() == 0 || !ready
                    ? planner.aimAt(gunPosition, target.getPosition())
                    : planner.computeFiringSolution(gunPosition, target.getPosition(), target.getFacing(), power,
                            n -> predictor.lookupForward(query, n), hub.getFieldWidth(), hub.getFieldHeight());
            robot.setTurnGunRight(GeoUtil.normalizeAngle(aim.getBestAngle() - robot.getGunHeading()));
            // The grid near the bullet's flight time, drawn by paint().
            final int flight = (int) Math.ceil(gunPosition.distanceTo(target.getPosition()) / Rules.getBulletSpeed(power));
            shownGrid = predictor.lookupBackward(query, Math.max(1, Math.min(MAX_TICKS, flight)));
            shownTarget = target;
        }
        aimNanos = System.nanoTime() - t1;
    }

    /** Adds a sample for every kept scan 1 to 72 ticks before this one, then keeps this scan. */
    private void learn(final EnemySnapshot us, final EnemySnapshot enemy) {
        for (Iterator it = history.iterator(); it.hasNext(); ) {
            final Scan then = (Scan) it.next();
            final long ticks = enemy.getTime() - then.enemy.getTime();
            if (ticks < 1 || ticks > MAX_TICKS) continue;
            final Point delta = toFrame(enemy.getPosition().subtract(then.enemy.getPosition()), then.enemy.getFacing());
            if (bounds.contains(delta.getX(), delta.getY())) {
                tree.add(then.sample(hub, enemy).setDeltaX(delta.getX()).setDeltaY(delta.getY()).build());
            }
        }
        history.add(new Scan(hub, us, enemy));
        tree.resetWorkBudget();
    }

    /** A kept scan: our snapshot and the enemy's, with the layout's features evaluated once. */
    static final class Scan {
        final EnemySnapshot us;
        final EnemySnapshot enemy;
        private final double[] coords = new double[FEATURES.length];

        Scan(final EnemyTracker hub, final EnemySnapshot us, final EnemySnapshot enemy) {
            this.us = us;
            this.enemy = enemy;
            for (int i = 0; i < FEATURES.length; i++) {
                coords[i] = FEATURES[i].evaluate(hub, us, enemy, enemy);
            }
        }

        /** The coordinates of a sample taken at a later scan; only the tick feature reads it. */
        SampleBuilder sample(final EnemyTracker hub, final EnemySnapshot enemyNow) {
            final SampleBuilder builder = new SampleBuilder(FEATURES.length);
            for (int i = 0; i < FEATURES.length; i++) {
                builder.setCoord(i, i == TICK_INDEX ? FEATURES[i].evaluate(hub, us, enemy, enemyNow) : coords[i]);
            }
            return builder;
        }
    }

    /** A displacement turned into the frame whose +y is the given facing. */
    static Point toFrame(final Point displacement, final double facing) {
        return displacement.rotate(-GeoUtil.bearingToRadians(facing) + Math.PI / 2);
    }

    public void addBullet(final Bullet bullet) {
        firedAim = aim;
        final EnemySnapshot target = hub.findTarget();
        if (bullet != null && target != null) {
            GunReliability.addShot(bullet, getHitProbability(), bullet.getPower(),
                    new Point(bullet.getX(), bullet.getY()).distanceTo(target.getPosition()));
        }
    }

    /** The hit probability of the aim the last bullet was fired on. */
    public double getHitProbability() {
        return firedAim == null ? 0 : firedAim.getBestDamage();
    }

    public long getLearnNanos() {
        return learnNanos;
    }

    public long getAimNanos() {
        return aimNanos;
    }

    public void paint(final Graphics2D g) {
        if (shownGrid == null || shownTarget == null) return;
        final Point p = shownTarget.getPosition();
        shownGrid.render(g, (int) p.getX(), (int) p.getY(), GeoUtil.bearingToRadians(shownTarget.getFacing()));
    }
}
