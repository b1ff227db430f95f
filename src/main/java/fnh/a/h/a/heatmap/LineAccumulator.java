package fnh.a.h.a.heatmap;

import app.geometry.LineRasterizer;

/**
 * Sums, along a segment in grid coordinates, each cell's share of the grid's points times the
 * line's coverage of the cell and the weight at the cell centre; used by
 * {@link DensityGrid#lineWeight}.
 */
final class LineAccumulator extends LineRasterizer {
    private final DensityGrid grid;
    private final WeightFunction weight;
    private double total;

    LineAccumulator(DensityGrid grid, WeightFunction weight) {
        this.grid = grid;
        this.weight = weight;
    }

    void add(double x1, double y1, double x2, double y2) {
        drawLine(x1, y1, x2, y2);
    }

    @Override
    protected void plot(int x, int y, double coverage) {
        // Cells off the grid hold no points.
        if (x < 0 || y < 0 || x >= grid.gridSize || y >= grid.gridSize) return;
        int count = grid.cellValue(x, y);
        if (count == 0) return;
        // Cell centres sit on integer grid coordinates; the weight takes real coordinates.
        total += coverage * count / grid.pointCount
                * weight.weight((x - grid.halfSize + 0.5) * grid.cellSize, (y - grid.halfSize + 0.5) * grid.cellSize);
    }

    double total() {
        return total;
    }
}
