/*
 * Chooses and fires the bullet power against the current target each turn. tick must run before
 * shouldFire. It resets per-turn state, picks a level via Gaussian.bestPowerIndex, caps it to a
 * killing shot, drops to 0.1 when shots in flight likely kill, asks EndgameStats whether to wait,
 * and stores the floor-capped result in pendingPower. shouldFire re-applies the caps against the
 * target's current energy, fires only when the gun is cold and aligned, and records the shot and
 * its prediction. Static counters feed printStats.
 */
package fnh.stats;

import java.util.Locale;

import robocode.Bullet;

import fnh.a.firing.FireMode;
import fnh.a.firing.FireTracker;
import fnh.a.robot.RobotBase;
import fnh.diagnostics.Logger;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

public class PowerGun {

    /**
     * These counters are static, so every instance adds to the same totals.
     */
    private static long shotCount;
    private static long killShotCount;
    private static long floorLimitedCount;
    private static long floorSkipCount;
    private static long deadShotCount;
    private static long misalignedTicks;
    private static long[] powerHistogram;
    /**
     * Built once from the first instance's cooling rate and shared by later instances; the
     * histogram has one more slot than there are levels.
     */
    private static double[] powerLevels;

    RobotBase robot;
    EnemyTracker hub;
    private final FireTracker fireTracker;
    private double defaultPower = 1.1;
    private Bullet bullet;
    private double power = 1.1;
    /**
     * The power shouldFire will use; 0 means no shot this turn.
     */
    private double pendingPower;
    private PowerState state = PowerState.NORMAL;
    private boolean skipped;
    private boolean waiting;
    private int nearTicks;
    private boolean waitSent;
    private boolean gunHot;
    /**
     * The uncapped level from the last selection, which getPower reports while the gun cools.
     */
    private double lastPower = 1.1;
    private double winProbability = Double.NaN;
    private double score = Double.NaN;

    private final double[] powerProbs;
    private final double coolingRate;

    private final double[] reliabilities = new double[10];
    private final double[] bulletDamages = new double[10];

    public PowerGun(RobotBase robot, EnemyTracker hub, FireTracker fireTracker){
        this.robot=robot;
        this.hub = hub;
        this.fireTracker = fireTracker;

        this.coolingRate = robot.getGunCoolingRate();

        if (powerLevels == null){
            powerLevels = BulletMath.buildBinEdges(coolingRate);
            powerHistogram = new long[powerLevels.length + 1];
        }

        powerProbs = new double[powerLevels.length];
    }

    public double getPower(){return power;}

    public double getLastPower(){return lastPower;}

    public Bullet getBullet(){return bullet;}

    public void tick(double reservedEnergy, double modeReserve){
        EnemySnapshot target = hub.findTarget();
        state = PowerState.NORMAL;
        power = defaultPower;
        pendingPower = 0;
        score = Double.NaN; winProbability = Double.NaN;
        gunHot = false; waiting = false;

        if (target == null){
            return;
        }

        // Only ticks with a target are counted.
        ExchangeRates.countTick();

        if (target.getEnergy() > 0 && target.getEnergy() < 0.1){
            // Counts ticks with the target nearly but not fully drained. It is not reset here and
            // is passed to EndgameStats.decide.
            nearTicks++;
        }

        double chosenPower;
        if (target.getEnergy() <= 0){
            power = 0.1;
            chosenPower = 0.1;
            if (fireTracker.getMode() == FireMode.RAM){
                waiting = true;
                return;
            }
        } else {
            // Selection runs only once the heat is within one tick's cooling, that is on the last
            // cooling tick or when the gun is cold.
            if (robot.getGunHeat() > coolingRate + 1e-9){
                // gun still cooling: keep the last chosen power
                gunHot = true;
                power = lastPower;
                return;
            }
            int index = selectPowerIndex(target, reservedEnergy);

            // lastPower keeps the uncapped level; the kill and dead caps affect only this turn's
            // shot.
            chosenPower = lastPower = powerLevels[index];
            chosenPower = killCap(chosenPower, target.getEnergy());
            chosenPower = deadCap(chosenPower, target.getEnergy());

            ShotDecision decision = chooseMode(target, modeReserve);
            switch (decision){
                // A wait reports 0.1 but leaves pendingPower at 0 so shouldFire holds. countWait
                // runs only the first time waitSent is set.
                case WAIT:
                    waiting = true;
                    power = 0.1;
                    if (!waitSent) EndgameStats.countWait();
                    waitSent = true;
                    return;
                default:
            }
        }

        power = chosenPower;
        // power keeps the capped choice. pendingPower may drop further, or to 0 when the reserve
        // leaves too little energy.
        pendingPower = floorCap(chosenPower, reservedEnergy);
    }

    private ShotDecision chooseMode(EnemySnapshot target, double modeReserve) {
        ShotDecision decision = EndgameStats.decide(target.getEnergy(), EndgameStats.lowEnergyProbability(), nearTicks);
        if (decision == ShotDecision.NORMAL) return decision;

        // Any non-NORMAL decision becomes NORMAL unless EndgameStats.canAffordShot allows it at
        // the win chance of a 0.1 shot.
        if (!EndgameStats.canAffordShot(robot.getEnergy(), modeReserve, winChance(0.1, target))) return ShotDecision.NORMAL;
        return decision;
    }

    private double winChance(double power, EnemySnapshot target) {
        double pHit=FlightTimeBins.gunStats.hitProbabilityAt(targetDistance(target), power);
        return Gaussian.winProbability(robot.getEnergy(), target.getEnergy(), power, pHit,
                BulletMath.ticksToCool(power, coolingRate), ExchangeRates.rateState(),
                LogisticFit.getSlope(), LogisticFit.getIntercept());
    }

    private double targetDistance(EnemySnapshot target) {
        return robot.getPosition().distanceTo(target.getPosition());
    }

    private int selectPowerIndex(EnemySnapshot target, double reservedEnergy){
        // Only levels affordable while keeping 0.1 plus the reserve are considered.
        int maxIndex = BulletMath.binIndex(powerLevels, robot.getEnergy() - 0.1 - reservedEnergy);

        FlightTimeBins.gunStats.fillHitProbabilities(targetDistance(target), powerLevels, maxIndex, powerProbs);
        RateState rates = ExchangeRates.rateState();
        double slope=LogisticFit.getSlope(); double intercept=LogisticFit.getIntercept();
        double ourEnergy = robot.getEnergy(); double enemyEnergy = target.getEnergy();
        int best = Gaussian.bestPowerIndex(powerLevels, powerProbs, maxIndex,
                ourEnergy, enemyEnergy, coolingRate, rates, ExchangeRates.damageDealtThisRound(), ExchangeRates.damageTakenThisRound(),
                slope, intercept);
        // score and winProbability are kept so shouldFire can record this prediction when it
        // fires.
        score = Gaussian.zScore(ourEnergy, enemyEnergy, powerLevels[best], powerProbs[best], BulletMath.ticksToCool(powerLevels[best], coolingRate), rates);
        winProbability= Gaussian.normalCdf(slope * score + intercept);

        return best;
    }

    private double decayedPower(EnemySnapshot target){
        // The caps are reapplied against the target's energy at fire time. Only the 0.1 floor is
        // kept here, not the reserve.
        double p = pendingPower;
        if (p==0) return 0;

        if (target.getEnergy() <= 0){
            p = Math.min(p, 0.1);
        } else {
            p = killCap(p, target.getEnergy());
        }

        p = floorCap(p, 0);

        return p;
    }

    private double killCap(double power, double energy){
        // The lowest power that takes all the target's remaining energy. Using it marks the shot
        // KILL, so floorCap ignores the reserve.
        double lethal = BulletMath.maxBulletPower(energy);
        if (lethal < power){
            state = PowerState.KILL;
            return lethal;
        }
        return power;
    }

    /**
     * Looks at no more than the first 10 shots in flight.
     */
    private double deadCap(double power, double enemyEnergy){
        if (power <= 0.1) return power;

        int n = Math.min(GunReliability.pendingCount(), reliabilities.length);
        for (int i=0; i < n; i++){
            // calibrate each in-flight shot's predicted hit chance against observed hits
            reliabilities[i] = HitCalibration.hitRate(GunReliability.pHitAt(i));
            bulletDamages[i] = BulletMath.bulletDamage(GunReliability.powerAt(i));
        }
        // When BulletMath.killProbability reaches 0.9 or more, the target is treated as
        // already dead and only 0.1 is spent.
        if (BulletMath.killProbability(reliabilities, bulletDamages, n, enemyEnergy) < 0.9) return power;

        state = PowerState.DEAD;
        return 0.1;
    }

    private double floorCap(double power, double reserve){
        double reserved = (state == PowerState.KILL) ? 0 : reserve;
        // Example: energy 2.0, reserve 1.0 and power 1.5 leave 0.9 spendable, so the shot becomes
        // 0.9 under FLOOR. At energy 1.15 only 0.05 is spendable, and 0 means skip.
        double spendable = robot.getEnergy() - (0.1 + reserved);
        if (power <= spendable + 1e-9) return power;

        if (spendable < 0.1 - 1e-9){
            return 0;
        }
        state = PowerState.FLOOR;
        return Math.max(spendable, 0.1);
    }

    public boolean shouldFire(){
        EnemySnapshot target = hub.findTarget();
        if (target == null) return false;
        // Clearing skipped while the gun cools lets the next ready period count one floor skip
        // again.
        if (robot.getGunHeat() > 0){
            skipped = false;
            return false;
        }
        if (waiting){
            if (target.getEnergy() <= 0){
                EndgameStats.countHeldFire();
            }
            return false;
        }
        if (gunHot) return false; // wait for heat gone

        double power = decayedPower(target);
        if (power < 0.1){
            // floorSkipCount rises once per ready period, not once per tick.
            if (!skipped){
                floorSkipCount++;
            }
            skipped = true;
            return false;
        };
        // Fires only when the gun has finished turning; otherwise the tick counts as misaligned.
        if (Math.abs(robot.getGunTurnRemaining()) < 1e-3){
            bullet = robot.setFireBullet(power);
            hub.recordShot(robot, power);
            recordShot(state, power);
            // Bullets fired after a wait decision at a nearly empty target are tracked by
            // EndgameStats.
            if (waitSent && target.getEnergy() < 0.1) EndgameStats.trackBullet(bullet);
            // record the prediction so it can be settled against the round's outcome
            if (!Double.isNaN(winProbability)){ RaceCalibration.recordDecision(winProbability); LogisticFit.addObservation(score); }
            return true;
        }
        misalignedTicks++;
        return false;
    }

    private static void recordShot(PowerState state, double power){
        // Slot 0 holds shots at 0.1. Otherwise the slot is one past the first level not below the
        // power, and powers above every level land in the last slot.
        int bin=0;
        if (power > 0.1+1e-9){
            bin=1;
            while(bin < powerLevels.length && powerLevels[bin-1] < power - 1e-9) bin++;
        }
        powerHistogram[bin]++;

        shotCount++;
        // NORMAL shots add only to the totals.
        switch(state){
            case KILL:
                killShotCount++;
                break;
            case FLOOR:
                floorLimitedCount++;
                break;
            case DEAD:
                deadShotCount++;
                break;
        }
    }

    public static void printStats(){
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Power rules: shots %d, kill shots %d, floor-limited %d, skipped by floor %d, already-dead %d",
                shotCount, killShotCount, floorLimitedCount, floorSkipCount, deadShotCount));
        if (powerLevels == null) return;
        StringBuilder sb = new StringBuilder("Power choice: ");
        for (int i=0; i < powerHistogram.length; i++){
            // Each slot is labelled by its upper level, and slot 0 by 0.1.
            double edge = (i==0) ? 0.1 : powerLevels[i-1];
            if (i > 0) sb.append(", ");
            sb.append(String.format(Locale.ROOT, "%.2f %d", edge, powerHistogram[i]));
        }
        Logger.getInstance().debug(sb.toString());
        Logger.getInstance().debug(String.format(Locale.ROOT, "Gun ready but not aligned: %d ticks", misalignedTicks));
    }
}
