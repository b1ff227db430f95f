/*
 * Stores the feature vectors and clamped break guess factors of past waves in a 4000-slot ring
 * buffer. It predicts by blending gaussians around the guess factors of the k closest stored
 * vectors. Once the buffer is full, update overwrites the oldest slot. recordCount keeps rising,
 * so a record's age is recordCount minus its recordedAt. Predictions add the neighbor blend onto a
 * flat baseline, so no bin reaches zero.
 */
package app.wave.track;

import java.util.Arrays;

/**
 * Weighted k-nearest-neighbor over the most recent waves in feature space; when a decay
 * rate is set, older records are down-weighted by age.
 */
public final class NearestNeighborPredictor implements Predictor {

    private static final int CAPACITY = 4000;

    private final String name;
    private final double decayRate;
    private final double[][] features = new double[CAPACITY][];
    private final double[] guessFactors = new double[CAPACITY];
    private final int[] recordedAt = new int[CAPACITY];
    private int size;
    private int nextSlot;
    private int recordCount;

    public NearestNeighborPredictor(String name, double decayRate) {
        this.name = name;
        this.decayRate = decayRate;
    }

    public NearestNeighborPredictor() {
        this("knn", 0);
    }

    double decayWeight(int age) {
        // With decay 150, a record 150 updates old gets 0.3 + 0.7/e ≈ 0.56, and no weight drops
        // below 0.3.
        return decayRate <= 0 ? 1 : 0.3 + 0.7 * Math.exp(-age / decayRate);
    }

    @Override
    public int getCount() {
        return recordCount;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public BinDistribution predict(Wave wave) {
        double[] distribution = new double[BinDistribution.BINS];
        // Flat baseline of 2/51 per bin, totalling 2 before normalization.
        Arrays.fill(distribution, 2.0 / distribution.length);
        if (size == 0 || wave.features == null) {
            return BinDistribution.fromWeights(distribution);
        }

        // k is twice the square root of the stored count, kept within 3..40 and never above size.
        // For example, 2 records give 2, 100 give 20, and 1000 give 40.
        int k = Math.min(size, Math.min(40, Math.max(3, (int) Math.round(2 * Math.sqrt(size)))));
        int[] neighborIndexes = new int[k];
        double[] neighborDistances = new double[k];
        int neighborCount = 0;
        for (int i = 0; i < size; i++) {
            double distance = WaveFeatures.weightedDistance(wave.features, features[i]);
            if (neighborCount < k) {
                insertSorted(neighborIndexes, neighborDistances, neighborCount++, i, distance);
            } else if (distance < neighborDistances[k - 1]) {
                insertSorted(neighborIndexes, neighborDistances, k - 1, i, distance);
            }
        }

        double[] neighborDistribution = new double[BinDistribution.BINS];
        double totalWeight = 0;
        for (int i = 0; i < neighborCount; i++) {
            double decay = decayWeight(recordCount - recordedAt[neighborIndexes[i]]);
            // Nearer and newer neighbors weigh more; at distance 0 the weight equals the decay.
            double weight = 1.0 / (1 + neighborDistances[i]) * decay;
            BinDistribution.addGaussian(neighborDistribution, guessFactors[neighborIndexes[i]], 0.05, weight);
            totalWeight += weight;
        }
        for (int bin = 0; bin < distribution.length; bin++) {
            // Each gaussian adds exactly its weight, so this scaling makes the blend total
            // neighborCount. With 20 neighbors the data outweighs the baseline of 2 by ten to one.
            distribution[bin] += neighborCount * neighborDistribution[bin] / totalWeight;
        }
        return BinDistribution.fromWeights(distribution);
    }

    private static void insertSorted(int[] indexes, double[] distances, int count, int index, double distance) {
        int i = count;
        // Strict comparison keeps the earlier record ahead on ties; at count k - 1 the old
        // farthest entry is overwritten.
        while (i > 0 && distances[i - 1] > distance) {
            indexes[i] = indexes[i - 1];
            distances[i] = distances[i - 1];
            i--;
        }
        indexes[i] = index;
        distances[i] = distance;
    }

    @Override
    public void update(Wave wave, double breakAngle) {
        if (wave.features == null) {
            return;
        }
        // The slot holds the wave's own feature array, not a copy of it.
        features[nextSlot] = wave.features;
        guessFactors[nextSlot] =
                Math.max(-1.0, Math.min(1.0, wave.angleToGuessFactor(breakAngle)));
        recordedAt[nextSlot] = recordCount;
        // After 4000 records, nextSlot wraps around and size stays at CAPACITY.
        nextSlot = (nextSlot + 1) % CAPACITY;
        size = Math.min(CAPACITY, size + 1);
        recordCount++;
    }
}
