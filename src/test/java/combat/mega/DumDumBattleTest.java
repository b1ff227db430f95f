/*
 * Runs DumDum in real Robocode battles and checks its jobs from what the engine records: five
 * rounds against TrackFire, shared by most tests, and separate battles against SittingDuck and
 * Walls. Tests read the round consoles, the per-turn positions and radar heading, and the first
 * and last snapshot of each bullet that Battle collects. The gun test compares real hits against a
 * replay of every DumDum shot aimed head-on at the opponent's position on the turn the bullet was
 * first seen.
 */
package combat.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import robocode.control.snapshot.IBulletSnapshot;
import robocode.util.Utils;

/** DumDum's jobs, each seen in a real battle run by Robocode's engine. */
class DumDumBattleTest {
    /**
     * Matches a skipped-turn line in DumDum's console; group 1 is the turn number.
     */
    private static final Pattern SKIPPED = Pattern.compile("SYSTEM: \\S+ skipped turn (\\d+)");
    private static Battle trackFire;

    /** One battle against TrackFire, shared by the tests that read it. */
    private static synchronized Battle trackFire() {
        // The TrackFire battle is run once and reused; the lock stops two tests from starting it
        // together.
        if (trackFire == null) trackFire = Battle.run("sample.TrackFire", 5);
        return trackFire;
    }

    @Test
    void everyRoundIsPlayedWithoutAFailedTurn() {
        Battle battle = trackFire();
        assertEquals(5, battle.roundsEnded);
        String console = String.join("\n", battle.console);
        assertFalse(Pattern.compile("Turn \\d+ failed").matcher(console).find(), console);
        assertFalse(console.contains("Exception"), console);
        int skipped = 0;
        for (Matcher skip = SKIPPED.matcher(console); skip.find(); ) skipped++;
        int turns = battle.turns.stream().mapToInt(List::size).sum();
        // Skipped turns must stay under 5% of recorded turns: 5 rounds of 1000 turns allow at most
        // 249.
        assertTrue(skipped < 0.05 * turns, skipped + " skipped turns of " + turns);
        // This line only appears once the round-end report has been printed.
        assertTrue(console.contains("Turn time:"), console);
    }

    @Test
    void radarKeepsTheOpponentScanned() {
        int turns = 0, scanned = 0;
        for (int r = 0; r < 5; r++) {
            List<double[]> round = trackFire().turns.get(r);
            // A scan due on a turn the host skipped is lost, and the sweep then goes the long way
            // round: the turns up to a full sweep after a skipped one are left out.
            Set<Integer> skipped = new HashSet<>();
            Matcher skip = SKIPPED.matcher(trackFire().console.get(r));
            while (skip.find()) {
                // A skipped turn removes itself and the ten turns after it from the check.
                for (int t = 0; t <= 10; t++) skipped.add(Integer.parseInt(skip.group(1)) + t);
            }
            // After the first sweep, which takes at most 8 turns, while the opponent lives.
            for (int t = 10; t < round.size() && round.get(t)[5] == 1; t++) {
                // Turns near a skipped one are not counted at all, neither as checked nor as
                // scanned.
                if (skipped.contains(t)) continue;
                double[] now = round.get(t);
                // Radar headings are in radians, so sweep is this turn's signed radar turn in (-π,
                // π].
                double sweep = Utils.normalRelativeAngle(now[2] - round.get(t - 1)[2]);
                // atan2 of the x then the y difference gives a bearing clockwise from north, the
                // same convention as the radar heading.
                double toThem = Math.atan2(now[3] - now[0], now[4] - now[1]);
                // Where the opponent lies relative to the radar heading at the start of this
                // turn's sweep.
                double offset = Utils.normalRelativeAngle(toThem - round.get(t - 1)[2]);
                // Half the width of the opponent's box as seen from us.
                double margin = Math.atan(18 / Math.hypot(now[3] - now[0], now[4] - now[1]));
                turns++;
                // Scanned when that bearing falls inside the arc swept this turn, widened by the
                // margin on both sides and taken in either direction: a sweep of 0.3 with a margin
                // of 0.05 accepts offsets from -0.05 to 0.35.
                if (sweep >= 0 ? offset >= -margin && offset <= sweep + margin : offset <= margin && offset >= sweep - margin) {
                    scanned++;
                }
            }
        }
        // More than 500 checked turns, so the 97% ratio rests on enough turns.
        assertTrue(turns > 500, "turns " + turns);
        assertTrue(scanned > 0.97 * turns, scanned + " of " + turns);
    }

    @Test
    void movementDodgesMostOfTrackFiresBullets() {
        Battle battle = trackFire();
        assertTrue(battle.shots(false) >= 10, "shots " + battle.shots(false));
        // Strictly under 30%: of 20 TrackFire shots, at most 5 may hit.
        assertTrue(battle.hits(false) < 0.3 * battle.shots(false), battle.hits(false) + " hits of " + battle.shots(false));
    }

    @Test
    void everyRoundEndReportHasFiguresFromTheBattle() {
        String lastRound = trackFire().console.get(4).toString();
        // Group 1 of each pattern is a figure that must not be 0; some capture only the first
        // non-zero digit, as "0\\.0*([1-9])" captures 3 from 0.003.
        String[] counted = {
                "Wave calibration: (\\d+) waves", "Movement check: (\\d+)/", "Planner budget: expensive terms on (\\d+) ticks",
                "Gun reliability by phit [^:]*: shots (\\d+)", "Power rules: shots (\\d+)", "Exchange rates: enemy damage/tick 0\\.0*([1-9])",
                "Flight-time hits ours [^:]*: shots ([1-9]\\d*)", "Race fit: a [-\\d.]+ b [-\\d.]+ rounds (\\d+)",
                "Race calibration [^:]*: decisions (\\d+)", "Low-energy policy: low rounds \\d+, self-disabled \\d+, P 0\\.([1-9])",
                "Strategy: ticks fight (\\d+)", "Disabled: enemy in \\d+ of (\\d+) rounds", "Turn time: mean (\\d+)",
                "BulletGain shadow: (\\d+) samples", "\\|P\\(hit\\) conditioned - now\\| [\\d.]+ \\((\\d+)\\)",
                "P\\(hit\\) winner vs another candidate [\\d.]+ \\((\\d+)\\)"};
        for (String line : counted) {
            Matcher matcher = Pattern.compile(line).matcher(lastRound);
            assertTrue(matcher.find(), line + " missing in\n" + lastRound);
            // The first match in the last round's console decides the figure.
            assertFalse(matcher.group(1).equals("0"), line + " is 0");
        }
        // The endgame line only has to appear; it carries no checked figure.
        assertTrue(lastRound.contains("Endgame: disabled enemies"), lastRound);
    }

    @Test
    void gunBeatsSittingDuckEveryRound() {
        Battle battle = Battle.run("sample.SittingDuck", 3);
        // getFirsts counts the rounds DumDum finished first, so it must win all three.
        assertEquals(3, battle.dumdum.getFirsts());
    }

    @Test
    void gunHitsWallsMoreOftenThanAimingAtItsScannedPosition() {
        Battle battle = Battle.run("sample.Walls", 3);
        int shots = battle.shots(true);
        assertTrue(shots >= 30, "shots " + shots);
        int hits = battle.hits(true);
        int headOn = headOnHits(battle);
        // With 40 shots and 6 head-on hits, more than 12 real hits are needed, which also clears
        // 15% of shots.
        assertTrue(hits > 2 * headOn && hits > 0.15 * shots, hits + " hits, head-on " + headOn + " of " + shots);
    }

    /** How many of DumDum's shots would have hit, fired from the same place at the opponent's position. */
    static int headOnHits(Battle battle) {
        // Replays DumDum's bullets only; the opponent's are skipped below.
        int hits = 0;
        for (Map.Entry<Integer, IBulletSnapshot> shot : battle.fired.entrySet()) {
            IBulletSnapshot bullet = shot.getValue();
            if (bullet.getOwnerIndex() != battle.dumdumIndex) continue;
            int[] at = battle.firedAt.get(shot.getKey());
            List<double[]> round = battle.turns.get(at[0]);
            // The turn record on which the bullet was first seen gives the opponent's position to
            // aim at.
            double[] then = round.get(at[1]);
            // Heading is clockwise from north, so sin steps x and cos steps y.
            double heading = Math.atan2(then[3] - bullet.getX(), then[4] - bullet.getY());
            // Robocode's bullet speed: power 2 travels 14 per turn.
            double speed = 20 - 3 * bullet.getPower();
            // The replay follows the bullet only while the opponent is alive.
            for (int t = at[1] + 1; t < round.size() && round.get(t)[5] == 1; t++) {
                double x = bullet.getX() + Math.sin(heading) * speed * (t - at[1]);
                double y = bullet.getY() + Math.cos(heading) * speed * (t - at[1]);
                // A replayed bullet that leaves the 800 by 600 field has missed.
                if (x < 0 || y < 0 || x > 800 || y > 600) break;
                double[] them = round.get(t);
                // A hit when the bullet is within 18 of the opponent's centre on both axes, the
                // half width of a robot's box.
                if (Math.abs(x - them[3]) <= 18 && Math.abs(y - them[4]) <= 18) {
                    hits++;
                    break;
                }
            }
        }
        return hits;
    }
}
