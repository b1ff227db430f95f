/*
 * Running tallies of shots, predicted hits, hits and interceptions.
 */
package fnh.stats;

final class Bucket {
    long shots;
    double predictedHits;
    long hits;
    long intercepted;

    Bucket() {
    }
}
