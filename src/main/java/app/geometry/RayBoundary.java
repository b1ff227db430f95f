/*
 * Finds where a robot first meets the walls of a width-by-height area shrunk by half a robot on
 * each side, along a straight heading or a circle around a given centre. Each result holds the
 * travel distance and the angle between path and wall, 90 head-on and near 0 when grazing.
 */
package app.geometry;

public final class RayBoundary {

  /** Distance along a straight heading until the inset boundary is reached, with the hit angle in degrees. */
  public static BoundaryHit distanceToBoundary(Point start, double bearing, double width, double height) {
    double radians = Math.toRadians(bearing);
    double directionX = Math.sin(radians);
    double directionY = Math.cos(radians);

    // Walls are inset by HALF_ROBOT_SIZE on every side.
    double minX = GeoUtil.HALF_ROBOT_SIZE;
    double maxX = width - GeoUtil.HALF_ROBOT_SIZE;
    double minY = GeoUtil.HALF_ROBOT_SIZE;
    double maxY = height - GeoUtil.HALF_ROBOT_SIZE;

    double bestDistance = Double.POSITIVE_INFINITY;
    double cosine = 0;

    // Each wall the path heads toward gives gap divided by that axis component, and the smallest
    // wins; components within 1e-9 of zero are skipped so parallel walls never count. Start (100,
    // 100), bearing 90, width 800 gives (782 - 100) / 1 = 682.
    if (directionX > 1e-9 && (maxX - start.getX()) / directionX < bestDistance) {
      bestDistance = (maxX - start.getX()) / directionX;
      cosine = Math.abs(directionX);
    }
    if (directionX < -1e-9 && (minX - start.getX()) / directionX < bestDistance) {
      bestDistance = (minX - start.getX()) / directionX;
      cosine = Math.abs(directionX);
    }
    if (directionY > 1e-9 && (maxY - start.getY()) / directionY < bestDistance) {
      bestDistance = (maxY - start.getY()) / directionY;
      cosine = Math.abs(directionY);
    }
    if (directionY < -1e-9 && (minY - start.getY()) / directionY < bestDistance) {
      bestDistance = (minY - start.getY()) / directionY;
      cosine = Math.abs(directionY);
    }

    // A start outside the inset area gives a negative distance, clamped to 0; min(1, ...) keeps
    // rounding from pushing asin out of range.
    return new BoundaryHit(Math.max(0, bestDistance),
        Math.toDegrees(Math.asin(Math.min(1, cosine))));
  }

  /** Arc length travelled around {@code center} until the inset boundary is reached, with the hit angle in degrees. */
  public static BoundaryHit arcExit(Point start, Point center, double bearing, boolean reverse,
                                    double width, double height) {
    double minX = GeoUtil.HALF_ROBOT_SIZE;
    double maxX = width - GeoUtil.HALF_ROBOT_SIZE;
    double minY = GeoUtil.HALF_ROBOT_SIZE;
    double maxY = height - GeoUtil.HALF_ROBOT_SIZE;

    Point inside = new Point(
        GeoUtil.clampDouble(start.getX(), minX, maxX),
        GeoUtil.clampDouble(start.getY(), minY, maxY));

    Point radial = inside.subtract(center);
    double radius = Math.hypot(radial.getX(), radial.getY());
    // No circle to follow, so the straight search from the clamped start is used.
    if (radius < 1e-9) {
      return distanceToBoundary(inside, bearing, width, height);
    }

    Point heading = GeoUtil.unitVector(bearing);
    // turn is +1 when the angle about center grows and -1 when it shrinks; it comes from the cross
    // product of radial and heading, zero counting as +1, and is flipped when reverse is set.
    double turn = GeoUtil.sign(radial.getX() * heading.getY() - radial.getY() * heading.getX())
        * (reverse ? -1 : 1);

    double startAngle = Math.atan2(radial.getY(), radial.getX());

    // A point a millionth of a radian along the arc; if it already lies outside, the exit is
    // immediate.
    Point probe = center.add(new Point(
        Math.cos(startAngle + turn * 1e-6),
        Math.sin(startAngle + turn * 1e-6)).scale(radius));
    boolean alreadyOutX = probe.getX() < minX || probe.getX() > maxX;
    boolean alreadyOutY = probe.getY() < minY || probe.getY() > maxY;
    if (alreadyOutX || alreadyOutY) {
      return new BoundaryHit(0, incidenceAngle(startAngle, alreadyOutX));
    }

    double bestSweep = Double.POSITIVE_INFINITY;
    double bestAngle = 0;
    boolean bestOnVerticalLine = false;

    // Exits are where the circle crosses each wall line: x = lineX gives plus and minus acos, y =
    // lineY gives asin and pi minus asin. Lines out of reach are skipped, and the smallest sweep
    // in the turn direction wins.
    for (double lineX : new double[]{minX, maxX}) {
      double cosine = (lineX - center.getX()) / radius;
      if (Math.abs(cosine) > 1) continue;
      double acos = Math.acos(cosine);
      for (double angle : new double[]{acos, -acos}) {
        double sweep = sweepAngle(startAngle, angle, turn);
        if (sweep < bestSweep) {
          bestSweep = sweep;
          bestAngle = angle;
          bestOnVerticalLine = true;
        }
      }
    }
    for (double lineY : new double[]{minY, maxY}) {
      double sine = (lineY - center.getY()) / radius;
      if (Math.abs(sine) > 1) continue;
      double asin = Math.asin(sine);
      for (double angle : new double[]{asin, Math.PI - asin}) {
        double sweep = sweepAngle(startAngle, angle, turn);
        if (sweep < bestSweep) {
          bestSweep = sweep;
          bestAngle = angle;
          bestOnVerticalLine = false;
        }
      }
    }

    // No wall line meets the circle, so a full loop is reported.
    if (bestSweep == Double.POSITIVE_INFINITY) {
      return new BoundaryHit(2 * Math.PI * radius, 0);
    }
    return new BoundaryHit(radius * bestSweep, incidenceAngle(bestAngle, bestOnVerticalLine));
  }

  /**
   * Angle between the tangent (-sin, cos) and the wall: a vertical wall uses its x part |sin|, a
   * horizontal one its y part |cos|.
   */
  private static double incidenceAngle(double angle, boolean onVerticalLine) {
    return Math.toDegrees(Math.asin(Math.min(1,
        onVerticalLine ? Math.abs(Math.sin(angle)) : Math.abs(Math.cos(angle)))));
  }

  /**
   * Angle swept from start to end in the turn direction, in (0, 2pi]: start 0, end pi/2, turn -1
   * gives 3pi/2. Sweeps under 1e-9 count as a full turn so the start is not taken as the exit.
   */
  private static double sweepAngle(double start, double end, double turn) {
    double raw = turn * (end - start) % (2 * Math.PI);
    if (raw < 0) raw += 2 * Math.PI;
    return raw < 1e-9 ? 2 * Math.PI : raw;
  }
}
