package fnh.a.aim;

import fnh.a.h.a.features.Feature;
import fnh.a.h.a.heatmap.DensityGrid;
import fnh.a.h.a.split.SplitTree;
import fnh.targeting.EnemySnapshot;
import fnh.targeting.EnemyTracker;

/**
 * Builds feature queries from a fixed Feature layout and reads density grids for
 * them from a bound {@link SplitTree}.
 */
public final class SegmentPredictor {
    /**
     * The order of this array fixes the query indices. The three index fields below point into it.
     */
    private final Feature[] features;
    private final int tickIndex;
    private final int zeroedIndex;
    private final int valueIndex;
    private SplitTree tree;
    /**
     * Both stay null until bind().
     */
    private EnemyTracker tracker;

    /**
     * @param features    the Feature layout, one entry per query index
     * @param tickIndex   the query index that receives the tick on lookup
     * @param zeroedIndex the query index set to zero in every query
     * @param valueIndex  the query index that receives the given value
     */
    SegmentPredictor(Feature[] features, int tickIndex, int zeroedIndex, int valueIndex) {
        this.features = features;
        this.tickIndex = tickIndex;
        this.zeroedIndex = zeroedIndex;
        this.valueIndex = valueIndex;
    }

    /**
     * Sets the tree to read from and the tracker the features are evaluated against.
     *
     * @param splitTree      the tree to read grids from
     * @param enemyTracker   the tracker passed to every feature
     */
    void bind(final SplitTree splitTree, final EnemyTracker enemyTracker) {
        tree = splitTree;
        tracker = enemyTracker;
    }

    /** Whether bind() has set both the tree and the tracker. */
    public boolean isBound() { return tree != null && tracker != null; }

    /** A copy of the template with the zeroed index cleared and the value index set to the given value. */
    double[] withValue(final double[] template, final double value) {
        // Cloning leaves the template unchanged, so one template can serve many values.
        final double[] query = template.clone();
        query[zeroedIndex] = 0;
        query[valueIndex] = value;
        return query;
    }

    /** Evaluates every feature for the given snapshots and returns the query with the given value in. */
    public double[] predict(final EnemySnapshot us, final EnemySnapshot enemy, final double value) {
        final double[] query = new double[features.length];
        for (int index = 0; index < features.length; index++)
            query[index] = features[index].evaluate(tracker, us, enemy, enemy);
        // The zeroed index is cleared after evaluation, overriding whatever its feature returned.
        return withValue(query, value);
    }

    /** Sets the tick into the query and returns the tree's grid for it. */
    DensityGrid lookupForward(final double[] query, final int tick) {
        // Writes into the caller's array, so the query's tick slot changes in place.
        query[tickIndex] = tick;
        return tree.gridFor(query);
    }

    /** Sets the tick into the query and returns the tree's peeked grid for it. */
    public DensityGrid lookupBackward(final double[] query, final int tick) {
        query[tickIndex] = tick;
        // Same in-place write as lookupForward, but reads with peekGrid instead of gridFor.
        return tree.peekGrid(query);
    }
}
