package fnh.a.h.a.heatmap;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Square grid of point counts centred on the origin. Counts start in a sparse char-keyed hash map
 * and move to a dense array once that map would get too large.
 */
public class DensityGrid {
    /**
     * Points are rounded to the closest multiple of {@link DensityGrid#cellSize}, then squashed into
     * one of these cells. The value of each cell represents the local density if point at the
     * center. Dimension must be odd.
     */
    final int gridSize;
    /** Real unit represented by each grid cell. */
    final int cellSize;
    /** Half gridSize, used to translate between coordinate spaces. */
    final double halfSize;
    private final int cellCount;

    // Sparse hash map: keys[i] == 0 means empty, key = cellIndex + 1 (values.length must be a power of 2)
    private char[] keys;
    private int[] values;
    private int filledCells;
    private int shift;

    // Dense array: used when the grid has too many cells for char keys,
    // or once the sparse map has grown too large (see isDense()).
    private int[] denseCounts;

    /** Number of points added to the grid. */
    int pointCount;
    private int maxCount = 0;

    public DensityGrid(int cellSize, int gridSize) {
        this.cellSize = cellSize;
        this.gridSize = gridSize;
        this.halfSize = gridSize / 2.0;
        cellCount = gridSize * gridSize;

        // Sparse keys are cellIndex + 1 stored in a char, so every key must stay below
        // Character.MAX_VALUE. A 121x121 grid (14641 cells) starts sparse.
        if (cellCount >= Character.MAX_VALUE) {
            denseCounts = new int[cellCount];
        }
    }

    public void add(double x, double y) {
        // Further points are dropped, so pointCount and the divisor in density() never overflow.
        if (pointCount == Integer.MAX_VALUE) return;

        // Coordinates outside the grid make index() throw. Values up to one cell past the low edge
        // truncate to cell 0 and are counted there.
        int cx = toCell(x);
        int cy = toCell(y);

        int index = index(cx, cy);

        int newCellValue;

        if (isDense()) {
            newCellValue = ++denseCounts[index];
        } else {
            newCellValue = increment(index);
        }

        maxCount = Math.max(maxCount, newCellValue);
        pointCount++;
    }

    /**
     * Fraction of all points in the 3x3 neighbourhood, divided by 9. Edge cells still divide by 9.
     * Example: 90 of 100 points in one cell and none nearby gives 90 / 900 = 0.1.
     */
    public double density(double x, double y) {
        int cx = toCell(x);
        int cy = toCell(y);

        int sum = 0;
        for (int i = Math.max(0, cx-1); i <= Math.min(gridSize - 1, cx + 1); i++) {
            for (int j = Math.max(0, cy-1); j <= Math.min(gridSize - 1, cy + 1); j++) {
                sum += cellValue(i, j);
            }
        }

        // 0 / 0.0 gives NaN when no points were added.
        return sum / (9.0 * pointCount);
    }

    /**
     * Integrates a continuous weight function along a line segment (x1,y1)–(x2,y2).
     *
     * @param x1 start x in real coordinates
     * @param y1 start y in real coordinates
     * @param x2 end x in real coordinates
     * @param y2 end y in real coordinates
     * @param weight continuous weight function
     * @return integrated value scaled by {@code lineLength / max(|dx|, |dy|)},
     *         or 0 if the grid is empty or the segment has zero length
     */
    public double lineWeight(double x1, double y1, double x2, double y2, WeightFunction weight) {
        if (pointCount == 0) return 0;

        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        double lineLength = Math.sqrt(dx * dx + dy * dy);

        if (lineLength == 0) return 0;

        var acc = new LineAccumulator(this, weight);
        acc.add(toGrid(x1), toGrid(y1), toGrid(x2), toGrid(y2));
        // The accumulated total is rescaled by the true length over the longer axis extent in real
        // units. Example: (0,0) to (30,40) with cellSize 10 gives the factor 50 / (10 * 40) =
        // 0.125.
        return acc.total() * lineLength / (cellSize * Math.max(dx, dy));
    }

    /**
     * Converts real coordinates to grid coordinates.
     */
    private double toGrid(double val) {
        // Unlike toCell, this subtracts 0.5 so cell centres land on integers. With gridSize 121, x
        // = 0 maps to 60.0, the centre of cell 60.
        return val / cellSize + halfSize - 0.5;
    }

    public int getPointCount() {
        return pointCount;
    }

    boolean isDense() {
        return denseCounts != null;
    }

    /**
     * Returns true if the given real coordinates fall inside the grid.
     */
    public boolean contains(double x, double y) {
        int cx = toCell(x);
        int cy = toCell(y);
        // Truncation toward zero sends values up to one cell below the grid to cell 0. The
        // explicit bound rejects those. Example: cellSize 10, x = -610 gives -0.5, so cell 0, but
        // fails x > -605.
        return x > -halfSize * cellSize
            && y > -halfSize * cellSize
            && cx >= 0 && cx < gridSize
            && cy >= 0 && cy < gridSize;
    }

    /**
     * Example with cellSize 10 and gridSize 121: x = 4.9 gives 60.99, so cell 60, and x = 5 gives
     * 61.5, so cell 61.
     */
    private int toCell(double val) {
        // truncation requires adding half grid size to shift the floor up to get the equivalent of floor + rounding.
        // e.g.: on the negative side, a value can be floor'ed to -1 AND round to 0.
        return (int)((val / cellSize) + halfSize);
    }

    private int index(int x, int y) {
        if (x < 0 || x >= gridSize || y < 0 || y >= gridSize) {
            throw new ArrayIndexOutOfBoundsException("Cell (" + x + ", " + y + ") outside " + gridSize + "x" + gridSize + " grid");
        }

        // Row-major by x. render() decodes with i / gridSize and i % gridSize, so the two must
        // change together.
        return (x * gridSize) + y;
    }

    int cellValue(int x, int y) {
        int index = index(x, y);
        return isDense() ? denseCounts[index] : lookup(index);
    }

    // --- Sparse hash map primitives ---

    private int hashSlot(int cellIndex) {
        // Knuth's multiplicative hash (golden ratio)
        return (cellIndex + 1) * 0x9E3779B9 >>> shift;
    }

    // Returns the stored value for bin, or 0 if not present
    private int lookup(int bin) {
        // Nothing has been added yet.
        if (keys == null) return 0;

        char key = (char) (bin + 1);
        int mask = keys.length - 1;
        int slot = hashSlot(bin);

        // Probing always ends, because the load limit keeps at least one slot empty.
        while (keys[slot] != key) {
            if (keys[slot] == 0) return 0;
            slot = (slot + 1) & mask;
        }

        return values[slot];
    }

    // Increments the count for bin, returning the new count.
    // Grows the map once it would exceed 75% load, or switches to the dense array
    // when the grown map would be large compared to the number of cells.
    private int increment(int bin) {
        if (keys == null) allocate(16);

        char key = (char) (bin + 1);
        int mask = keys.length - 1;
        int slot = hashSlot(bin);

        while (true) {
            if (keys[slot] == key) {
                // Cell already known
                return ++values[slot];
            }
            else if (keys[slot] == 0) {
                // First visit, slot is open

                // If load crosses 75%, demote or grow first.
                if ((long) (filledCells + 1) * 4 > (long) keys.length * 3) {
                    int newSize = keys.length * 2;
                    // For 14641 cells the limit is reached at 16384 slots. The map therefore grows
                    // to 8192 and goes dense on its 6145th distinct cell.
                    if ((long) newSize * 6 >= (long) cellCount * 4) {
                        // The grown table would reach 2/3 of the possible cells,
                        // switch to dense array and just put value here
                        toDense();
                        // The bin was absent from the sparse map, so its dense count goes from 0
                        // to 1.
                        return ++denseCounts[bin];
                    } else {
                        rehash(newSize);
                        // The slot and mask computed above belong to the old table, so insertion
                        // restarts.
                        return insert(bin);
                    }
                }

                keys[slot] = key;
                values[slot] = 1;
                filledCells++;
                return 1;
            }

            slot = (slot + 1) & mask;
        }
    }

    // Inserts a bin known to not already exist, returns 1 (first occurrence)
    private int insert(int bin) {
        char key = (char) (bin + 1);
        int mask = keys.length - 1;
        int slot = hashSlot(bin);

        while (keys[slot] != 0) {
            slot = (slot + 1) & mask;
        }

        keys[slot] = key;
        values[slot] = 1;
        filledCells++;
        return 1;
    }

    // Sets up empty arrays of the given size
    private void allocate(int size) {
        keys = new char[size];
        values = new int[size];
        // Slots come from the top bits of the hash. Example: size 16 gives shift 28, so slot is in
        // [0, 16).
        shift = 32 - Integer.numberOfTrailingZeros(size);
    }

    // Rebuilds the table at the new size, re-inserting all existing entries
    private void rehash(int newSize) {
        char[] oldKeys = keys;
        int[] oldValues = values;
        allocate(newSize);

        int mask = newSize - 1;

        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] == 0) continue;

            char key = oldKeys[i];
            int slot = hashSlot(key - 1);

            // Old keys are distinct, so only an empty slot needs to be found. filledCells stays
            // valid unchanged.
            while (keys[slot] != 0) {
                slot = (slot + 1) & mask;
            }

            keys[slot] = key;
            values[slot] = oldValues[i];
        }
    }

    // Migrates from sparse map to a full int[] array and releases
    // the old arrays.
    private void toDense() {
        denseCounts = new int[cellCount];

        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == 0) continue;
            denseCounts[keys[i] - 1] = values[i];
        }

        keys = null;
        values = null;
        // Sparse state is now unused; isDense() stays true from here on.
        filledCells = 0;
    }

    /**
     * Draws cells as white squares with alpha proportional to their count relative to maxCount,
     * rotated by direction - PI/2 about the origin. maxCount >= 1 whenever pointCount > 0.
     */
    public void render(Graphics2D g, int originX, int originY, double direction) {
        if (pointCount == 0) return;

        int drawBudget = 30_000;

        // Bin each cell into 256 brightness levels, counting how many cells
        // land in each bin so we know where to cut off.
        // Cells are drawn batched by brightness level.
        int[] brightnessHistogram = new int[256];
        int center = gridSize / 2;
        byte[] brightness = new byte[cellCount];

        for (int i = 0; i < cellCount; i++) {
            int cellValue = denseCounts != null ? denseCounts[i] : lookup(i);
            // The fullest cell gets 255 and empty cells get 0.
            int b = (int) (255 * cellValue / maxCount);
            // Levels 128..255 wrap negative. The comparison at the draw loop casts the same way,
            // so the levels still match.
            brightness[i] = (byte) b;
            brightnessHistogram[b] += 1;
        }

        // Estimate the drawing cost per level and skip dim levels once the budget is exceeded
        int skipBelow = 0;
        // Each level is costed at 6 plus 17 per cell. Level 0 is never drawn, nor is the first level
        // that overdraws the budget, nor any dimmer one.
        for (int i = 255; i > 0; i--) {
            if (brightnessHistogram[i] > 0) {
                drawBudget -= 6 + brightnessHistogram[i] * 17;
                if (drawBudget < 0) { skipBelow = i; break; }
            }
        }

        double transform = direction - Math.PI/2;
        g.translate(originX, originY);
        g.rotate(transform);
        for (int val = 255; val > skipBelow; val--) {
            if (brightnessHistogram[val] == 0) continue;
            g.setColor(new Color(0xFF, 0xFF, 0xFF, val));
            byte v = (byte) val;
            for (int i = 0; i < cellCount; i++) {
                if (brightness[i] != v) continue;
                int x = i / gridSize;
                int y = i % gridSize;
                g.fillRect(
                   (x - center) * cellSize,
                   (y - center) * cellSize,
                   cellSize,
                   cellSize);
            }
        }
        // Undo in reverse order so g is left as received.
        g.rotate(-transform);
        g.translate(-originX, -originY);
    }

}
