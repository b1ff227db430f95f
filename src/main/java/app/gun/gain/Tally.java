package app.gun.gain;

/* Aim results for one check, by timing. */
final class Tally {
  double conditioned;
  double now;
  double other;
  /**
   * hasOther tells a real result apart from the default 0 in other.
   */
  boolean hasOther;
}
