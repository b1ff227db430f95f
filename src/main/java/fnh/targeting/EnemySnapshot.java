/*
 * Holds one immutable reading of a robot, either an enemy or our own robot, plus the values from
 * the reading before it, so change in heading and velocity come from a single object. Instances
 * come from EnemySnapshotBuilder.build or from copying an existing one. The geometry helpers cast
 * a ray or an arc from the position along the travel direction to the field edges, and they take
 * the field size from an EnemyTracker. A copy shares the same field values, including the same
 * Point references.
 */
package fnh.targeting;

import app.geometry.GeoUtil;
import app.geometry.BoundaryHit;
import app.geometry.Point;
import app.geometry.RayBoundary;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Snapshot of enemy info at a point in time. This info is immutable.
 */
public class EnemySnapshot
{
    private final String name;
    /**
     * Package-private so the builder can read it when this snapshot serves as the previous one.
     */
    final Point position;
    private final Point previousPosition;
    final double heading;
    private final double previousHeading;
    final double velocity;
    private final double previousVelocity;
    /**
     * Keeps the sign of the last nonzero velocity, so a stopped robot still reports the direction
     * it last moved.
     */
    final double direction; // +1 or -1
    private final double previousDirection; // +1 or -1
    private final boolean wallStuck;
    private final boolean rammed;
    final double energy;
    private final double previousEnergy;
    private final double lastBulletPower; // 0=not hit
    private final double gunHeat; // 0=can fire
    /**
     * Bullet power inferred from the energy drop at this reading, or 0 when no shot was detected.
     */
    private final double energyDrop;
    final long time;
    /**
     * 0 when the snapshot was built without a previous one.
     */
    private final long previousTime;
    /**
     * Ticks since the robot last lost speed; it resets to 0 whenever the absolute velocity falls
     * below the previous reading's.
     */
    final long stopTime;
    /**
     * Ticks since the last detected shot; it starts at 1000 when there is no history.
     */
    final long shotTime;
    /**
     * Power of the most recent detected shot, carried forward from earlier snapshots, defaulting
     * to 1.1 before any shot is seen.
     */
    final double firePower;

    /**
     * Copies field by field; object fields such as the positions are shared, not duplicated.
     */
    public EnemySnapshot(final EnemySnapshot en)
    {
        this.name = en.name;
        this.position = en.position;
        this.previousPosition = en.previousPosition;
        this.heading = en.heading;
        this.previousHeading = en.previousHeading;
        this.velocity = en.velocity;
        this.previousVelocity = en.previousVelocity;
        this.direction = en.direction;
        this.previousDirection = en.previousDirection;
        this.wallStuck = en.wallStuck;
        this.rammed = en.rammed;
        this.energy = en.energy;
        this.previousEnergy = en.previousEnergy;
        this.lastBulletPower = en.lastBulletPower;
        this.gunHeat = en.gunHeat;
        this.energyDrop = en.energyDrop;
        this.time = en.time;
        this.previousTime = en.previousTime;
        this.stopTime = en.stopTime;
        this.shotTime = en.shotTime;
        this.firePower = en.firePower;
    }

    /**
     * Package-private so that only the builder in this package assembles a snapshot from raw
     * values.
     */
    EnemySnapshot(final String name, final Point pos, final Point prevPos, final double heading, final double prevHeading, final double velocity, final double prevVelocity,
            final double direction, final double prevDirection, final boolean wallStuck, final boolean rammed, final double energy, final double prevEnergy,
            final double lastBulletPower, final double gunHeat, final double energyDrop, final long time, final long prevTime, final long stopTime, final long shotTime,
            final double firePower)
    {
        this.name = name;
        this.position = pos;
        this.previousPosition = prevPos;
        this.heading = heading;
        this.previousHeading = prevHeading;
        this.velocity = velocity;
        this.previousVelocity = prevVelocity;
        this.direction = direction;
        this.previousDirection = prevDirection;
        this.wallStuck = wallStuck;
        this.rammed = rammed;
        this.energy = energy;
        this.previousEnergy = prevEnergy;
        this.lastBulletPower = lastBulletPower;
        this.gunHeat = gunHeat;
        this.energyDrop = energyDrop;
        this.time = time;
        this.previousTime = prevTime;
        this.stopTime = stopTime;
        this.shotTime = shotTime;
        this.firePower = firePower;
    }

    public String getName()
    {
        return this.name;
    }

    public Point getPosition()
    {
        return position;
    }

    public double getHeading()
    {
        return this.heading;
    }

    public double getPreviousHeading()
    {
        return this.previousHeading;
    }

    /**
     * Adds 180 when moving backwards, so the result is the direction of travel; the sum is not
     * wrapped, so heading 270 in reverse gives 450.
     */
    public double getFacing()
    {
        return getDirection() < 0 ? getHeading() + 180 : getHeading();
    }

    /**
     * Heading minus the previous heading, passed through GeoUtil.normalizeAngle; it is 0 when the
     * builder had no previous snapshot, since both headings are then equal.
     */
    public double getHeadingChange()
    {
        return GeoUtil.normalizeAngle(this.heading - getPreviousHeading());
    }

    public double getVelocity()
    {
        return this.velocity;
    }

    /**
     * Change per reading, not per tick: slowing from 8 to 6 gives -2. It is 0 for a first
     * snapshot.
     */
    public double getAcceleration()
    {
        return this.velocity - this.previousVelocity;
    }

    public double getDirection()
    {
        return this.direction;
    }

    public boolean isWallStuck()
    {
        return wallStuck;
    }

    public boolean isRammed()
    {
        return this.rammed;
    }

    public double getEnergy()
    {
        return energy;
    }

    public long getTime()
    {
        return time;
    }

    public long getStopTime()
    {
        return stopTime;
    }

    public long getShotTime()
    {
        return shotTime;
    }

    public double getFirePower()
    {
        return firePower;
    }

    /**
     * Find the arc of safety
     *
     * @return margin
     */
    public double getSafeMargin()
    {
        // Shrinks linearly with speed: 10 when stopped, 10 - 0.75*8 = 4 at top speed 8.
        return 10 - 0.75 * Math.abs(this.velocity);
    }

    public double getForwardAngle(final EnemyTracker et)
    {
        return getForwardIntercept(et).getAngle();
    }

    public double getReverseAngle(final EnemyTracker et)
    {
        return getReverseIntercept(et).getAngle();
    }

    /**
     * Casts a ray from the position along the travel direction to the field boundary.
     */
    public BoundaryHit getForwardIntercept(final EnemyTracker et)
    {
        return RayBoundary.distanceToBoundary(position, getFacing(), et.getFieldWidth(), et.getFieldHeight());
    }

    /**
     * The same ray as the forward intercept, but turned by 180 degrees, pointing away from the
     * travel direction.
     */
    public BoundaryHit getReverseIntercept(final EnemyTracker et)
    {
        return RayBoundary.distanceToBoundary(position, getFacing() + 180, et.getFieldWidth(), et.getFieldHeight());
    }

    /**
     * Passes false as the arc direction flag; getReverseOrbitalAim is identical except that it
     * passes true.
     */
    public BoundaryHit getOrbitalAim(final EnemyTracker et, final Point gunPosition)
    {
        return RayBoundary.arcExit(this.position, gunPosition, getFacing(), false, et.getFieldWidth(), et.getFieldHeight());
    }

    public BoundaryHit getReverseOrbitalAim(final EnemyTracker et, final Point gunPosition)
    {
        return RayBoundary.arcExit(this.position, gunPosition, getFacing(), true, et.getFieldWidth(), et.getFieldHeight());
    }

    public void paint(final Graphics2D g)
    {
        g.setColor(new Color(1.0f, 0.0f, 0.0f, 0.1f));
        // A 40 by 40 square centred on the position.
        g.fillRect((int) this.position.getX() - 20, (int) this.position.getY() - 20, 40, 40);
        // A 40-unit line from the centre along the travel direction.
        final Point p = GeoUtil.unitVector(getFacing()).scale(40).add(this.position);
        g.drawLine((int) this.position.getX(), (int) this.position.getY(), (int) p.getX(), (int) p.getY());
    }

    /**
     * Make a copy of this enemy snapshot.
     */
    public EnemySnapshot copy()
    {
        return new EnemySnapshot(this);
    }

    /**
     * Returns copy() instead of calling super.clone, so no CloneNotSupportedException can arise.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}
