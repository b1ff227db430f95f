package app.geometry;

/** Where a path meets the inset field boundary: the length travelled and the hit angle in degrees. */
public final class BoundaryHit {
  private final double distance;
  private final double angle;

  public BoundaryHit(double distance, double angle) {
    this.distance = distance;
    this.angle = angle;
  }

  public double getDistance() {
    return distance;
  }

  public double getAngle() {
    return angle;
  }
}
