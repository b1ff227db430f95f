package app.gun.gain;

import fnh.diagnostics.Logger;

/**
 * Decides whether the bullet gain is on for the current round.  The first six rounds turn it on
 * in rounds 1, 3 and 5; after that it follows the preferred setting, inverted every tenth round.
 *
 * The preference is a proportion test on hit rate (on better by more than two standard errors)
 * together with a guard that the mean balance per round with it on is at most ten worse.
 */
public final class GainGate {

  private static final Logger log = Logger.getInstance();
  /**
   * Index 0 holds the counts with the gain off and index 1 with it on.
   */
  private static final int[] offRounds = new int[2];
  private static final double[] gainBalance = new double[2];
  private static final int[] gateTrials = new int[2];
  private static final int[] gateHits = new int[2];
  private static boolean gateOn;
  private static boolean preferOn;
  private static int roundCount;
  /* Opening rounds in which the gain is on. */
  static final int[] sampleOffsets = {1, 3, 5};

  public static boolean isGateOn() {
    // Rounds 0 to 5 are the opening rounds, with the gain on only in rounds 1, 3 and 5.
    if (roundCount < 6) {
      gateOn = false;
      for (int sample : sampleOffsets) {
        gateOn |= sample == roundCount;
      }
    } else {
      preferOn = favorsOn();
      /* Every tenth round runs against the preference. */
      gateOn = (roundCount - 6) % 10 == 9 ^ preferOn;
    }
    return gateOn;
  }

  /* Hit rate significantly higher with the gain on, and its mean balance not more than ten
     below that with it off. */
  static boolean favorsOn() {
    // With no trials or rounds on either side, off is preferred.
    if (gateTrials[0] == 0 || gateTrials[1] == 0 || offRounds[0] == 0 || offRounds[1] == 0) {
      return false;
    }
    double onRate = (double) gateHits[1] / gateTrials[1];
    double offRate = (double) gateHits[0] / gateTrials[0];
    double pooled = (double) (gateHits[0] + gateHits[1]) / (gateTrials[0] + gateTrials[1]);
    double se = Math.sqrt(pooled * (1 - pooled) * (1.0 / gateTrials[0] + 1.0 / gateTrials[1]));
    // If the pooled rate is 0 or 1, se is 0, z is 0 and off is preferred.
    double z = se > 0 ? (onRate - offRate) / se : 0;
    double onAvg = gainBalance[1] / offRounds[1];
    double offAvg = gainBalance[0] / offRounds[0];
    return z > 2.0 && onAvg >= offAvg - 10;
  }

  /* Counts a trial for the given setting, and a hit if there was one. */
  public static void recordTrial(boolean on, boolean hit) {
    int side = on ? 1 : 0;
    gateTrials[side]++;
    if (hit) {
      gateHits[side]++;
    }
  }

  public static void recordRound(double nowGain, double otherGain) {
    // The round is credited to the setting last returned by isGateOn, so call this after isGateOn
    // in each round.
    int side = gateOn ? 1 : 0;
    offRounds[side]++;
    gainBalance[side] += nowGain - otherGain;
    roundCount++;
    log.debug(
        String.format(
            "BulletGain gate: round %s, balance %+.1f; off %d rounds %+.1f hit %d/%d, on %d rounds %+.1f hit %d/%d; prefer %s",
            gateOn ? "on" : "off",
            nowGain - otherGain,
            offRounds[0],
            offRounds[0] == 0 ? 0 : gainBalance[0] / offRounds[0],
            gateHits[0],
            gateTrials[0],
            offRounds[1],
            offRounds[1] == 0 ? 0 : gainBalance[1] / offRounds[1],
            gateHits[1],
            gateTrials[1],
            favorsOn() ? "on" : "off"));
  }
}
