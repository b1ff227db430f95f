package app.wave.track;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import fnh.diagnostics.Logger;
import fnh.movement.Arena;
import fnh.movement.MoveState;
import fnh.stats.FlightTimeBins;
import robocode.Bullet;
import robocode.util.Utils;

/**
 * Tracks enemy waves from detection until they are retired, scores the aim model's prediction
 * for each wave against the bullet that arrived, and logs calibration statistics.
 */
public final class WaveTracker {

  /* Cumulative across rounds. */
  private static final Predictor aimModel = MixturePredictor.createDefault();
  /**
   * These counters are static, so they keep accumulating across rounds and across every
   * WaveTracker instance.
   */
  private static long waveCount;          /* waves retired */
  private static double predictedHits;
  private static long actualHits;         /* retired waves whose bullet hit us */
  private static long bulletBulletCount;  /* waves removed by a bullet that did not hit us */
  private static long noWaveCount;        /* bullets that matched no wave */
  private static double logLikelihoodSum; /* bullet log-likelihood relative to a uniform model */
  private static long logLikelihoodCount;

  private final Logger logger = Logger.getInstance();
  /**
   * Waves are appended as they are detected, so index 0 always holds the oldest wave still
   * tracked.
   */
  private final List waves = new ArrayList();
  private final List pendingBullets = new ArrayList();
  private final List wavesView = Collections.unmodifiableList(waves);
  /* Waves already registered, by identity, so that each is added only once. */
  private final Map seenWaves = new IdentityHashMap();
  /* Our recent states, indexed by time modulo the array length. */
  private final MoveState[] stateHistory = new MoveState[16];
  private final Arena arena;
  private int travelDirection = 1;
  private int lastDirection = 1;
  private long lastDirectionChangeTime;

  public WaveTracker(Arena arena) {
    this.arena = arena;
    for (int i = 0; i < stateHistory.length; i++) {
      // A time of -1 marks an unwritten slot, so stateAt falls back for every tick from 0 upward.
      stateHistory[i] = new MoveState(0, 0, 0, 0, -1);
    }
  }

  public WaveTracker() {
    // Uses a default 800 by 600 arena.
    this(new Arena(800, 600));
  }

  /* Unmodifiable view of the waves being tracked. */
  public List getWaves() {
    return wavesView;
  }
  /*
   * Records our state, registers new waves with their features and prediction, matches the
   * bullets seen since the last update, and retires finished waves.
   */
  public void updateWaves(
      MoveState selfState, boolean hasTarget, double targetX, double targetY, List allWaves) {
    // The slot is time modulo 16, so tick 35 goes to slot 3. Only the last 16 ticks are kept, and
    // % assumes the time is not negative.
    stateHistory[(int) (selfState.time % stateHistory.length)].set(selfState);
    // The sign of our velocity across the line from the target to us is tracked only while
    // hasTarget is set and we are moving. A flip restarts the count of ticks used for the
    // features.
    if (hasTarget && selfState.velocity != 0) {
      int motionDirection =
          (selfState.velocity * Math.sin(
                  selfState.heading - Math.atan2(selfState.x - targetX, selfState.y - targetY))
              >= 0) ? 1 : -1;
      if (motionDirection != lastDirection) {
        lastDirection = motionDirection;
        lastDirectionChangeTime = selfState.time;
      }
    }
    for (Iterator it = allWaves.iterator(); it.hasNext(); ) {
      fnh.targeting.Wave detected = (fnh.targeting.Wave) it.next();
      // put returns the previous value, so a non-null result means this wave was already
      // registered.
      if (seenWaves.put(detected, Boolean.TRUE) != null) continue;
      // If the fire tick is older than the history, we use the current state. If the tick before
      // it is missing, we use shootState, and the identity check below then gives a turn rate of
      // 0.
      MoveState shootState = stateAt(detected.getFireTime(), selfState);
      MoveState priorState = stateAt(detected.getFireTime() - 1, shootState);
      Wave wave = new Wave(detected, shootState, travelDirection);
      wave.turnRate = shootState == priorState ? 0
                                                 : Utils.normalRelativeAngle(shootState.heading - priorState.heading);
      /* Ticks since our direction last changed, never negative. */
      wave.features =
          WaveFeatures.extractFeatures(wave, shootState, priorState,
              Math.max(0, detected.getFireTime() - lastDirectionChangeTime), arena);
      // The prediction is taken at registration, before any bullet from this wave can update the
      // model.
      wave.distribution = aimModel.predict(wave);
      waves.add(wave);
    }
    // Bullets are matched after registration, so a bullet can match a wave first seen in this same
    // update.
    matchBullets();
    /* Drop entries for waves no longer present once the map grows large. */
    if (seenWaves.size() > 64) {
      seenWaves.keySet().retainAll(buildSeenMap(allWaves).keySet());
    }

    /* Retire waves whose bullet hit us and waves that are no longer active. */
    for (int i = waves.size() - 1; i >= 0; i--) {
      Wave wave = (Wave) waves.get(i);
      boolean stillActive =
          selfState.time > wave.getFireTime()
              && wave.shadow.intersect(wave, selfState.x, selfState.y, selfState.time);
      // Waves marked pending by matchBullets earlier in this same call are retired here.
      if (wave.pending || !stillActive) {
        finishWave(wave);
        waves.remove(i);
      }
    }

    /* Our motion relative to the first wave sets the direction given to new waves. */
    if (selfState.velocity != 0 && !waves.isEmpty()) {
      Wave nearest = (Wave) waves.get(0);
      double crossing =
          selfState.velocity
              * Math.sin(selfState.heading - Math.atan2(selfState.x - nearest.getX(), selfState.y - nearest.getY()));
      // A crossing of exactly 0 leaves the previous direction in place.
      if (crossing != 0) {
        travelDirection = crossing > 0 ? 1 : -1;
      }
    }
  }

  private static Map buildSeenMap(List allWaves) {
    Map map = new IdentityHashMap();
    for (Iterator it = allWaves.iterator(); it.hasNext(); ) {
      map.put((fnh.targeting.Wave) it.next(), Boolean.TRUE);
    }
    return map;
  }

  private MoveState stateAt(long time, MoveState fallback) {
    // floorMod maps negative times into range, so tick -1 goes to slot 15.
    MoveState cached = stateHistory[Math.floorMod(time, stateHistory.length)];
    // A slot already overwritten by a later tick fails this check and gives the fallback.
    return cached.time == time ? cached : fallback;
  }

  private void finishWave(Wave wave) {
    waveCount++;
    FlightTimeBins.calibratedStats.recordShot(Math.hypot(wave.targetX - wave.getX(), wave.targetY - wave.getY()),
        wave.getPower(), wave.pending);
    // The predicted fraction is summed for comparison with actualHits in the calibration log.
    predictedHits += wave.shadowedFraction(wave.shadow);
    if (wave.pending) {
      actualHits++;
    }

    // Calibration is logged after every 25 retired waves.
    if (waveCount % 25 == 0) {
      logCalibration();
    }
  }

  public void logCalibration() {
    logger.debug(
        String.format(
            "Wave calibration: %d waves, predicted %.1f hits, actual %d (aim model: %d bullets seen, %d bullet-bullet, %d without a wave; bullet log-likelihood vs uniform %+.3f) %s",
            waveCount,
            predictedHits,
            actualHits,
            aimModel.getCount(),
            bulletBulletCount,
            noWaveCount,
            logLikelihoodCount == 0 ? 0 : logLikelihoodSum / logLikelihoodCount,
            aimModel));
  }

  /*
   * Bullets are queued here and matched to waves on the next update.
   */
  public void addHitUsBullet(Bullet bullet, long time) {
    pendingBullets.add(new SeenBullet(bullet, time, true));
  }

  public void addOtherBullet(Bullet bullet, long time) {
    pendingBullets.add(new SeenBullet(bullet, time, false));
  }

  /* Scores each queued bullet against its wave and trains the aim model; a bullet that hit us
     marks its wave for retirement, any other removes the wave at once. */
  private void matchBullets() {
    for (Iterator it = pendingBullets.iterator(); it.hasNext(); ) {
      SeenBullet bullet = (SeenBullet) it.next();
      Wave wave = findWave(bullet.bullet, bullet.time);
      if (wave == null) {
        logUnmatchedBullet(bullet.bullet, bullet.time);
        continue;
      }
      // The guess factor is clamped to [-1, 1] before binning, so a bullet beyond the escape angle
      // lands in an edge bin.
      double guessFactor = Math.max(-1, Math.min(1, wave.angleToGuessFactor(bullet.bullet.getHeadingRadians())));
      // With 51 bins a uniform model gives each bin 1/51, so log(51 p) is 0 for uniform and
      // positive when the model beats it. The 1e-6 floor keeps the log finite, with a minimum of
      // about -9.88.
      logLikelihoodSum +=
          Math.log(
              BinDistribution.BINS
                  * Math.max(1e-6, wave.distribution.probabilityAt(BinDistribution.binIndex(guessFactor))));
      logLikelihoodCount++;
      aimModel.update(wave, bullet.bullet.getHeadingRadians());
      if (bullet.hitUs) {
        wave.pending = true;
      } else {
        bulletBulletCount++;
        waves.remove(wave);
      }
    }
    // Bullets that matched no wave are dropped, not retried on the next update.
    pendingBullets.clear();
  }

  /* Logs the first few bullets that match no wave, with the waves then in flight. */
  private void logUnmatchedBullet(Bullet bullet, long time) {
    noWaveCount++;
    // Only the first five unmatched bullets are logged, but the count keeps growing.
    if (noWaveCount <= 5) {
      StringBuilder powers = new StringBuilder();
      for (Iterator it = waves.iterator(); it.hasNext(); ) {
        Wave wave = (Wave) it.next();
        double dx = bullet.getX() - wave.getX();
        double dy = bullet.getY() - wave.getY();
        powers.append(
            String.format(
                " [power %.2f fired %d radius %.1f bullet at %.1f]",
                wave.getPower(),
                wave.getFireTime(),
                wave.distanceTravelled(time),
                Math.sqrt(dx * dx + dy * dy)));
      }
      logger.debug(
          String.format(
              "No wave for bullet power %.2f at (%.1f, %.1f), t=%d; waves:%s",
              bullet.getPower(), bullet.getX(), bullet.getY(), time, powers));
    }
  }

  /* The power-matching wave whose radius is nearest the bullet's distance from its origin,
     accepted if that error is below the wave's speed plus 20. */
  Wave findWave(Bullet bullet, long time) {
    Wave nearestWave = null;
    double minErr = Double.POSITIVE_INFINITY;
    for (Iterator it = waves.iterator(); it.hasNext(); ) {
      Wave wave = (Wave) it.next();
      // Powers must agree within 0.001.
      if (Math.abs(wave.getPower() - bullet.getPower()) > 0.001) continue;
      double dx = bullet.getX() - wave.getX();
      double dy = bullet.getY() - wave.getY();
      double err = Math.abs(Math.sqrt(dx * dx + dy * dy) - wave.distanceTravelled(time));
      if (err < minErr) {
        minErr = err;
        nearestWave = wave;
      }
    }
    // A wave with speed 14 accepts a radius error below 34.
    return nearestWave != null && minErr < nearestWave.getSpeed() + 20 ? nearestWave : null;
  }

  /* Draws each wave's predicted distribution along its current radius, colored by probability
     relative to the wave's peak. */
  public void paintWaves(Graphics2D g, long time) {
    for (Iterator it = waves.iterator(); it.hasNext(); ) {
      Wave wave = (Wave) it.next();
      double r = wave.distanceTravelled(time);
      // A wave that has not yet expanded is not drawn.
      if (r <= 0) continue;
      double peak = 0;
      for (int bin = 0; bin < BinDistribution.BINS; bin++) {
        peak = Math.max(peak, wave.distribution.probabilityAt(bin));
      }
      for (int bin = 0; bin < BinDistribution.BINS; bin++) {
        // The peak bin is drawn opaque red. A zero-probability bin is drawn yellow at 0.2 alpha.
        double heat = wave.distribution.probabilityAt(bin) / peak;
        // The angle follows the Robocode convention, with x from sin and y from cos.
        double angle =
            wave.absBearing + wave.direction * BinDistribution.binCenter(bin) * wave.maxEscapeAngle;
        g.setColor(new Color(1f, (float) (1 - heat), 0f, (float) (0.2 + 0.8 * heat)));
        // Each bin is a 4-pixel dot centred on its point.
        g.fillOval((int) (wave.getX() + r * Math.sin(angle)) - 2, (int) (wave.getY() + r * Math.cos(angle)) - 2, 4, 4);
      }
    }
  }
}
