package fnh.a.h.a.heatmap;

/**
 * A continuous 2D weight function for {@link DensityGrid#lineWeight(double, double, double, double, WeightFunction)}.
 * Evaluated along a line.
 */
public interface WeightFunction {
    /**
     * Weight at point (x, y); lineWeight accumulates it along a segment.
     */
    double weight(double x, double y);
}
