/*
 * Collects per-turn timings in nanoseconds for the named components, keeps the mean, the slowest
 * turn and a count of slow turns, and logs them. recordTurn is called once per turn with times in
 * componentNames order, and report logs the summary and restarts the counts.
 */
package fnh.diagnostics;

public final class TurnTimer {

    public static final String[] componentNames = {"gun", "drive", "shadow", "learn", "aim", "radar", "events"};

    private static final int lastIndex = componentNames.length - 1; // events measured but not charged to the turn

    private final Logger log = Logger.getInstance();

    private final long[] componentTimes = new long[componentNames.length];

    private long worstTotal;
    private long worstTick;
    private final long[] worstTimes = new long[componentNames.length];
    private long totalTime;
    private long turns;

    private int loggedSlow;
    private long slowCount;

    /**
     * Entries beyond times.length keep their previous values in componentTimes. The events entry
     * is stored and printed but left out of total.
     */
    public void recordTurn(final long time, final long... times) {
        long total = 0;
        for (int i = 0; i < times.length; i++) {
            componentTimes[i] = times[i];
            if (i != lastIndex) {
                total += times[i];
            }
        }
        turns++;
        totalTime += total;
        if (total > worstTotal) {
            worstTotal = total;
            worstTick = time;
            System.arraycopy(componentTimes, 0, worstTimes, 0, componentTimes.length);
        }
        // Turns over 2,000,000 ns (2 ms) are slow, and only the first 20 since the last report are
        // logged.
        if (total > 2_000_000) {
            slowCount++;
            if (loggedSlow++ < 20) {
                log.warning("Slow turn " + time + ": " + formatTimes(total, componentTimes));
            }
        }
    }

    private static String formatTimes(final long total, final long[] times) {
        // Times print in microseconds, so a total of 1,534,000 gives "1534 µs (" followed by each
        // component.
        final StringBuilder sb = new StringBuilder(String.format("%.0f µs (", total / 1000.0));
        for (int i = 0; i < componentNames.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(componentNames[i]).append(' ').append(String.format("%.0f", times[i] / 1000.0));
        }
        return sb.append(')').toString();
    }

    public void report() {
        if (turns == 0) {
            return;
        }
        log.debug(String.format("Turn time: mean %.0f µs, %d turns over %.1f ms; worst at %d: %s",
                totalTime / 1000.0 / turns, slowCount, 2.0, worstTick,
                formatTimes(worstTotal, worstTimes)));
        slowCount = turns = totalTime = worstTotal = loggedSlow = 0;
    }

}
