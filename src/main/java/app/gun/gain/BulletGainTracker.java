/*
 * Samples enemy bullets in flight into waves, scores how much damage they would do to us from
 * several of our states, and compares those estimates with the bullets' real outcomes. createWave
 * builds a Wave and one BulletEntry per new bullet. It queues a unit predicted from our current
 * state plus one unit per scored plan, each predicted from our state flightTicks along that plan's
 * path. processUnits drains the queue within a per-tick time budget and calls finishWave when a
 * wave's last unit is scored, which copies the chosen plan's and the current-state fractions onto
 * the entries. updateWaves adds the break-tick and offset rescorings and checks the followed path.
 * onBulletDone folds each finished bullet into static statistics that every instance shares, and
 * printReport prints them every 50 finished waves.
 */
package app.gun.gain;

import fnh.a.aim.DamageIntegrator;
import fnh.a.aim.SegmentPredictor;
import fnh.diagnostics.Logger;
import fnh.movement.MoveState;
import fnh.movement.Plan;
import fnh.movement.Trajectory;
import fnh.targeting.BulletWave;
import fnh.targeting.EnemySnapshot;
import fnh.a.h.a.heatmap.DensityGrid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import robocode.Bullet;
import robocode.Rules;

/**
 * Every seventh tick, samples the enemy bullets in flight and estimates the
 * damage they would do to us from our current state and from the end of each
 * scored plan's path.  The estimates are scored over later ticks within a time
 * budget.  When a wave breaks, and at fixed offsets after it was created, the
 * same bullets are scored again against our state at that tick.  Once a bullet
 * is done, the predictions are compared with whether it hit us (hit counts and
 * log loss) and reported periodically.
 */
public final class BulletGainTracker {

    /**
     * Ticks after a wave's creation at which it is scored again against our
     * state at that tick.
     */
    static final int[] tickOffsets = {0, 3, 6, 10, 15, 20};

    /** Initial estimate of one unit's scoring cost in nanoseconds. */
    private static final double UNIT_BUDGET = 300_000;

    private final Logger logger = Logger.getInstance();

    /** Units waiting to be scored within the tick budget. */
    private final ArrayDeque pendingQueue = new ArrayDeque();

    /**
     * Waves waiting for their breakTick; updateWaves removes each one once that tick is reached.
     */
    private final List waves = new ArrayList();

    /** Bullets awaiting end-of-life resolution, keyed by bullet. */
    private final Map entries = new HashMap();

    /** Density grids looked up while scoring one unit, indexed by tick. */
    private final DensityGrid[] cache = new DensityGrid[73];

    /**
     * Moving average of one unit's measured scoring cost in nanoseconds, seeded with UNIT_BUDGET
     * and used to predict whether the next unit still fits the tick.
     */
    private double budgetNanos = UNIT_BUDGET;

    /** Scratch state for checking whether we followed the hindsight path. */
    private final MoveState rollState = new MoveState();

    /**
     * The statistics below are static, so every tracker instance adds to the same totals and they
     * are never reset here.
     */
    private static long waveCount;
    private static long finishedWaves;
    private static long unitsRun;
    private static long unitsDropped;
    private static long totalBullets;
    private static double totalSpread;
    private static double totalGainDelta;

    /**
     * Raised once per bullet that enters the conditioned comparison, whether or not it hit us;
     * actualConditionedHits counts the hits among them.
     */
    private static long conditionedHits;
    private static double sumPredConditioned;
    private static double sumPredNow;

    /** Bullets whose conditioned path failed to follow; excluded from the comparison. */
    private static long droppedCount;

    private static long actualConditionedHits;
    private static double logLossConditioned;
    private static double logLossNow;

    /**
     * Counterparts for the break-tick rescoring: completedWaves counts waves rescored at their
     * breakTick, and the rest cover bullets whose predictedConditioned was set.
     */
    private static long completedWaves;
    private static long bulletCount;
    private static double sumPredHindsight;
    private static double sumNowHindsight;
    private static long actualHindsightHits;
    private static double logLossHindsight;
    private static double logLossHindsightNow;

    /** Parallel to tickOffsets. */
    private static final long[] offsetSamples = new long[tickOffsets.length];
    private static final long[] offsetHits = new long[tickOffsets.length];
    private static final double[] offsetPredicted = new double[tickOffsets.length];
    private static final double[] offsetPredictedNow = new double[tickOffsets.length];
    private static final double[] offsetLogLoss = new double[tickOffsets.length];
    private static final double[] offsetLogLossNow = new double[tickOffsets.length];

    /** Waves with offset passes still due. */
    private final List activeWaves = new ArrayList();

    /**
     * Timing covers only units run by processUnits, not the break-tick or offset scoring done in
     * updateWaves.
     */
    private static long totalUnitNanos;
    private static long worstUnitNanos;

    /**
     * Scores waves that break this tick, runs the offset passes that are due,
     * and clears the active flag of entries whose hindsight path we did not follow.
     */
    public void updateWaves(MoveState state, EnemySnapshot us, SegmentPredictor predictor) {
        Iterator iterator = waves.iterator();
        while (iterator.hasNext()) {
            Wave wave = (Wave) iterator.next();
            // Waves not yet due stay in the list untouched.
            if (state.time < wave.breakTick) {
                continue;
            }
            // A due wave is removed even when it is not rescored. The test below passes only when
            // state.time equals breakTick exactly, so if that tick is skipped, its bullets keep a
            // NaN predictedConditioned.
            iterator.remove();
            if (state.time <= wave.breakTick && us != null && predictor != null && predictor.isBound()) {
                // The unit uses flightTicks as its tick and no trajectory, and predicts from our
                // actual state now, at the break tick.
                final WaveUnit fireUnit = new WaveUnit(wave, wave.flightTicks, null,
                        predictor.predict(us, wave.enemyState, wave.lastPower));
                fireUnit.score = scoreUnit(fireUnit, predictor);
                completedWaves++;
                // Index i of wave.bullets matches index i of hitFractions, because scoreUnit fills
                // them in the same order.
                for (int i = 0; i < wave.bullets.size(); i++) {
                    BulletEntry entry = (BulletEntry) entries.get(((BulletPlan) wave.bullets.get(i)).bullet);
                    // Entries are added with putIfAbsent, so a bullet sampled again by a later
                    // wave still belongs to its first wave; the identity check stops later waves
                    // from overwriting its predictions.
                    if (entry != null && entry.wave == wave) {
                        entry.predictedConditioned = fireUnit.hitFractions[i];
                    }
                }
            }
        }

        iterator = activeWaves.iterator();
        while (iterator.hasNext()) {
            Wave wave = (Wave) iterator.next();
            // Offsets that have already passed are skipped without a sample. For example, if no
            // call lands on fireTime + 3, the index moves on to 6.
            while (wave.nextOffsetIndex < tickOffsets.length
                    && wave.fireTime + tickOffsets[wave.nextOffsetIndex] < state.time) {
                wave.nextOffsetIndex++;
            }
            if (wave.nextOffsetIndex < tickOffsets.length
                    && wave.fireTime + tickOffsets[wave.nextOffsetIndex] == state.time
                    && us != null && predictor != null && predictor.isBound()) {
                // The post-increment moves to the next offset, so each offset is scored at most
                // once per wave.
                final int offsetCounter = wave.nextOffsetIndex++;
                final WaveUnit offsetUnit = new WaveUnit(wave, tickOffsets[offsetCounter], null,
                        predictor.predict(us, wave.enemyState, wave.lastPower));
                scoreUnit(offsetUnit, predictor);
                for (int i = 0; i < wave.bullets.size(); i++) {
                    BulletEntry entry = (BulletEntry) entries.get(((BulletPlan) wave.bullets.get(i)).bullet);
                    if (entry != null && entry.wave == wave) {
                        entry.offsetPredictions[offsetCounter] = offsetUnit.hitFractions[i];
                    }
                }
            }
            // A wave leaves activeWaves once all offsets are used up, that is, after fireTime +
            // 20.
            if (wave.nextOffsetIndex >= tickOffsets.length) {
                iterator.remove();
            }
        }

        for (BulletEntry entry : (Collection<BulletEntry>) entries.values()) {
            if (entry.hindsightPath == null || !entry.active
                    || state.time > entry.expiryTick) {
                continue;
            }
            final int rollSlot = entry.hindsightPath.indexOf(state.time);
            // When the hindsight path covers this tick and its state there differs from ours, the
            // entry is marked inactive for good; nothing sets active back to true. A negative slot
            // leaves it unchanged.
            if (rollSlot >= 0 && !entry.hindsightPath.stateAt(rollSlot, rollState).sameAs(state)) {
                entry.active = false;
            }
        }
    }

    /**
     * Runs only on ticks that are multiples of 7 and only when the queue is empty, so every unit
     * in the queue belongs to a single wave.
     */
    public void createWave(long tick, Plan actualPlan, List scoredPlans, List bullets,
                           EnemySnapshot us, EnemySnapshot enemy,
                           SegmentPredictor predictor, double width, double height) {
        if (tick % 7 != 0 || !pendingQueue.isEmpty()) {
            return;
        }
        if (enemy == null || us == null || predictor == null || !predictor.isBound() || actualPlan == null) {
            return;
        }
        if (enemy.getEnergy() <= 0 || bullets.isEmpty()) {
            return;
        }
        final Wave wave = new Wave(tick, enemy, width, height);
        double flightSum = 0;
        for (BulletWave bullet : (List<BulletWave>) bullets) {
            // Bullets for which BulletPlan.plan returns null are left out of the wave and get no
            // entry.
            BulletPlan record = BulletPlan.plan(bullet, tick, enemy);
            if (record != null) {
                wave.bullets.add(record);
                // The estimate is distance over bullet speed, floored at 1. For example, 280 pixels
                // at power 2 (speed 14) gives 20.
                flightSum += Math.max(1, bullet.positionAt(tick).distanceTo(enemy.getPosition()) / record.speed);
            }
        }
        if (wave.bullets.isEmpty()) {
            return;
        }
        // Half the mean flight estimate, rounded and floored at 1. For example, estimates of 20
        // and 30 give a mean of 25, and half of that, 12.5, rounds to 13.
        final int flightTicks = (int) Math.max(1, Math.round(flightSum / wave.bullets.size() / 2));
        waveCount++;
        totalBullets += wave.bullets.size();

        // The power of the last accepted bullet is used for every prediction on this wave.
        final double lastPower = ((BulletPlan) wave.bullets.get(wave.bullets.size() - 1)).power;

        wave.enemyState = enemy;
        wave.lastPower = lastPower;
        wave.flightTicks = flightTicks;
        wave.breakTick = tick + flightTicks;
        waves.add(wave);
        activeWaves.add(wave);
        // A bullet already held by an earlier wave keeps its existing entry.
        for (BulletPlan record : (List<BulletPlan>) wave.bullets) {
            entries.putIfAbsent(record.bullet, new BulletEntry(wave));
        }

        // The fire unit has tick -1 and no trajectory; it predicts from our current state and
        // becomes the "now" baseline in finishWave.
        wave.fireUnit = new WaveUnit(wave, -1, null,
                predictor.predict(us, enemy, lastPower));
        pendingQueue.add(wave.fireUnit);
        for (Plan plan : (List<Plan>) scoredPlans) {
            // A path needs more than flightTicks points so that the state at index flightTicks
            // exists; shorter paths get no unit.
            if (plan.getPath() == null || flightTicks >= plan.getPath().getCount()) {
                continue;
            }
            // This copy becomes the hindsightPath of the wave's entries if this is the chosen
            // plan.
            final Trajectory projection = new Trajectory(plan.getPath().size());
            projection.copyFrom(plan.getPath());
            final WaveUnit unit = new WaveUnit(wave, flightTicks, projection,
                    predictor.predict(ShadowGainTracker.pathAt(us.getName(), projection, flightTicks), enemy, lastPower));
            // Matched by identity. If actualPlan is not among scoredPlans, or its path was
            // skipped, targetUnit stays null and finishWave sets no per-bullet results.
            if (plan == actualPlan) {
                wave.targetUnit = unit;
            }
            wave.units.add(unit);
            pendingQueue.add(unit);
        }
        // Counts the plan units plus the fire unit. Dropped units never decrement it, so a wave
        // with any dropped unit never reaches finishWave.
        wave.pendingUnits = wave.units.size() + 1;
    }

    /**
     * Scores queued units while the tick's time budget allows; units of waves
     * created 7 or more ticks ago are dropped unscored.
     */
    public void processUnits(long tick, long intakeNanos, SegmentPredictor predictor) {
        while (!pendingQueue.isEmpty()) {
            WaveUnit next = (WaveUnit) pendingQueue.peek();
            // After 7 ticks, a new wave can be created on the next multiple of 7, so any stale
            // units still queued are discarded as one run from the head of the queue.
            if (tick - next.wave.fireTime >= 7) {
                while (!pendingQueue.isEmpty() && ((WaveUnit) pendingQueue.peek()).wave == next.wave) {
                    pendingQueue.poll();
                    unitsDropped++;
                }
                continue;
            }
            final long elapsed = System.nanoTime() - intakeNanos;
            // stop once the next unit would likely push this tick past 2.4 ms
            if (elapsed + budgetNanos > 2.4E06) {
                break;
            }
            pendingQueue.poll();
            final long nanoTime = System.nanoTime();
            next.score = scoreUnit(next, predictor);
            final long cost = System.nanoTime() - nanoTime;
            // Weights the newest cost by one fifth. For example, an average of 300,000 ns and a
            // cost of 100,000 ns give 260,000 ns.
            budgetNanos = 0.8 * budgetNanos + 0.2 * cost;
            unitsRun++;
            totalUnitNanos += cost;
            worstUnitNanos = Math.max(worstUnitNanos, cost);
            // The last unit scored completes the wave's gain sample.
            if (--next.wave.pendingUnits == 0) {
                finishWave(next.wave);
            }
        }
    }

    /**
     * Gives each bullet a hit fraction capped at 1 and returns their sum weighted by damage plus
     * hit bonus. For example, power 3 is worth 16 + 9 = 25, so a fraction of 0.4 adds 10.
     */
    private double scoreUnit(WaveUnit unit, SegmentPredictor predictor) {
        final Wave wave = unit.wave;
        // Grids depend on unit.prediction, so the cache is cleared for each unit. It is shared by
        // all bullets of the unit, and its index comes from record.clampTick.
        Arrays.fill(cache, null);
        double total = 0;
        unit.hitFractions = new double[wave.bullets.size()];
        for (int bulletIndex = 0; bulletIndex < wave.bullets.size(); bulletIndex++) {
            final BulletPlan record = (BulletPlan) wave.bullets.get(bulletIndex);
            final double fraction = Math.min(1, DamageIntegrator.integrateDamage(record.origin, record.angle, record.speed,
                record.minTick, record.maxTick,
                tick -> {
                    tick = record.clampTick(tick, wave.surveyTime);
                    if (cache[tick] == null) {
                        cache[tick] = predictor.lookupBackward(unit.prediction, tick);
                    }
                    return cache[tick];
                },
                tick -> record.clampTick(tick, wave.surveyTime),
                wave.origin, wave.cosAngle, wave.sinAngle, wave.width, wave.height, null));
            unit.hitFractions[bulletIndex] = fraction;
            total += fraction * (Rules.getBulletDamage(record.power) + Rules.getBulletHitBonus(record.power));
        }
        return total;
    }

    /**
     * The spread covers only plan units; the fire unit is not in wave.units.
     */
    private void finishWave(Wave wave) {
        finishedWaves++;
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (WaveUnit unit : (List<WaveUnit>) wave.units) {
            low = Math.min(low, unit.score);
            high = Math.max(high, unit.score);
        }
        totalSpread += wave.units.isEmpty() ? 0 : high - low;
        if (wave.targetUnit != null) {
            // Compares the chosen plan's projected score with the score from our state when the
            // wave was made.
            totalGainDelta += Math.abs(wave.targetUnit.score - wave.fireUnit.score);
            for (int i = 0; i < wave.bullets.size(); i++) {
                BulletEntry entry = (BulletEntry) entries.get(((BulletPlan) wave.bullets.get(i)).bullet);
                if (entry != null && entry.wave == wave) {
                    entry.actualConditioned = wave.targetUnit.hitFractions[i];
                    entry.predictedNow = wave.fireUnit.hitFractions[i];
                    // The bullet's later path check in updateWaves runs against the chosen plan's
                    // projected trajectory until fireTime + flightTicks.
                    entry.hindsightPath = wave.targetUnit.trajectory;
                    entry.expiryTick = wave.fireTime + wave.targetUnit.tick;
                }
            }
        }
        if (finishedWaves % 50 == 0) {
            printReport();
        }
    }

    /**
     * The entry is always removed. Bullets that are unresolved, or whose wave never set
     * predictedNow in finishWave, are discarded, together with any hindsight or offset predictions
     * they carry.
     */
    public void onBulletDone(Bullet bullet, boolean hitOurTank, boolean resolved) {
        BulletEntry entry = (BulletEntry) entries.remove(bullet);
        if (entry == null || !resolved || Double.isNaN(entry.predictedNow)) {
            return;
        }
        // The hindsight comparison needs the break-tick rescoring; the offset and conditioned
        // comparisons below do not.
        if (!Double.isNaN(entry.predictedConditioned)) {
            bulletCount++;
            sumPredHindsight += entry.predictedConditioned;
            sumNowHindsight += entry.predictedNow;
            if (hitOurTank) {
                actualHindsightHits++;
            }
            logLossHindsight += logLoss(entry.predictedConditioned, hitOurTank);
            logLossHindsightNow += logLoss(entry.predictedNow, hitOurTank);
        }
        for (int i = 0; i < tickOffsets.length; i++) {
            if (Double.isNaN(entry.offsetPredictions[i])) {
                continue;
            }
            offsetSamples[i]++;
            if (hitOurTank) {
                offsetHits[i]++;
            }
            offsetPredicted[i] += entry.offsetPredictions[i];
            offsetPredictedNow[i] += entry.predictedNow;
            offsetLogLoss[i] += logLoss(entry.offsetPredictions[i], hitOurTank);
            offsetLogLossNow[i] += logLoss(entry.predictedNow, hitOurTank);
        }
        if (Double.isNaN(entry.actualConditioned)) {
            return;
        }
        // A bullet whose path we left is counted only as dropped and stays out of the conditioned
        // sums.
        if (!entry.active) {
            droppedCount++;
            return;
        }
        conditionedHits++;
        sumPredConditioned += entry.actualConditioned;
        sumPredNow += entry.predictedNow;
        if (hitOurTank) {
            actualConditionedHits++;
        }
        logLossConditioned += logLoss(entry.actualConditioned, hitOurTank);
        logLossNow += logLoss(entry.predictedNow, hitOurTank);
    }

    /**
     * Clamped to [0.001, 0.999] so that the loss stays finite. For example, predicting 0 for a hit
     * costs about 6.908, and predicting 0.8 for a miss costs about 1.609.
     */
    private static double logLoss(double predicted, boolean hitOurTank) {
        predicted = Math.max(0.001, Math.min(0.999, predicted));
        return -Math.log(hitOurTank ? predicted : 1 - predicted);
    }

    /**
     * Prints nothing before the first wave. Each average is set to 0 when its count is zero.
     */
    public void printReport() {
        if (waveCount == 0) {
            return;
        }
        logger.debug(String.format("BulletGain in flight: %d samples (%d complete; %d units run, %d dropped over budget), %.1f bullets per sample; gain spread across candidates %.4f, |winner conditioned - now| %.4f; calibration over %d bullets: predicted conditioned %.1f / now %.1f hits, actual %d, log loss conditioned %.4f vs now %.4f per bullet (%d dropped: path not followed); hindsight over %d bullets: predicted %.1f / now %.1f hits, actual %d, log loss hindsight %.4f vs now %.4f per bullet; units %.0f \u00b5s mean, %.0f worst",
                waveCount, finishedWaves, unitsRun, unitsDropped,
                (double) totalBullets / waveCount,
                finishedWaves == 0 ? 0 : totalSpread / finishedWaves,
                finishedWaves == 0 ? 0 : totalGainDelta / finishedWaves,
                conditionedHits, sumPredConditioned, sumPredNow, actualConditionedHits,
                conditionedHits == 0 ? 0 : logLossConditioned / conditionedHits,
                conditionedHits == 0 ? 0 : logLossNow / conditionedHits, droppedCount,
                bulletCount, sumPredHindsight, sumNowHindsight, actualHindsightHits,
                bulletCount == 0 ? 0 : logLossHindsight / bulletCount,
                bulletCount == 0 ? 0 : logLossHindsightNow / bulletCount,
                unitsRun == 0 ? 0 : (totalUnitNanos / 1000.0) / unitsRun, worstUnitNanos / 1000.0));
        // Each k compares the offset prediction with the current-state prediction for the same
        // bullets.
        StringBuilder offsetLine = new StringBuilder("BulletGain offsets (our actual state k ticks later vs now):");
        for (int i = 0; i < tickOffsets.length; i++) {
            offsetLine.append(String.format(" k=%d n=%d hits %d pred %.1f/%.1f ll %.4f/%.4f;",
                tickOffsets[i], offsetSamples[i], offsetHits[i], offsetPredicted[i],
                offsetPredictedNow[i],
                offsetSamples[i] == 0 ? 0 : offsetLogLoss[i] / offsetSamples[i],
                offsetSamples[i] == 0 ? 0 : offsetLogLossNow[i] / offsetSamples[i]));
        }
        logger.debug(offsetLine.toString());
    }
}
