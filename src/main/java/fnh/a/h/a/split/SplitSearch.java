package fnh.a.h.a.split;

import java.util.List;

/**
 * State for evaluating which splitter to (possibly) use. Requires main and candidate grids to be filled out,
 * which might be outside this search's responsibilities.
 * <p>
 * Tracks a snapshot of pending samples and scanning progress through the
 * feature × sample scoring loop. Discarded once the best split is chosen.
 */
final class SplitSearch {
    final List<Sample> samples;
    double logLoss = 0;
    boolean sweepDone = false;
    int candidateCursor = 0;
    int sampleCursor = 0;
    double partialLoss = 0;
    /**
     * A split must lower the average loss by more than 0.01 per sample to win.
     */
    double bestGain = 0.01;
    /**
     * -1 means no candidate beat the starting gain.
     */
    int bestCandidate = -1;

    SplitSearch(List<Sample> samples) {
        this.samples = samples;
    }
}
