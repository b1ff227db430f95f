/*
 * Angle and clamping helpers using compass bearings in degrees, where 0 points along +y and 90
 * along +x; conversion to and from math radians goes through 90 minus the angle.
 */
package app.geometry;

public class GeoUtil {
  public static int ROBOT_SIZE = 36;
  /**
   * Computed once when the class loads; later changes to ROBOT_SIZE do not update it.
   */
  public static int HALF_ROBOT_SIZE = (ROBOT_SIZE / 2);

  /**
   * Brings any angle into (-180, 180]: 540 gives 180, and -180 also gives 180.
   */
  public static double normalizeAngle(double angle) {
    while (angle <= -180) {
      angle += 360;
    }
    while (angle > 180) {
      angle -= 360;
    }

    return angle;
  }

  /**
   * Unlike Math.signum alone, zero counts as positive.
   */
  public static double sign(double number) {
    return number == 0 ? 1 : Math.signum(number);
  }

  public static double bearing(Point from, Point to) {
    Point delta = to.subtract(from);
    return radiansToBearing(Math.atan2(delta.getY(), delta.getX()));
  }

  public static double radiansToBearing(double radians) {
    return normalizeAngle(90 - Math.toDegrees(radians));
  }

  public static double bearingToRadians(double bearing) {
    return Math.toRadians(normalizeAngle(90 - bearing));
  }

  public static Point unitVector(double bearing) {
    return new Point(Math.cos(bearingToRadians(bearing)), Math.sin(bearingToRadians(bearing)));
  }

  public static double clampDouble(double value, double min, double max) {
    return Math.min(max, Math.max(value, min));
  }

  /**
   * Clamping the long before the cast keeps the narrowing to int exact.
   */
  public static int clampInt(long value, int min, int max) {
    return (int) Math.min(max, Math.max(value, min));
  }
}
