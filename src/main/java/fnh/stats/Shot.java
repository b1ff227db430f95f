/*
 * Immutable record of one fired bullet with the hit chance, power and distance used when it was
 * fired. It stays in GunReliability's pending list until its outcome settles it.
 */
package fnh.stats;

import java.util.Objects;

import robocode.Bullet;

final class Shot {
    final Bullet bullet;
    final double pHit;
    final double power;
    final double distance;

    Shot(Bullet bullet, double pHit, double power, double distance) {
        this.bullet = bullet;
        this.pHit = pHit;
        this.power = power;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Shot)) {
            return false;
        } else {
            Shot other = (Shot)o;
            // Value equality over all four fields, using Double.compare so that NaN fields match.
            // hashCode mixes the same fields to stay consistent with it.
            return Objects.equals(this.bullet, other.bullet) && Double.compare(this.pHit, other.pHit) == 0 && Double.compare(this.power, other.power) == 0 && Double.compare(this.distance, other.distance) == 0;
        }
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(this.bullet);
        result = 31 * result + Double.hashCode(this.pHit);
        result = 31 * result + Double.hashCode(this.power);
        result = 31 * result + Double.hashCode(this.distance);
        return result;
    }

    @Override
    public String toString() {
        return "Shot[bullet=" + this.bullet + ", pHit=" + this.pHit + ", power=" + this.power + ", distance=" + this.distance + "]";
    }
}
