/*
 * Immutable 2D vector of doubles; add, subtract, scale, negate and rotate each return a new Point
 * and leave both operands unchanged.
 */
package app.geometry;

public final class Point {
  private final double x;
  private final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (!(object instanceof Point)) return false;
    Point point = (Point) object;
    // Double.compare makes NaN equal NaN and 0.0 differ from -0.0, which matches the bit-based
    // Double.hashCode used below.
    return Double.compare(x, point.x) == 0 && Double.compare(y, point.y) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * Double.hashCode(x) + Double.hashCode(y);
  }

  public Point add(Point other) {
    return new Point(x + other.x, y + other.y);
  }

  public Point subtract(Point other) {
    return new Point(x - other.x, y - other.y);
  }

  public Point scale(double factor) {
    return new Point(factor * x, factor * y);
  }

  public double distanceTo(Point other) {
    return Math.sqrt(Math.pow(other.x - x, 2) + Math.pow(other.y - y, 2));
  }

  @Override
  public String toString() {
    return "Point{" +
        "x=" + x +
        ", y=" + y +
        '}';
  }

  public Point negate() {
    return new Point(-x, -y);
  }

  /**
   * Positive angles turn +x toward +y: (1, 0) rotated by pi/2 gives about (0, 1).
   */
  public Point rotate(double angleRadians) {
    double cosA = Math.cos(angleRadians);
    double sinA = Math.sin(angleRadians);
    return new Point(x * cosA - y * sinA,
        x * sinA + y * cosA);
  }
}
