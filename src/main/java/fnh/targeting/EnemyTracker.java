/*
 * Turns Robocode events into one EnemySnapshotBuilder per robot name, our own robot included, and
 * keeps lists of our bullet waves and of enemy bullet waves inferred from energy drops. Scans
 * update enemy builders and add enemy waves. Status events update our own entry, cool the enemies'
 * gun heat, drop waves that have crossed the field and clear the cached self and target snapshots.
 * getSelf and findTarget build snapshots on first use and reuse them until the next status or
 * shot. Hit, miss and collision events remove matching waves and feed several statistics classes.
 */
package fnh.targeting;

import fnh.diagnostics.DisableStats;
import fnh.diagnostics.Logger;
import fnh.a.robot.RobotBase;
import fnh.stats.EndgameStats;
import fnh.stats.ExchangeRates;
import fnh.stats.GunReliability;
import fnh.stats.HitCalibration;
import app.geometry.GeoUtil;
import app.geometry.Point;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RobotStatus;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.StatusEvent;
import robocode.WinEvent;

/**
 * Track the targets on the battle field. Our own bullet &quot;waves&quot; and
 * enemy bullet &quot;waves&quot; are also tracked.
 */
public class EnemyTracker
{
    Logger log = Logger.getInstance();
    RobotBase robot;
    /**
     * Keyed by robot name and holding our own robot too, so a size of 2 means one opponent
     * remains.
     */
    private final HashMap<String, EnemySnapshotBuilder> enemies = new HashMap<>(1);
    /**
     * Cleared by recordShot and onStatus, so getSelf rebuilds from the builder after either.
     */
    EnemySnapshot cachedSelf;
    /**
     * Cleared by onStatus and onRobotDeath; otherwise findTarget reuses it only when exactly two
     * entries exist.
     */
    EnemySnapshot target;
    /**
     * A pending bullet that recordShot turns into a wave and then clears.
     */
    private Bullet lastBullet;
    private final ArrayList<BulletWave> ownWaves = new ArrayList<>(10);
    private final ArrayList<Wave> enemyWaves = new ArrayList<>(10);
    private int hitCount = 0;

    /**
     * Excludes dead robots from targeting even when a later event re-creates their builder through
     * computeIfAbsent.
     */
    private final Set<String> deadRobots = new HashSet<>();

    public EnemyTracker(final RobotBase robot)
    {
        this.robot = robot;
    }

    /**
     * Find the target
     *
     * @return target
     */
    public EnemySnapshot findTarget()
    {
        if (this.enemies.size() == 2 && this.target != null)
        {
            return this.target;
        }

        // In one on one battles, just find the remaining enemy
        final EnemySnapshot self = getSelf();

        if (this.enemies.size() == 2)
        {
            // With a single opponent there is no choice to make, so the first candidate is taken.
            return this.target = this.enemies.values().stream().filter(enemy -> isCandidate(enemy, self)).findFirst().map(enemy -> enemy.build()).orElse(null);
        }
        // Picks the candidate nearest to us: distances 300 and 500 give signum -1, so the first
        // wins. The result is null when no candidate has a position.
        return this.target = this.enemies.values().stream().filter(enemy -> isCandidate(enemy, self))
                .min((e1, e2) -> (int) Math.signum(self.getPosition().distanceTo(e1.getPosition()) - self.getPosition().distanceTo(e2.getPosition())))
                .map(enemy -> enemy.build()).orElse(null);
    }

    private boolean isCandidate(final EnemySnapshotBuilder enemy, final EnemySnapshot self)
    {
        // Builders made by hit events before any scan have no position and are skipped.
        return !enemy.getName().equals(self.getName()) && !this.deadRobots.contains(enemy.getName()) && enemy.getPosition() != null;
    }

    public EnemySnapshot getSelf()
    {
        if (this.cachedSelf != null)
        {
            return this.cachedSelf;
        }
        // Creates our own builder if it is absent; before the first status its snapshot has a null
        // position.
        return this.cachedSelf = this.enemies.computeIfAbsent(this.robot.getName(), name -> new EnemySnapshotBuilder().setName(name)).build();
    }

    /**
     * Record the bullet to possibly fire next.
     */
    public Bullet setLastBullet(final Bullet b)
    {
        return this.lastBullet = b;
    }

    /**
     * Record a wave for the most recent bullet, fired with the given power
     */
    public void recordShot(final RobotBase robot, final double allowedInputPower)
    {
        if (this.lastBullet == null)
        {
            return;
        }

        // Powers below the rules minimum record no wave and leave lastBullet pending.
        if (allowedInputPower < Rules.MIN_BULLET_POWER)
        {
            return;
        }

        // Caps the power at the rules maximum, so an input of 5 becomes 3.
        final double power = Math.min(Rules.MAX_BULLET_POWER, allowedInputPower);
        // The origin, gun heading and fire time are all taken from the robot at the moment of
        // recording.
        final BulletWave bw = new BulletWave(this.lastBullet, robot.getName(), robot.getPosition(), GeoUtil.normalizeAngle(robot.getGunHeading()), power, robot.getTime());
        // Records the shot as our own energy drop, so our snapshot's firePower and shotTime follow
        // it. The cache is cleared on the next line so the next getSelf rebuilds.
        this.enemies.get(robot.getName()).setEnergyDrop(power);
        this.cachedSelf = null;

        this.ownWaves.add(bw);
        // Clearing it keeps a second call from recording the same bullet twice.
        this.lastBullet = null;
    }

    public List<BulletWave> getOwnWaves()
    {
        return Collections.unmodifiableList(this.ownWaves);
    }

    public List<Wave> getEnemyWaves()
    {
        return Collections.unmodifiableList(this.enemyWaves);
    }

    public boolean isAlone()
    {
        return this.robot.getOthers() == 0;
    }

    public int getHitCount()
    {
        return this.hitCount;
    }

    public void onBulletHit(final BulletHitEvent event)
    {
        this.hitCount++;
        this.ownWaves.removeIf(wave -> wave.getBullet().equals(event.getBullet()));
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(event.getName(), name -> new EnemySnapshotBuilder().setName(name));
        final double bulletDmg = Rules.getBulletDamage(event.getBullet().getPower());
        // A surviving target takes the full damage. A killed one counts only the energy we
        // believed it had: power 3 does 16 damage, but a target thought to hold 5 energy counts 5.
        final double energyDelta = event.getEnergy() > 0 ? bulletDmg : Math.min(bulletDmg, Math.max(0, en.getEnergy()));
        HitCalibration.recordHit(event.getBullet());
        GunReliability.recordHit(event.getBullet(), energyDelta);
        EndgameStats.recordBulletHit(event.getBullet(), event.getEnergy() <= 0);
        ExchangeRates.recordDamageDealt(energyDelta);
        // The energy reported by the event replaces our estimate.
        en.setEnergy(event.getEnergy());
        en.setLastBulletPower(event.getBullet().getPower());
    }

    public void onBulletHitBullet(final BulletHitBulletEvent event)
    {
        GunReliability.recordIntercepted(event.getBullet());
        EndgameStats.untrackBullet(event.getBullet());
        this.ownWaves.removeIf(wave -> wave.getBullet().equals(event.getBullet()));
        final Bullet hit = event.getHitBullet();
        // Removes the enemy waves from the collided bullet's owner whose radius lies within 20 of
        // the collision point at that time.
        this.enemyWaves.removeIf(wave -> wave.getEnemyName().equals(hit.getName()) && wave.isHitBy(new Point(hit.getX(), hit.getY()), event.getTime()));
    }

    public void onBulletMissed(final BulletMissedEvent event)
    {
        HitCalibration.recordMiss(event.getBullet());
        GunReliability.recordMiss(event.getBullet());
        EndgameStats.untrackBullet(event.getBullet());
        // Removes a wave only when the missed bullet belongs to our robot.
        this.ownWaves.removeIf(wave -> event.getBullet().getName().equals(this.robot.getName()) && wave.getBullet().equals(event.getBullet()));
    }

    /**
     * We were hit by enemy bullet
     */
    public void onHitByBullet(final HitByBulletEvent event)
    {
        // Removes the shooter's waves whose radius lies within 20 of our position at the hit time.
        this.enemyWaves.removeIf(wave -> wave.getEnemyName().equals(event.getBullet().getName()) && wave.isHitBy(this.robot.getPosition(), event.getTime()));
        this.enemies.computeIfAbsent(this.robot.getName(), name -> new EnemySnapshotBuilder().setName(name)).setLastBulletPower(event.getPower());
        ExchangeRates.recordHitByBullet(event.getPower());
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(event.getName(), name -> new EnemySnapshotBuilder().setName(name));
        // The shooter gains the hit bonus (3 times the power, so power 2 adds 6), and the next
        // scan measures a drop against this raised value, so the gain does not hide a shot.
        en.setEnergy(en.getEnergy() + Rules.getBulletHitBonus(event.getPower()));
    }

    public void onDeath(final DeathEvent event)
    {
        this.log.debug("\ud83d\ude41");
    }

    public void onRobotDeath(final RobotDeathEvent event)
    {
        // Also clears the target, so findTarget chooses again among the survivors.
        this.deadRobots.add(event.getName());
        EndgameStats.recordDeath(robot.getTime());
        this.enemies.remove(event.getName());
        this.target = null;
    }

    public void onHitWall(final HitWallEvent event)
    {
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(this.robot.getName(), name -> new EnemySnapshotBuilder().setName(name));
        en.setWallStuck(true);
    }

    public void onHitRobot(final HitRobotEvent event)
    {
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(event.getName(), name -> new EnemySnapshotBuilder().setName(name));
        // Each ram costs the other robot an estimated 0.6 energy, floored at 0, and both entries
        // are flagged as rammed.
        en.setEnergy(Math.max(0, en.getEnergy() - 0.6));
        en.setRammed(true);
        EndgameStats.recordRam(robot.getTime());
        this.enemies.computeIfAbsent(this.robot.getName(), name -> new EnemySnapshotBuilder().setName(name)).setRammed(true);
    }

    public void onScannedRobot(final ScannedRobotEvent event)
    {
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(event.getName(), name -> new EnemySnapshotBuilder().setName(name));
        // Must come first: it freezes the current values as the previous snapshot, and the
        // following lines read the old energy and position before they are overwritten.
        en.setPrevious(en.build());
        final double prevEnergy = en.getEnergy();
        final Point prevPos = en.getPosition();
        en.setHeading(event.getHeading());
        // compute position
        final Point offset = GeoUtil.unitVector(event.getBearing() + this.robot.getHeading()).scale(event.getDistance());
        final Point position = this.robot.getPosition().add(offset);
        en.setPosition(position);
        en.setWallStuck(false);
        if (event.getVelocity() == 0.0)
        {
            final boolean hitwall = position.getX() <= 20 || position.getY() <= 20 || position.getX() >= (this.robot.getBattleFieldWidth() - 20)
                    || position.getY() >= (this.robot.getBattleFieldHeight() - 20);
            if (hitwall)
            {
                // Subtracts estimated wall damage from the prior speed plus 1, capped at 8, so it
                // is not read as a shot. Prior speed 6 gives 7, and 7/2 - 1 = 2.5; the result
                // never drops below the scanned energy.
                final double wallDmg = Rules.getWallHitDamage(Math.min(8.0, Math.abs(en.getVelocity()) + 1.0));
                en.setEnergy(Math.max(en.getEnergy() - wallDmg, event.getEnergy()));
            }
            // The velocity here is still the prior reading's, because setVelocity runs after this
            // block; the robot counts as wall-stuck only if it was moving before.
            if (hitwall && en.getVelocity() != 0.0)
            {
                en.setWallStuck(true);
            }
        }
        en.setVelocity(event.getVelocity());
        // Needs an earlier position, so a first scan never creates a wave.
        if (prevPos != null && event.getEnergy() < en.getEnergy())
        {
            // possibly the enemy shot. Add to enemy waves so we can avoid it.
            final double drop = en.getEnergy() - event.getEnergy();
            // Only drops within the legal bullet power range count as shots.
            if (drop >= Rules.MIN_BULLET_POWER && drop <= Rules.MAX_BULLET_POWER)
            {
                if (en.getEnergy() < 3.0)
                {
                    log.debug(String.format(Locale.ROOT, "Enemy low-energy shot: energy %.3f power %.3f", en.getEnergy(), drop));
                }
                // The shot is dated one tick before the scan, with the enemy's previous position
                // as its origin.
                final Wave wave = new Wave(event.getName(), prevPos, drop, event.getTime() - 1);
                this.enemyWaves.add(wave);
                ExchangeRates.recordEnemyShot(drop);
                en.setEnergyDrop(drop);
                // Gun heat from the power minus one cooling step: power 2 gives 1 + 2/5 = 1.4,
                // then minus 0.1 gives 1.3.
                en.setGunHeat(Rules.getGunHeat(drop) - robot.getGunCoolingRate());
            }
        }
        else
        {
            // Only a scan without an energy loss resets the drop; a drop outside the legal range
            // leaves the earlier value untouched.
            en.setEnergyDrop(0);
        }
        EndgameStats.recordEnergy(prevEnergy, event.getEnergy());
        // The scanned energy replaces the estimate only after the shot check has used it.
        en.setEnergy(event.getEnergy());
        DisableStats.markEnemy(event.getEnergy());
        en.setTime(event.getTime());
    }

    public void onSkippedTurn(final SkippedTurnEvent event)
    {
        this.log.warning("Skipped Turn " + event.getSkippedTurn());
    }

    public void onStatus(final StatusEvent event)
    {
        final RobotStatus status = event.getStatus();
        final EnemySnapshotBuilder en = this.enemies.computeIfAbsent(this.robot.getName(), name -> new EnemySnapshotBuilder().setName(name));
        // Uses the current self snapshot, cached or rebuilt, as the previous one before the new
        // status values overwrite the builder.
        en.setPrevious(this.getSelf());
        en.setPosition(new Point(status.getX(), status.getY()));
        en.setEnergy(status.getEnergy());
        DisableStats.markOwn(status.getEnergy());
        en.setHeading(status.getHeading());
        en.setVelocity(status.getVelocity());
        en.setTime(status.getTime());
        en.setGunHeat(status.getGunHeat());
        // Every other entry cools by the rules cooling rate each status, floored at 0.
        this.enemies.values().stream().filter(e -> !e.getName().equals(this.robot.getName()))
                .forEach(e -> e.setGunHeat(Math.max(e.getGunHeat() - robot.getGunCoolingRate(), 0)));
        // Drops waves whose radius exceeds the larger field side; on an 800 by 600 field that is
        // 800 units.
        this.enemyWaves.removeIf(wave -> wave.distanceTravelled(status.getTime()) > Math.max(this.robot.getBattleFieldWidth(), this.robot.getBattleFieldHeight()));
        // reset cache
        this.cachedSelf = this.target = null;
    }

    public void resetEnemyFlags()
    {
        // Clears the per-event flags on every entry, our own included.
        this.enemies.values().stream().forEach(en ->
        {
            en.setLastBulletPower(0);
            en.setEnergyDrop(0);
            en.setRammed(false);
            en.setWallStuck(false);
        });
    }

    public void onWin(final WinEvent event)
    {
        this.log.debug("\u263a");
    }

    public void onRoundEnded(final RoundEndedEvent event)
    {
    }

    public void onBattleEnded(final BattleEndedEvent event)
    {
    }

    public double getFieldWidth()
    {
        return this.robot.getBattleFieldWidth();
    }

    public double getFieldHeight()
    {
        return this.robot.getBattleFieldHeight();
    }

    public void paint(final Graphics2D g)
    {
        // Both lists are drawn at the robot's current time.
        this.ownWaves.stream().forEach(wave -> wave.draw(g, this.robot.getTime()));
        this.enemyWaves.stream().forEach(wave -> wave.draw(g, this.robot.getTime()));
    }
}
