package app.gun.gain;

import fnh.a.aim.DamageIntegrator;
import fnh.a.aim.SegmentPredictor;
import fnh.a.h.a.heatmap.DensityGrid;
import app.geometry.GeoUtil;
import app.geometry.Point;
import fnh.movement.Plan;
import fnh.movement.Scorer;
import fnh.movement.TargetContext;
import fnh.movement.Trajectory;
import fnh.targeting.BulletWave;
import fnh.targeting.EnemySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import robocode.Rules;

/**
 * Scores a plan by the expected damage of our bullets in the air against the position predicted
 * from that plan, each bullet weighted by how soon it can arrive.
 */
public final class BulletGainGun implements Scorer {

  private final List candidates = new ArrayList();
  /* Weights of the candidates, kept in ascending order alongside them. */
  private final List candidateWeights = new ArrayList();
  /**
   * Slots 0 to 72 are indexed by the tick from clampTick, which is always 1 to 72.
   */
  private final DensityGrid[] gridCache = new DensityGrid[73];
  private double factor = 1.86;
  private boolean active;
  private EnemySnapshot ourState;
  private EnemySnapshot enemyState;
  private SegmentPredictor predictor;
  private double lastPower;
  private int predictionTick;
  private Point origin;
  private double cosOffset;
  private double sinOffset;
  private double width;
  private double height;

  @Override
  public boolean isExpensive() {
    return active;
  }

  public void setFactor(double factor) {
    this.factor = factor;
  }

  public void prepare(
      long now,
      List candidateWaves,
      EnemySnapshot us,
      EnemySnapshot enemy,
      SegmentPredictor predictor,
      double width,
      double height) {
    candidates.clear();
    candidateWeights.clear();
    active = false;
    // For any missing or unusable input the scorer stays inactive and score returns 0.
    if (factor == 0 || enemy == null || us == null || predictor == null || !predictor.isBound() || enemy.getEnergy() <= 0 || candidateWaves.isEmpty()) return;

    for (Iterator it = candidateWaves.iterator(); it.hasNext(); ) {
      BulletWave wave = (BulletWave) it.next();
      BulletPlan bullet = BulletPlan.plan(wave, now, enemy);
      if (bullet == null) continue;
      /* Ticks for the bullet to cover the current distance, at least one. */
      double weight = Math.max(1, wave.positionAt(now).distanceTo(enemy.getPosition()) / bullet.speed);
      // exp(-w/14) falls below 0.05 when w exceeds about 41.9 ticks.
      if (Math.exp(-weight / 14.0) < 0.05) {
        continue;
      }
      /* Sorted insert by weight. */
      int slot = 0;
      // Using <= places equal weights after existing ones, so insertion order is kept among ties.
      while (slot < candidateWeights.size() && ((Double) candidateWeights.get(slot)).doubleValue() <= weight) {
        slot++;
      }
      candidates.add(slot, bullet);
      candidateWeights.add(slot, Double.valueOf(weight));
    }
    if (candidates.isEmpty()) return;
    double weightSum = 0;
    for (Iterator it = candidateWeights.iterator(); it.hasNext(); ) {
      weightSum += ((Double) it.next()).doubleValue();
    }
    ourState = us;
    enemyState = enemy;
    this.predictor = predictor;
    // The last candidate has the largest weight, and its power is what predict receives.
    lastPower = ((BulletPlan) candidates.get(candidates.size() - 1)).power;
    predictionTick = predictionTickOf(weightSum / candidates.size());
    origin = enemy.getPosition();
    double radians = -GeoUtil.bearingToRadians(enemy.getFacing()) + Math.PI / 2;
    cosOffset = Math.cos(radians);
    sinOffset = Math.sin(radians);
    this.width = width;
    this.height = height;
    active = true;
  }

  /* Plan tick at which the position is predicted, scaled from the mean candidate weight. */
  private static int predictionTickOf(double meanWeight) {
    // A mean weight of 20 gives round(8.8), which is 9.
    return (int) Math.max(1, Math.round(meanWeight * 0.44));
  }

  @Override
  public double score(Plan plan, TargetContext ctx) {
    if (!active) return 0;
    Trajectory path = plan.getPath();
    long now = enemyState.getTime();
    double gain = 0;
    double[] prediction = null;
    int predictedTick = -1;
    for (int i = 0; i < candidates.size(); i++) {
      BulletPlan bullet = (BulletPlan) candidates.get(i);
      // The prediction tick is clamped to the last path index. A path with fewer than two
      // points skips every candidate.
      final int tick = Math.min(predictionTick, path.getCount() - 1);
      if (tick < 1) continue;
      // The clamped tick is the same for every candidate, so the prediction is computed once per
      // call and the cache is cleared once per call.
      if (tick != predictedTick) {
        prediction = predictor.predict(ShadowGainTracker.pathAt(ourState.getName(), path, tick), enemyState, lastPower);
        predictedTick = tick;
        Arrays.fill(gridCache, null);
      }
      /* Density grids are looked up once per clamped tick and cached. */
      final double[] query = prediction;
      double hit =
          DamageIntegrator.integrateDamage(
              bullet.origin,
              bullet.angle,
              bullet.speed,
              bullet.minTick,
              bullet.maxTick,
              t -> {
                int absTime = bullet.clampTick(t, now);
                if (gridCache[absTime] == null) {
                  gridCache[absTime] = predictor.lookupBackward(query, absTime);
                }
                return gridCache[absTime];
              },
              t -> bullet.clampTick(t, now),
              origin,
              cosOffset,
              sinOffset,
              width,
              height,
              null);
      // Each bullet is discounted by exp(-weight/14), its hit is capped at 1, and it is scaled by
      // damage plus hit bonus at the wave's power.
      gain += Math.exp(-((Double) candidateWeights.get(i)).doubleValue() / 14.0) * Math.min(1.0, hit) * (Rules.getBulletDamage(bullet.power) + Rules.getBulletHitBonus(bullet.power));
    }
    return factor * gain;
  }
}
