package fnh.movement;

/**
 * A candidate movement plan: a labelled route, the segment being followed, its trajectory and its score.
 */
public final class Plan {

    final String label;

    final Route route;

    int segment;

    Trajectory path;

    double score;

    boolean fixed;

    /**
     * Starts at the route's first segment.
     */
    public Plan(final String label, final Route route) {
        this(label, route, 0);
    }

    public Plan(final String label, final Route route, final int segment) {
        this.label = label;
        this.route = route;
        this.segment = segment;
    }

    public Trajectory getPath() {
        return path;
    }

    /**
     * segment indexes the route's moves, so this is true while it is below moveCount.
     */
    public boolean hasMoreSegments() {
        return segment < route.moveCount();
    }

    @Override
    public String toString() {
        return label + " " + route + " segment " + segment;
    }
}
