package combat.mega;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundEndedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * A real battle of DumDum against one sample robot through Robocode's control API, in the Robocode
 * home the build lays out under target/robocode. Keeps DumDum's console per round, both robots'
 * state per turn and every bullet's first and last state.
 */
final class Battle extends BattleAdaptor {
    private static RobocodeEngine engine;

    /** DumDum's console, one entry per round. */
    final List<StringBuilder> console = new ArrayList<>();
    /** Per round, per turn: {x, y, radar heading} of DumDum, then {x, y, 1 if alive} of the opponent. */
    final List<List<double[]>> turns = new ArrayList<>();
    /** Bullets by round and id: the snapshot when first seen, and when last seen. */
    final Map<Integer, IBulletSnapshot> fired = new HashMap<>();
    final Map<Integer, IBulletSnapshot> ended = new HashMap<>();
    /** Round and turn each bullet was first seen on. */
    final Map<Integer, int[]> firedAt = new HashMap<>();
    int roundsEnded;
    int dumdumIndex;
    BattleResults dumdum;

    static synchronized Battle run(String opponent, int rounds) {
        if (engine == null) {
            engine = new RobocodeEngine(new File("target/robocode"));
        }
        Battle battle = new Battle();
        RobotSpecification[] robots = engine.getLocalRepository("combat.mega.DumDum*," + opponent);
        if (robots.length != 2) throw new IllegalStateException("robots not found: " + robots.length);
        engine.addBattleListener(battle);
        try {
            engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), robots), true);
        } finally {
            engine.removeBattleListener(battle);
        }
        return battle;
    }

    @Override
    public void onTurnEnded(TurnEndedEvent event) {
        int round = event.getTurnSnapshot().getRound();
        if (console.size() <= round) {
            console.add(new StringBuilder());
            turns.add(new ArrayList<>());
        }
        IRobotSnapshot us = null, them = null;
        for (IRobotSnapshot robot : event.getTurnSnapshot().getRobots()) {
            if (robot.getName().startsWith("combat.mega.DumDum")) us = robot;
            else them = robot;
        }
        dumdumIndex = us.getRobotIndex();
        if (us.getOutputStreamSnapshot() != null) console.get(round).append(us.getOutputStreamSnapshot());
        turns.get(round).add(new double[]{us.getX(), us.getY(), us.getRadarHeading(), them.getX(), them.getY(),
                them.getState().isAlive() ? 1 : 0});
        for (IBulletSnapshot bullet : event.getTurnSnapshot().getBullets()) {
            int id = round * 100_000 + bullet.getBulletId();
            if (fired.putIfAbsent(id, bullet) == null) firedAt.put(id, new int[]{round, turns.get(round).size() - 1});
            ended.put(id, bullet);
        }
    }

    @Override
    public void onRoundEnded(RoundEndedEvent event) {
        roundsEnded++;
    }

    @Override
    public void onBattleCompleted(BattleCompletedEvent event) {
        for (BattleResults result : event.getIndexedResults()) {
            if (result.getTeamLeaderName().startsWith("combat.mega.DumDum")) dumdum = result;
        }
    }

    /** Bullets fired by DumDum (ours) or by the opponent. */
    int shots(boolean ours) {
        return (int) fired.values().stream().filter(b -> (b.getOwnerIndex() == dumdumIndex) == ours).count();
    }

    /** Bullets of DumDum (ours) or of the opponent that hit the other robot. */
    int hits(boolean ours) {
        return (int) ended.values().stream()
                .filter(b -> (b.getOwnerIndex() == dumdumIndex) == ours && b.getState() == BulletState.HIT_VICTIM)
                .count();
    }
}
