package fnh.movement;

/** One axis: rolled-out plan in, evaluation out. Higher score is better; penalties
 * are negative. */
public interface Scorer {

    /**
     * The returned value is summed with the other axes into the plan's score.
     */
    double score(Plan plan, TargetContext ctx);

    /** Expensive terms run only on a few leading candidates per tick. */
    default boolean isExpensive() {
        return false;
    }

}
