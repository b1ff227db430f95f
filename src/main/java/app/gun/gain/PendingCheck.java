package app.gun.gain;

import fnh.a.h.a.heatmap.DensityGrid;
import app.geometry.Point;
import fnh.movement.MoveState;

/* A sampled fire: the conditioned and current grids, the frame they are expressed in, the
   survey time at which it is scored, and the planned state it depends on. */
final class PendingCheck {
  final DensityGrid conditionedGrid;
  final DensityGrid nowGrid;
  final Point origin;
  final double heading;
  final long surveyTime;
  final long stateTime;
  final MoveState state;
  /**
   * This is set when our state at stateTime matches the planned state. Only followed samples
   * are scored against the survey.
   */
  boolean followed;

  PendingCheck(DensityGrid conditionedGrid, DensityGrid nowGrid, Point origin, double heading, long surveyTime, long stateTime, MoveState state) {
    this.conditionedGrid = conditionedGrid;
    this.nowGrid = nowGrid;
    this.origin = origin;
    this.heading = heading;
    this.surveyTime = surveyTime;
    this.stateTime = stateTime;
    this.state = state;
  }
}
