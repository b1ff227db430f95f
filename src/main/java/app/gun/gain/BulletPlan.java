package app.gun.gain;

import robocode.Bullet;
import app.geometry.Point;
import fnh.targeting.BulletWave;
import fnh.targeting.EnemySnapshot;

/* One bullet in the air, with the range of ticks over which it is integrated. */
final class BulletPlan {
  final Bullet bullet;
  final Point origin;
  final double angle;
  final double speed;
  final double power;
  final long fireTime;
  final int minTick;
  final int maxTick;

  BulletPlan(BulletWave wave, int minTick, int maxTick) {
    this.bullet = wave.getBullet();
    this.origin = wave.getOrigin();
    this.angle = wave.getHeading();
    this.speed = wave.getSpeed();
    this.power = wave.getPower();
    this.fireTime = wave.getFireTime();
    this.minTick = minTick;
    this.maxTick = maxTick;
  }

  static BulletPlan plan(BulletWave wave, long now, EnemySnapshot self) {
    // With now 100, a fire at 95 and a survey at 100, the window runs from lo 6 to hi 77. An empty
    // window gives null.
    int lo = (int) (now - wave.getFireTime()) + 1;
    int hi = (int) (self.getTime() + 72L - wave.getFireTime());
    if (lo < 1) {
      lo = 1;
    }
    if (hi < lo) {
      return null;
    }
    return new BulletPlan(wave, lo, hi);
  }

  /* Tick t since firing as ticks after now, clamped to 1..72. */
  int clampTick(int t, long now) {
    // With a fire at 95 and now 100, t 6 gives 1 and t 80 is capped at 72.
    return (int) Math.max(1, Math.min(72L, fireTime + t - now));
  }
}
