package app.gun.gain;

import fnh.a.aim.AimPlanner;
import fnh.a.aim.SegmentPredictor;
import fnh.a.h.a.heatmap.DensityGrid;
import fnh.diagnostics.Logger;
import app.geometry.GeoUtil;
import app.geometry.Point;
import fnh.movement.MoveState;
import fnh.movement.Plan;
import fnh.movement.Trajectory;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemySnapshotBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import robocode.Rules;

/**
 * Measures the bullet-conditioned gain without acting on it: compares the prediction conditioned
 * on the planned path with the current one, scores both against the surveyed position, and logs
 * the results.
 */
public final class ShadowGainTracker {

  private final Logger log = Logger.getInstance();

  private final AimPlanner planner = new AimPlanner();
  private final Random random = new Random(1);
  /* Sampled fires awaiting the survey at which they are scored. */
  private final List samples = new ArrayList();
  /* Aim evaluations, one handled per call to checkPending. */
  private final ArrayDeque pendingChecks = new ArrayDeque();
  /**
   * Slots 0 to 72 are indexed by lookup time, which is capped at 72 below.
   */
  private final DensityGrid[] gridCache = new DensityGrid[73];
  /**
   * These counters are static, so they accumulate across instances and rounds.
   */
  private static long sampleCount;
  private static long changedLeafCount;
  private static long nowSamples;
  private static double nowDeltaSum;
  private static long otherSamples;
  private static double otherDeltaSum;
  private static long logCount;
  private static long droppedCount;
  private static double logLikelihoodSum;
  private static long betterCount;
  private static long worseCount;
  private static long timedAims;
  private static long aimNanos;
  private static long worstAimNanos;

  public void checkPending(MoveState selfState, EnemySnapshot survey, SegmentPredictor predictor) {
    for (Iterator it = samples.iterator(); it.hasNext(); ) {
      PendingCheck check = (PendingCheck) it.next();
      // check.stateTime holds the planned state's tick. When we reach it, the sample survives
      // only if we are actually in that state.
      if (selfState.time == check.stateTime) {
        if (!selfState.sameAs(check.state)) { /* the planned path was not followed */
          droppedCount++;
          it.remove();
          continue;
        }
        check.followed = true;
      }
      // The sample waits for a survey at check.surveyTime and is dropped two ticks after it if
      // none arrives. A matching survey for a path that was not followed removes the sample
      // unscored.
      if (survey == null || survey.getTime() != check.surveyTime) {
        if (selfState.time > check.surveyTime + 2) {
          it.remove();
        }
        continue;
      }
      if (check.followed) {
        scoreSample(check, survey);
      }
      it.remove();
    }
    // Only one aim evaluation runs per call, which bounds the work done in a single tick.
    AimCheck aimCheck = (AimCheck) pendingChecks.poll();
    if (aimCheck == null || predictor == null || !predictor.isBound()) {
      return;
    }
    evaluateCheck(aimCheck, predictor);
  }

  /* Samples every seventh tick: predicts the distribution now and conditioned on the plan's
     path, and keeps both for scoring against a later survey. */
  public void scheduleCheck(
      long firingTime,
      Plan plan,
      List candidatePlans,
      EnemySnapshot us,
      EnemySnapshot enemy,
      SegmentPredictor predictor,
      double gunHeat,
      double coolingRate,
      double bulletPower,
      double width,
      double height) {
    if (firingTime % 7 != 0) {
      return;
    }
    if (enemy == null || us == null || predictor == null || !predictor.isBound()) {
      return;
    }
    if (enemy.getEnergy() <= 0 || bulletPower < 0.1 || plan == null) {
      return;
    }
    // Subtracting 1e-9 keeps a ratio just above an integer from rounding up, so 3.0000000000004
    // gives 3, not 4.
    int tick = (int) Math.ceil(gunHeat / coolingRate - 1e-9);
    Trajectory path = plan.getPath();
    // Tick + 1 must also lie on the path, since it is read below for the flight distance.
    if (tick < 1 || tick + 1 >= path.getCount()) {
      return;
    }

    long sinceSurvey = Math.max(0, firingTime - enemy.getTime());
    double[] nowQuery = predictor.predict(us, enemy, bulletPower);
    double[] conditionedQuery = predictor.predict(pathAt(us.getName(), path, tick), enemy, bulletPower);
    sampleCount++;

    // This adds ticks since the survey, the fire tick, one more tick, and the flight ticks, capped
    // at 72. For example, 0 + 3 + 1 + round(220 / 14) gives 20 for power 2 at distance 220.
    int landTime =
        (int)
            Math.min(
                72L,
                sinceSurvey
                    + tick
                    + 1L
                    + (int)
                        Math.round(
                            new Point(path.getX(tick + 1), path.getY(tick + 1)).distanceTo(enemy.getPosition())
                                / Rules.getBulletSpeed(bulletPower)));
    DensityGrid conditioned = predictor.lookupBackward(conditionedQuery, landTime);
    DensityGrid nowGrid = predictor.lookupBackward(nowQuery, landTime);
    // The grids are compared by reference, so the same grid object means conditioning did not
    // change the leaf.
    if (conditioned != nowGrid) {
      changedLeafCount++;
    }

    MoveState fireState = path.stateAt(tick, new MoveState());
    samples.add(
        new PendingCheck(
            conditioned,
            nowGrid,
            enemy.getPosition(),
            -GeoUtil.bearingToRadians(enemy.getFacing()) + Math.PI / 2,
            enemy.getTime() + landTime,
            fireState.time,
            fireState));

    // One tally, filled by the aims from the plan's fire position with the conditioned profile,
    // the current profile, and the profile of another candidate's path; the conditioned one first.
    Tally tally = new Tally();
    queueCheck(tally, Timing.CONDITIONED, path, tick, conditionedQuery, enemy, bulletPower, width, height, sinceSurvey);
    queueCheck(tally, Timing.NOW, path, tick, nowQuery, enemy, bulletPower, width, height, sinceSurvey);
    List others = new ArrayList();
    for (Object candidate : candidatePlans) {
      Trajectory otherPath = ((Plan) candidate).getPath();
      if (candidate != plan && otherPath != null && tick + 1 < otherPath.getCount()) {
        others.add(otherPath);
      }
    }
    if (!others.isEmpty()) {
      Trajectory other = (Trajectory) others.get(random.nextInt(others.size()));
      queueCheck(tally, Timing.OTHER, other, tick, predictor.predict(pathAt(us.getName(), other, tick), enemy, bulletPower),
          enemy, bulletPower, width, height, sinceSurvey);
    }
  }

  /* Queues an aim from the path's position when the bullet leaves, one tick after the fire tick. */
  private void queueCheck(Tally tally, Timing timing, Trajectory path, int tick, double[] profile,
      EnemySnapshot enemy, double power, double width, double height, long sinceSurvey) {
    AimCheck check = new AimCheck();
    check.tally = tally;
    check.timing = timing;
    check.origin = new Point(path.getX(tick + 1), path.getY(tick + 1));
    check.target = enemy.getPosition();
    check.facing = enemy.getFacing();
    check.power = power;
    check.width = width;
    check.height = height;
    check.profile = profile;
    check.startTime = sinceSurvey;
    check.offset = tick + 1;
    pendingChecks.add(check);
  }

  private void evaluateCheck(AimCheck check, SegmentPredictor predictor) {
    long t0 = System.nanoTime();
    // The cache is cleared for each evaluation because each check brings its own profile.
    Arrays.fill(gridCache, null);
    double hitProbability =
        planner
            .computeFiringSolution(
                check.origin,
                check.target,
                check.facing,
                check.power,
                tick -> {
                  long targetTime = check.startTime + check.offset + tick;
                  int time = (int) Math.min(72L, targetTime);
                  if (gridCache[time] == null) {
                    gridCache[time] = predictor.lookupBackward(check.profile, time);
                  }
                  return gridCache[time];
                },
                check.width,
                check.height)
            .getBestDamage();
    long elapsed = System.nanoTime() - t0;
    timedAims++;
    aimNanos += elapsed;
    worstAimNanos = Math.max(worstAimNanos, elapsed);
    Tally tally = check.tally;
    switch (check.timing) {
      case CONDITIONED:
        tally.conditioned = hitProbability;
        break;
      case NOW:
        tally.now = hitProbability;
        break;
      case OTHER:
        tally.other = hitProbability;
        tally.hasOther = true;
        break;
    }
    // The deltas use tally.conditioned as it stands at this moment.
    if (check.timing == Timing.NOW) {
      nowSamples++;
      nowDeltaSum += Math.abs(tally.conditioned - tally.now);
    }
    if (check.timing == Timing.OTHER) {
      otherSamples++;
      otherDeltaSum += Math.abs(tally.conditioned - tally.other);
    }
  }

  /* Snapshot at tick t of the path, with the snapshot at t - 1 as its previous one. */
  static EnemySnapshot pathAt(String name, Trajectory path, int t) {
    EnemySnapshot before = buildState(name, path, t - 1).build();
    return buildState(name, path, t).setPrevious(before).build();
  }

  private static EnemySnapshotBuilder buildState(String name, Trajectory path, int t) {
    // The path heading is in radians and the snapshot takes degrees. Path index t maps to absolute
    // time startTime + t.
    return new EnemySnapshotBuilder()
        .setName(name)
        .setPosition(new Point(path.getX(t), path.getY(t)))
        .setHeading(Math.toDegrees(path.getHeading(t)))
        .setVelocity(path.getVelocity(t))
        .setTime(path.getStartTime() + t);
  }

  private void scoreSample(PendingCheck check, EnemySnapshot survey) {
    Point enemyFrame = survey.getPosition().subtract(check.origin).rotate(check.heading);
    double a = probability(check.conditionedGrid, enemyFrame);
    double b = probability(check.nowGrid, enemyFrame);
    // Both densities are floored at 0.0001, so the log stays finite. A positive delta means the
    // conditioned grid gave the surveyed position more density.
    double delta = Math.log(a / b);
    logCount++;
    logLikelihoodSum += delta;
    // Deltas within 1e-12 of zero count as neither better nor worse.
    if (delta > 1e-12) {
      betterCount++;
    } else if (delta < -1e-12) {
      worseCount++;
    }
  }

  private static double probability(DensityGrid grid, Point point) {
    if (grid == null || grid.getPointCount() == 0 || !grid.contains(point.getX(), point.getY())) {
      return 0.0001;
    }
    return Math.max(0.0001, grid.density(point.getX(), point.getY()));
  }

  public void logSummary() {
    // Nothing is logged until at least one fire has been sampled.
    if (sampleCount == 0) {
      return;
    }
    log.debug(
        String.format(
            "BulletGain shadow: %d samples; conditioning changed the leaf in %.1f%%, |P(hit) conditioned - now| %.4f (%d); P(hit) winner vs another candidate %.4f (%d); enemy position log-likelihood conditioned vs now %+.4f per sample over %d (better %d, worse %d; %d dropped: path not followed); aims %.0f µs mean, %.0f worst",
            sampleCount,
            100.0 * changedLeafCount / sampleCount,
            nowSamples == 0 ? 0 : nowDeltaSum / nowSamples,
            nowSamples,
            otherSamples == 0 ? 0 : otherDeltaSum / otherSamples,
            otherSamples,
            logCount == 0 ? 0 : logLikelihoodSum / logCount,
            logCount,
            betterCount,
            worseCount,
            droppedCount,
            timedAims == 0 ? 0 : aimNanos / 1e3 / timedAims,
            worstAimNanos / 1e3));
  }
}
