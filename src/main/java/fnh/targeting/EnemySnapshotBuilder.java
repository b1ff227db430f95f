/*
 * Gathers the latest readings for one robot and turns them into an EnemySnapshot when asked. Every
 * "previous" field of the snapshot and both running counters come from the snapshot passed to
 * setPrevious. EnemyTracker keeps one builder per robot name and calls setPrevious(build()) before
 * it applies a new scan or status, so each snapshot compares against the one before it. The
 * defaults (energy 100, gun heat 3, direction +1) apply until real readings arrive.
 */
package fnh.targeting;

import app.geometry.Point;

public class EnemySnapshotBuilder
{
    private String name;
    private Point position;
    /**
     * Null until setPrevious is called; while null, build copies each current value into the
     * matching previous field.
     */
    private EnemySnapshot previous;
    private double heading = 0;
    private double velocity = 0;
    private double direction = 1;
    private boolean wallStuck = false;
    private boolean rammed = false;
    private double energy = 100;
    private double lastBulletPower = 0;
    private double gunHeat = 3;
    private double energyDrop = 0;
    private long time = 0;

    public EnemySnapshotBuilder setName(final String name)
    {
        this.name = name;
        return this;
    }

    public EnemySnapshotBuilder setPosition(final Point position)
    {
        this.position = position;
        return this;
    }

    public EnemySnapshotBuilder setPrevious(final EnemySnapshot previous)
    {
        this.previous = previous;
        return this;
    }

    public EnemySnapshotBuilder setHeading(final double heading)
    {
        this.heading = heading;
        return this;
    }

    public EnemySnapshotBuilder setVelocity(final double velocity)
    {
        this.velocity = velocity;
        // A zero velocity leaves direction alone: -5 sets it to -1, and a later 0 keeps -1.
        if (velocity != 0)
        {
            this.direction = Math.signum(velocity);
        }
        return this;
    }

    public EnemySnapshotBuilder setWallStuck(final boolean wallStuck)
    {
        this.wallStuck = wallStuck;
        return this;
    }

    public EnemySnapshotBuilder setRammed(final boolean rammed)
    {
        this.rammed = rammed;
        return this;
    }

    public EnemySnapshotBuilder setEnergy(final double energy)
    {
        this.energy = energy;
        return this;
    }

    public EnemySnapshotBuilder setLastBulletPower(final double lastBulletPower)
    {
        this.lastBulletPower = lastBulletPower;
        return this;
    }

    public EnemySnapshotBuilder setGunHeat(final double gunHeat)
    {
        this.gunHeat = gunHeat;
        return this;
    }

    public EnemySnapshotBuilder setEnergyDrop(final double energyDrop)
    {
        this.energyDrop = energyDrop;
        return this;
    }

    public EnemySnapshotBuilder setTime(final long time)
    {
        this.time = time;
        return this;
    }

    public EnemySnapshot build()
    {
        // firePower uses this reading's energy drop if it is positive, otherwise the previous
        // snapshot's firePower, otherwise 1.1. previousTime is 0 without a previous snapshot.
        return new EnemySnapshot(this.name, this.position, this.previous != null ? this.previous.position : this.position, this.heading,
                this.previous != null ? this.previous.heading : this.heading, this.velocity, this.previous != null ? this.previous.velocity : this.velocity, this.direction,
                this.previous != null ? this.previous.direction : this.direction, this.wallStuck, this.rammed, this.energy,
                this.previous != null ? this.previous.energy : this.energy, this.lastBulletPower, this.gunHeat, this.energyDrop, this.time,
                this.previous != null ? this.previous.time : 0, computeStopTime(), computeShotTime(), this.energyDrop > 0 ? this.energyDrop : this.previous != null ? this.previous.firePower : 1.1);
    }

    private long computeShotTime()
    {
        // A detected shot restarts the count at 0.
        if (this.energyDrop > 0)
        {
            return 0;
        }
        if (this.previous == null)
        {
            // With no history the count starts high, at 1000.
            return 1000;
        }
        // Example: previous shotTime 3 at time 40, now time 45, gives 8. A time earlier than the
        // previous one adds nothing instead of subtracting.
        return previous.shotTime + Math.max(0, this.time - this.previous.time);
    }

    private long computeStopTime()
    {
        if (this.previous == null)
        {
            // The first reading sets stopTime to the current time rather than to 0.
            return this.time;
        }
        // Compares absolute speeds, so slowing from -8 to -6 resets the count just as 8 to 6 does.
        if (Math.abs(this.velocity) < Math.abs(this.previous.velocity))
        {
            return 0;
        }
        return this.previous.stopTime + Math.max(0, this.time - this.previous.time);
    }

    public String getName()
    {
        return this.name;
    }

    public Point getPosition()
    {
        return this.position;
    }

    public double getVelocity()
    {
        return this.velocity;
    }

    public double getEnergy()
    {
        return this.energy;
    }

    public double getGunHeat()
    {
        return this.gunHeat;
    }
}
