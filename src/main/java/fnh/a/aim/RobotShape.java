package fnh.a.aim;

import app.geometry.GeoUtil;

import java.util.Arrays;

/** A robot-sized box and a copy moved by the given displacement, kept as the convex hull of both boxes' corners. */
final class RobotShape {
    private final double[] xs, ys;

    RobotShape(double velX, double velY) {
        // The box side is GeoUtil.ROBOT_SIZE, centered on the origin.
        double min = -GeoUtil.ROBOT_SIZE / 2.0, max = GeoUtil.ROBOT_SIZE / 2.0;
        // The hull of both boxes' eight corners is the area the box sweeps over one displacement.
        double[][] corners = convexHull(new double[][]{
                {min, min}, {max, min}, {max, max}, {min, max},
                {min + velX, min + velY}, {max + velX, min + velY},
                {max + velX, max + velY}, {min + velX, max + velY}});
        xs = new double[corners.length];
        ys = new double[corners.length];
        for (int i = 0; i < corners.length; i++) {
            xs[i] = corners[i][0];
            ys[i] = corners[i][1];
        }
    }

    /**
     * Integrates the hull's chord length along the given direction over the
     * perpendicular axis, each chord capped at the direction's length.
     */
    double projectedWidth(double ax, double ay) {
        double n = Math.hypot(ax, ay);
        // A zero-length direction gives zero width and avoids dividing by zero.
        if (n < 1e-9) return 0;
        ax /= n;
        ay /= n;
        // u is the left-hand perpendicular of the unit direction.
        final double ux = -ay, uy = ax;
        // Perpendicular offset of each hull vertex.
        int m = xs.length;
        double[] cross = new double[m];
        for (int i = 0; i < m; i++) cross[i] = xs[i] * ux + ys[i] * uy;
        double[] sorted = cross.clone();
        Arrays.sort(sorted);
        // Between consecutive sorted vertex offsets the chord length of a convex hull changes
        // linearly, so trapezoids integrate it exactly up to the cap.
        double total = 0, prevY = sorted[0], prevC = projectedSpan(prevY, cross, ax, ay);
        for (int i = 1; i < m; i++) {
            double y = sorted[i];
            if (y - prevY < 1e-12) continue; // skip coincident offsets
            double c = projectedSpan(y, cross, ax, ay);
            // The cap is n, the direction's original length, not the unit length.
            total += trapezoidArea(prevC, c, y - prevY, n);
            prevY = y;
            prevC = c;
        }
        return total;
    }

    /** Chord length of the hull at the given perpendicular offset. */
    private double projectedSpan(double y, double[] cross, double ax, double ay) {
        int m = xs.length;
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < m; i++) {
            // The edge from vertex i to the next one, wrapping to vertex 0.
            int j = (i + 1) % m;
            double ci = cross[i], cj = cross[j];
            double eps = 1e-9;
            // Skips edges that do not span the offset. eps keeps vertices lying exactly at y.
            if (y < Math.min(ci, cj) - eps || y > Math.max(ci, cj) + eps) continue;
            // An edge parallel to the scan line, so both endpoints count.
            if (Math.abs(cj - ci) < 1e-12) {
                double e0 = xs[i] * ax + ys[i] * ay, e1 = xs[j] * ax + ys[j] * ay;
                lo = Math.min(lo, Math.min(e0, e1));
                hi = Math.max(hi, Math.max(e0, e1));
            } else {
                // Clamped to [0,1] because eps lets y fall slightly outside the edge.
                double t = Math.max(0, Math.min(1, (y - ci) / (cj - ci)));
                double e = (xs[i] + t * (xs[j] - xs[i])) * ax
                        + (ys[i] + t * (ys[j] - ys[i])) * ay;
                lo = Math.min(lo, e);
                hi = Math.max(hi, e);
            }
        }
        // 0 when fewer than two distinct points are hit, as at a lone vertex.
        return hi > lo ? hi - lo : 0;
    }

    /** Integral of a chord length moving linearly from {@code c0} to {@code c1} across {@code dy}, capped at {@code radius}. */
    private static double trapezoidArea(double c0, double c1, double dy, double radius) {
        if (c0 <= radius && c1 <= radius) return dy * (c0 + c1) / 2;
        if (c0 >= radius && c1 >= radius) return dy * radius;
        // distance into the step where the chord reaches the cap
        double dm = (radius - c0) / (c1 - c0) * dy;
        double da = dy - dm;
        if (c0 < radius) return dm * (c0 + radius) / 2 + da * radius;
        return dm * radius + da * (radius + c1) / 2;
    }

    /** Convex hull vertices, counter-clockwise (Andrew's monotone chain). */
    private static double[][] convexHull(double[][] pts) {
        // Cloning keeps the sort from reordering the caller's array, though the rows are shared.
        pts = pts.clone();
        Arrays.sort(pts, (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        // The lower and upper chains together need at most 2n slots.
        double[][] h = new double[2 * pts.length][];
        int k = 0;
        for (double[] p : pts) {
            while (k >= 2 && crossProduct(h[k - 2], h[k - 1], p) <= 1e-12) k--;
            h[k++] = p;
        }
        // t = k+1 keeps the upper chain from popping lower-chain points.
        for (int i = pts.length - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && crossProduct(h[k - 2], h[k - 1], pts[i]) <= 1e-12) k--;
            h[k++] = pts[i];
        }
        // The last point repeats the first, so it is dropped.
        return Arrays.copyOf(h, k - 1);
    }

    private static double crossProduct(double[] o, double[] a, double[] b) {
        // Positive for a counter-clockwise turn o, a, b.
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }
}
