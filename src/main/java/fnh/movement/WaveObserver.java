package fnh.movement;

import java.util.List;

/**
 * Adds candidate plans for the movement context to a list.
 */
public interface WaveObserver {

    /**
     * @param ctx  the current movement context
     * @param candidates  the list the plans are added to
     */
    void observe(TargetContext ctx, List candidates);
}
