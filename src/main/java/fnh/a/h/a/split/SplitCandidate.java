/*
 * Pairs a feature index and threshold with grids for samples below the threshold (left) and the
 * rest (right).
 */
package fnh.a.h.a.split;

import fnh.a.h.a.heatmap.DensityGrid;

/**
 * A candidate split condition tracking left/right grids.
 */
final class SplitCandidate {
    final int featureIndex;
    final double threshold;
    /**
     * Cell layout matches the tree's grids, so their densities compare directly.
     */
    final DensityGrid leftGrid = new DensityGrid(10, 121);
    final DensityGrid rightGrid = new DensityGrid(10, 121);

    SplitCandidate(int featureIndex, double threshold) {
        this.featureIndex = featureIndex;
        this.threshold = threshold;
    }
}
