package app.gun.gain;

import app.geometry.Point;

/* A queued aim evaluation and the tally its result is recorded in. */
final class AimCheck {
  Tally tally;
  /**
   * The timing selects which field of tally receives the hit probability.
   */
  Timing timing;
  Point origin;
  double[] profile;
  int offset;
  long startTime;
  Point target;
  double facing;
  double power;
  double width;
  double height;
}
