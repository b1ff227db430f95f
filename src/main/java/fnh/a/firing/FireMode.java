package fnh.a.firing;

/** What the robot does with its gun this turn; chosen each turn by FireTracker. */
public enum FireMode {
    FIGHT, RAM, CANNOT_FIRE;

    public static FireMode[] allModes() { return values(); }
}
