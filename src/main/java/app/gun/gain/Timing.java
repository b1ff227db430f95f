/*
 * Selects which Tally field an evaluated aim's hit probability fills.
 */
package app.gun.gain;

enum Timing {
  CONDITIONED,
  NOW,
  OTHER
}
