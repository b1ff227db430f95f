package fnh.a.h.a.split;

import fnh.a.h.a.features.Feature;
import fnh.a.h.a.heatmap.DensityGrid;
import fnh.diagnostics.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Binary tree that splits samples on feature thresholds, each leaf keeping density grids of sample
 * positions. All work is incremental against a budget.
 */
public class SplitTree {
    /**
     * Both counters are static, so every SplitTree shares them.
     */
    private static int maxSplits = 100;
    private static int workBudget = 20000;

    private final String name;
    Logger logger = Logger.getInstance();

    /**
     * Holds every committed sample of this node and is kept after a split as a fallback.
     */
    private DensityGrid fullGrid = new DensityGrid(10, 121);

    // --- Shared between leaf and pending split instances ---
    private Feature[] features;
    private SplitCandidate[] candidates; // one per (feature, threshold) pair
    private DensityGrid baseGrid = new DensityGrid(10, 121);

    // --- Pending state: samples waiting to be classified into baseGrid + candidates ---
    private final ArrayList<Sample> pending = new ArrayList<>();
    private ArrayList<Sample> buffer = new ArrayList<>();
    private int mainCursor = 0;
    private int baseCursor = 0;
    private ArrayList<Sample> committed = new ArrayList<>();

    // --- Split search state: evaluating candidates to find the best split ---
    private SplitSearch pendingSearch;

    // --- Split state: terminal once set ---
    private Feature splitFeature = null;
    private int splitIndex = -1;
    private double splitValue = 0;
    private SplitTree[] children;

    public SplitTree(String name, Feature[] features) {
        this.name = name;
        this.features = features.clone();

        var list = new ArrayList<SplitCandidate>();
        for (int i = 0; i < features.length; i++) {
            for (double threshold : features[i].getThresholds()) {
                list.add(new SplitCandidate(i, threshold));
            }
        }
        candidates = list.toArray(new SplitCandidate[0]);
    }

    public void resetSplitBudget() {
        SplitTree.maxSplits = 100;
    }

    public void resetWorkBudget() {
        SplitTree.workBudget = 20000;
    }

    public void build() {
        workBudget = 12_000_000;
        // Stops when the budget runs out or when a full step spends nothing.
        while (workBudget > 0 && step()) { }
        resetWorkBudget();
    }

    private boolean step() {
        if (splitFeature != null) {
            boolean leftAdvanced = children[0].step();
            boolean rightAdvanced = children[1].step();
            return leftAdvanced || rightAdvanced;
        } else {
            int budgetBefore = workBudget;
            refine();
            // Progress is detected only by budget spent. A leaf that returns early without
            // spending counts as idle.
            return workBudget != budgetBefore;
        }
    }

    public void add(Sample sample) {
        if (splitFeature != null) {
            // Values equal to the threshold go right, matching flush and advanceScan.
            children[sample.getCoord(splitIndex) < splitValue ? 0 : 1].add(sample);
        } else {
            pending.add(sample);
        }
    }

    public void addAll(List<Sample> samples) {
        if (splitFeature != null) {
            for (Sample sample : samples) {
                children[sample.getCoord(splitIndex) < splitValue ? 0 : 1].add(sample);
            }
        } else {
            pending.addAll(samples);
        }
    }

    private void refine() {
        if (splitFeature != null) { return; }  // already split, no refining to do
        // Scans read baseGrid and the candidate grids, so the backlog must be fully in them first.
        if (!flush()) { return; }  // flush the backlog first

        if (pendingSearch == null) {
            if (pending.size() < 256) { return; }

            // With no splits left, pending samples only go to the backlog.
            if (maxSplits <= 0) {
                queue(pending);
                pending.clear();
                flush(); // clear some or all of the backlog
                return;
            }
            // Samples beyond the first 1024 go to the backlog instead of the search.
            if (pending.size() > 1024) {
                // subList is a view, so clearing it leaves the first 1024 samples in pending.
                var backlog = pending.subList(1024, pending.size());
                queue(backlog);
                backlog.clear();
                // On failure pending still holds 1024 samples and the next call retries.
                if (!flush()) return; // out of budget
            }
            // Snapshot copy, because pending is cleared next.
            pendingSearch = new SplitSearch(new ArrayList<>(pending));
            pending.clear();
        }

        if (!advanceScan(pendingSearch)) { return; }  // finish all scan work

        var search = pendingSearch;
        if (search.bestCandidate < 0 || maxSplits <= 0) {
            // No worthwhile split (or none allowed): hand the samples over to the backlog.
            pendingSearch = null;
            queue(search.samples);
            flush();
            return;
        }

        // Next call resumes here: both scan cursors are at their ends, so advanceScan returns true
        // at once.
        if (workBudget <= 0) { return; }

        split(search);
    }

    private boolean advanceScan(SplitSearch search) {
        var samples = search.samples;

        // First pass: log-loss of the samples under the unsplit base grid.
        if (!search.sweepDone) {
            while (search.sampleCursor < samples.size()) {
                if (workBudget <= 0) { return false; }
                var sample = samples.get(search.sampleCursor);
                search.sampleCursor++;
                // The density floor caps each sample's loss near 9.21 instead of infinity for
                // empty cells.
                search.logLoss -= Math.log(Math.max(baseGrid.density(sample.getXPos(), sample.getYPos()), 0.0001));
                workBudget -= 10;
            }

            // Base loss done; the sample cursor is reused for the candidates.
            search.sweepDone = true;
            search.sampleCursor = 0;
        }

        // Second pass: log-loss under each candidate with enough points on both sides.
        while (search.candidateCursor < candidates.length) {
            var candidate = candidates[search.candidateCursor];

            int leftCount = candidate.leftGrid.getPointCount();
            int rightCount = candidate.rightGrid.getPointCount();
            // Candidates see the same samples as baseGrid, so left + right equals its count, at
            // most 4096.
            if (leftCount < 512 || rightCount < 512) {
                search.candidateCursor++;
                continue;
            }

            while (search.sampleCursor < samples.size()) {
                if (workBudget <= 0) { return false; }
                var sample = samples.get(search.sampleCursor);
                search.sampleCursor++;
                var grid = sample.getCoord(candidate.featureIndex) < candidate.threshold
                        ? candidate.leftGrid
                        : candidate.rightGrid;
                search.partialLoss -= Math.log(Math.max(grid.density(sample.getXPos(), sample.getYPos()), 0.0001));
                workBudget -= 10;
            }

            // Average loss saved per sample. Example: 5000 - 4800 over 1000 samples gives 0.2.
            double improvement = (search.logLoss - search.partialLoss) / samples.size();

            if (improvement > search.bestGain) {
                search.bestGain = improvement;
                search.bestCandidate = search.candidateCursor;
            }

            search.candidateCursor++;
            search.sampleCursor = 0;
            search.partialLoss = 0;
        }

        return true;
    }

    private void split(SplitSearch search) {
        SplitCandidate winner = candidates[search.bestCandidate];
        splitFeature = features[winner.featureIndex];
        splitIndex = winner.featureIndex;
        splitValue = winner.threshold;
        Logger.getInstance().debug("Split on " + splitFeature + "(" + splitValue + ") improvement: " + search.bestGain);

        children = new SplitTree[] {
                new SplitTree(splitFeature + "(<" + splitValue + ")", features),
                new SplitTree(splitFeature + "(>" + splitValue + ")", features)
        };

        maxSplits--;

        // One unit of work per sample handed down to the children
        int copyWork = committed.size() + (buffer.size() - mainCursor) + search.samples.size() + pending.size();
        workBudget -= 1 * copyWork;

        // splitFeature is already set, so add() routes to the children rather than pending.
        for (var sample : committed) { add(sample); }
        for (int i = mainCursor; i < buffer.size(); i++) { add(buffer.get(i)); }
        for (var sample : search.samples) { add(sample); }
        for (var sample : pending) { add(sample); }

        // Samples now live in the children; release this node's leaf state
        features = null;
        candidates = null;
        baseGrid = null;
        committed = null;
        buffer = null;
        pendingSearch = null;
        // fullGrid is kept because gridFor and peekGrid fall back to it.
        pending.clear();
    }

    private void queue(List<Sample> samples) {
        buffer.addAll(samples);
    }

    /**
     * Returns false when the budget runs out, and the cursors keep the progress. fullGrid gets
     * every sample. baseGrid and the candidates stop at 4096 points, and samples past that cap are
     * cleared without reaching them.
     */
    private boolean flush() {
        // Flush main grid
        while (mainCursor < buffer.size()) {
            if (workBudget <= 0) { return false; }
            var sample = buffer.get(mainCursor);
            mainCursor++;
            committed.add(sample);
            fullGrid.add(sample.getXPos(), sample.getYPos());
            workBudget -= 1;
        }
        // Flush base grid and candidates
        int groupCost = 1 * (candidates.length + 1);
        while (baseCursor < buffer.size() && baseGrid.getPointCount() < 4096) {
            if (workBudget <= 0) {
                return false;
            }
            var sample = buffer.get(baseCursor);
            baseCursor++;
            baseGrid.add(sample.getXPos(), sample.getYPos());
            for (var candidate : candidates) {
                var grid = sample.getCoord(candidate.featureIndex) < candidate.threshold
                        ? candidate.leftGrid
                        : candidate.rightGrid;
                grid.add(sample.getXPos(), sample.getYPos());
            }
            workBudget -= groupCost;
        }

        buffer.clear();
        mainCursor = 0;
        baseCursor = 0;
        return true;
    }

    /**
     * Refines only this node before descending. A child grid with fewer than 512 points falls back
     * to this node's fullGrid.
     */
    public DensityGrid gridFor(double[] coords) {
        refine();

        if (splitFeature == null) { return fullGrid; }

        var result = children[coords[splitIndex] < splitValue ? 0 : 1].gridFor(coords);
        if (result.getPointCount() < 512 && fullGrid != null) {
            return fullGrid;
        } else {
            return result;
        }
    }

    /**
     * Like {@link #gridFor}, but does not trigger refinement. Returns the grid of
     * the deepest split node, falling back to this node's full grid when that one
     * holds fewer than 512 points.
     */
    public DensityGrid peekGrid(double[] coords) {
        if (splitFeature == null) { return fullGrid; }
        var result = children[coords[splitIndex] < splitValue ? 0 : 1].peekGrid(coords);
        if (result.getPointCount() < 512 && fullGrid != null) {
            return fullGrid;
        } else {
            return result;
        }
    }
}
