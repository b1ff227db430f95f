/*
 * Holds an observed bullet, the tick it was seen and whether it hit us, with equality over all
 * three fields.
 */
package app.wave.track;

import java.util.Objects;

import robocode.Bullet;

/* A seen enemy bullet, queued until it is matched to a wave. */
final class SeenBullet {
  final Bullet bullet;
  final long time;
  final boolean hitUs;

  SeenBullet(Bullet bullet, long time, boolean hitUs) {
    this.bullet = bullet;
    this.time = time;
    this.hitUs = hitUs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SeenBullet)) {
      return false;
    }
    SeenBullet other = (SeenBullet) o;
    // Objects.equals makes two null bullets equal and otherwise defers to the bullet's own equals.
    return Objects.equals(bullet, other.bullet) && time == other.time && hitUs == other.hitUs;
  }

  @Override
  public int hashCode() {
    // Folds the three field hashes with multiplier 31, consistent with equals.
    return 31 * (31 * Objects.hashCode(bullet) + Long.hashCode(time)) + Boolean.hashCode(hitUs);
  }

  @Override
  public String toString() {
    return "SeenBullet[bullet=" + bullet + ", time=" + time + ", hitUs=" + hitUs + "]";
  }
}
