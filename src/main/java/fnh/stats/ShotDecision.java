package fnh.stats;

/** The endgame's choice for a shot: fire as usual, or hold and wait. */
public enum ShotDecision {
    NORMAL, WAIT
}
