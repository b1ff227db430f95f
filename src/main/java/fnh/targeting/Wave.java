package fnh.targeting;

import app.geometry.Point;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.Rules;

/**
 * A bullet wave
 */
public class Wave
{
    protected String enemyName;
    protected Point origin;
    protected double power;
    protected long fireTime;

    public Wave(final String enemyName, final Point firePoint, final double power, final long fireTime)
    {
        this.enemyName = enemyName;
        origin = firePoint;
        this.power = power;
        this.fireTime = fireTime;
    }

    /**
     * Get the name of the robot that fired this wave
     *
     * @return name
     */
    public String getEnemyName()
    {
        return this.enemyName;
    }

    /**
     * Get the origin of the wave
     */
    public Point getOrigin()
    {
        return this.origin;
    }

    public double getPower()
    {
        return this.power;
    }

    public long getFireTime()
    {
        return this.fireTime;
    }

    public double getSpeed()
    {
        return Rules.getBulletSpeed(this.power);
    }

    /**
     * Find how far a bullet has traveled in the time since it's been fired
     *
     * @return distance
     */
    public double distanceTravelled(final long time)
    {
        // Linear in elapsed ticks. For example, power 3 gives a speed of 20 - 3*3 = 11, so 5 ticks
        // after firing the distance is 55. Times before fireTime give a negative distance.
        return getSpeed() * (time - this.fireTime);
    }

    /**
     * This bullet hit a given point at a given time?
     *
     * @return true if this bullet hit
     */
    public boolean isHitBy(final Point position, final long time)
    {
        // Only the distance from the origin is compared, so any point within 20 of the wave front
        // counts, whatever the direction.
        if (Math.abs(this.origin.distanceTo(position) - distanceTravelled(time)) < 20)
        {
            // the bullet might have hit the robot
            return true;
        }
        return false;
    }

    public void draw(final Graphics2D g, final long time)
    {
        // Nothing is drawn on or before the firing tick, which also keeps the time - 1 radius from
        // going negative.
        if (time <= this.fireTime)
        {
            return;
        }
        g.setColor(new Color(1.0f, 1.0f, 0.0f, 0.2f));

        // Two rings are drawn, for the previous and the current tick, marking the band the bullet
        // swept this tick.
        final int distance = (int) distanceTravelled(time - 1);
        g.drawOval((int) this.origin.getX() - distance, (int) this.origin.getY() - distance, distance * 2, distance * 2);

        final int nextDistance = (int) distanceTravelled(time);
        g.drawOval((int) this.origin.getX() - nextDistance, (int) this.origin.getY() - nextDistance, nextDistance * 2, nextDistance * 2);
    }
}
