/*
 * Extends the wave model with one of our own fired bullets and keeps its firing heading, so the
 * bullet can be placed as a point on a straight line rather than only as a ring.
 * EnemyTracker.recordShot creates these, the hit and miss handlers remove them by matching the
 * Bullet, and paint calls draw each turn, which joins two positionAt points.
 */
package fnh.targeting;

import app.geometry.GeoUtil;
import app.geometry.Point;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.Bullet;

/**
 * Our own bullet wave
 */
public class BulletWave extends Wave
{
    /**
     * Matched with equals against event bullets in EnemyTracker to find which wave to remove on a
     * hit, miss or bullet collision.
     */
    private final Bullet bullet;
    private final double heading;
    private boolean active = true;

    public BulletWave(final Bullet bullet, final String enemyName, final Point origin, final double heading, final double power, final long fireTime)
    {
        super(enemyName, origin, power, fireTime);
        this.bullet = bullet;
        this.heading = heading;
    }

    @Override
    public void draw(final Graphics2D g, final long time)
    {
        g.setColor(new Color(1.0f, 1.0f, 0.0f, 0.5f));
        if (time == this.fireTime)
        {
            g.drawOval((int) origin.getX(), (int) origin.getY(), 2, 2);
        }
        else
        {
            // Draws the stretch covered in the last tick, from the previous turn's position to the
            // current one.
            final Point p1 = positionAt(time - 1);
            final Point p2 = positionAt(time);
            g.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
        }
    }

    /**
     * Find the bullet position at the given time
     *
     * @return position of the bullet along its firing direction at the given time
     */
    public Point positionAt(final long time)
    {
        // At or before the fire time the bullet is kept at the origin, so a negative elapsed time
        // never moves it backwards along the heading.
        if (time <= this.fireTime)
        {
            return this.origin;
        }
        // Example: power 3 gives speed 20 - 3*3 = 11, so two ticks after firing the point is 22
        // units from the origin along the heading.
        return GeoUtil.unitVector(this.heading).scale(distanceTravelled(time)).add(this.origin);
    }

    public double getHeading()
    {
        return this.heading;
    }

    public Bullet getBullet()
    {
        return this.bullet;
    }
}
