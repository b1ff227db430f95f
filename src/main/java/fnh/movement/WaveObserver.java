package fnh.movement;

import java.util.List;

/**
 * Receives the movement context together with a list of waves.
 */
public interface WaveObserver {

    /**
     * @param target  the current movement context
     * @param enemyWaves  list of waves
     */
    void observe(TargetContext target, List enemyWaves);
}
