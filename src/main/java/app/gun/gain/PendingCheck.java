package app.gun.gain;

import fnh.a.h.a.heatmap.DensityGrid;
import app.geometry.Point;
import fnh.movement.MoveState;

/* A sampled fire: the conditioned and current grids, the frame they are expressed in, the
   survey time at which it is scored, and the planned state it depends on. */
final class PendingCheck {
  final DensityGrid conditionedBuffer;
  final DensityGrid nowBuffer;
  final Point origin;
  final double heading;
  final long fireTime;
  final long landTime;
  final MoveState state;
  /**
   * This is set when our state at landTime matches the planned state. Only samples with hit set
   * are scored against the survey.
   */
  boolean hit;

  PendingCheck(DensityGrid conditionedBuffer, DensityGrid nowBuffer, Point origin, double heading, long fireTime, long landTime, MoveState state) {
    this.conditionedBuffer = conditionedBuffer;
    this.nowBuffer = nowBuffer;
    this.origin = origin;
    this.heading = heading;
    this.fireTime = fireTime;
    this.landTime = landTime;
    this.state = state;
  }
}
