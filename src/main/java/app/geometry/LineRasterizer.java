/*
 * Draws a line between two real-valued endpoints by stepping one column at a time along the longer
 * axis. Each column's weight is split between the two pixels that straddle the line's exact
 * coordinate. Subclasses decide what plot does with each pixel and weight.
 */
package app.geometry;

/** Anti-aliased line drawing; {@link #plot} receives each pixel with its coverage weight. */
public abstract class LineRasterizer {

  protected abstract void plot(int x, int y, double weight);

  private static int floorToInt(double value) {
    return (int) Math.floor(value);
  }

  private static int roundToInt(double value) {
    return floorToInt(value + 0.5);
  }

  private static double fractionalPart(double value) {
    return value - floorToInt(value);
  }

  private static double complementFraction(double value) {
    return 1 - fractionalPart(value);
  }

  public void drawLine(double x0, double y0, double x1, double y1) {
    // For steep lines x and y are swapped so the loop always steps along the longer axis; every
    // plot call swaps them back.
    boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
    if (steep) {
      double tmp = x0;
      x0 = y0;
      y0 = tmp;
      tmp = x1;
      x1 = y1;
      y1 = tmp;
    }
    if (x0 > x1) {
      double tmp = x0;
      x0 = x1;
      x1 = tmp;
      tmp = y0;
      y0 = y1;
      y1 = tmp;
    }
    double dx = x1 - x0;
    double dy = y1 - y0;
    // dx is zero only when both endpoints coincide, since a zero x-extent with any y-extent would
    // have been swapped.
    double gradient = dx == 0 ? 1 : dy / dx;
    int firstX = roundToInt(x0);
    // The line's y at the integer column firstX.
    double firstPlotY = y0 + gradient * (firstX - x0);
    // Both endpoints round to one column, so that column's weight is just the length covered, x1 -
    // x0.
    if (roundToInt(x1) == firstX) {
      double gap = x1 - x0;
      int baseY = floorToInt(firstPlotY);
      if (steep) {
        plot(baseY, firstX, complementFraction(firstPlotY) * gap);
        plot(baseY + 1, firstX, fractionalPart(firstPlotY) * gap);
        return;
      }
      plot(firstX, baseY, complementFraction(firstPlotY) * gap);
      plot(firstX, baseY + 1, fractionalPart(firstPlotY) * gap);
      return;
    }
    // Coverage of the first column by the line from x0 onward: x0 = 2.3 gives column 2 and weight
    // 1 - 0.8 = 0.2.
    double firstWeight = complementFraction(x0 + 0.5);
    int baseY = floorToInt(firstPlotY);
    if (steep) {
      plot(baseY, firstX, complementFraction(firstPlotY) * firstWeight);
      plot(baseY + 1, firstX, fractionalPart(firstPlotY) * firstWeight);
    } else {
      plot(firstX, baseY, complementFraction(firstPlotY) * firstWeight);
      plot(firstX, baseY + 1, fractionalPart(firstPlotY) * firstWeight);
    }
    double nextPlotY = firstPlotY + gradient;
    int lastX = roundToInt(x1);
    double lastPlotY = y1 + gradient * (lastX - x1);
    // Matching coverage at the far end: x1 = 7.3 gives column 7 and weight 0.8.
    double lastWeight = fractionalPart(x1 + 0.5);
    baseY = floorToInt(lastPlotY);
    if (steep) {
      plot(baseY, lastX, complementFraction(lastPlotY) * lastWeight);
      plot(baseY + 1, lastX, fractionalPart(lastPlotY) * lastWeight);
    } else {
      plot(lastX, baseY, complementFraction(lastPlotY) * lastWeight);
      plot(lastX, baseY + 1, fractionalPart(lastPlotY) * lastWeight);
    }
    // Each interior column splits full weight by the fractional y: y = 3.25 gives 0.75 to row 3
    // and 0.25 to row 4.
    if (steep) {
      for (int x = firstX + 1; x < lastX; x++) {
        plot(floorToInt(nextPlotY), x, complementFraction(nextPlotY));
        plot(floorToInt(nextPlotY) + 1, x, fractionalPart(nextPlotY));
        nextPlotY += gradient;
      }
    } else {
      for (int x = firstX + 1; x < lastX; x++) {
        plot(x, floorToInt(nextPlotY), complementFraction(nextPlotY));
        plot(x, floorToInt(nextPlotY) + 1, fractionalPart(nextPlotY));
        nextPlotY += gradient;
      }
    }
  }
}
