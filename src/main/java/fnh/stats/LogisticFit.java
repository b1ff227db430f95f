/*
 * Fits the slope and intercept that Gaussian.winProbability applies to a z-score. addObservation
 * bins each fired shot's z-score. refit takes whether we won, folds the observations gathered
 * since its last call into cumulative per-bin weights, and runs gradientStep. That step refines
 * slope and intercept by Newton steps, under a prior centred on the starting values.
 */
package fnh.stats;

import java.util.Locale;

import app.geometry.GeoUtil;
import fnh.diagnostics.Logger;

public final class LogisticFit {

    private final static double[] binFractions = new double[40];
    private final static double[] binFractionsWon = new double[40];
    private final static double[] binMeanSums = new double[40];
    private final static int[] binCounts = new int[40];
    private final static double[] binValueSums = new double[40];
    private static int pending;

    private static double slope = 0.77;
    private static double intercept = -0.36;
    private static int rounds;

    public static double getSlope(){
        return slope;
    }
    public static double getIntercept(){
        return intercept;
    }

    public static void addObservation(double score) {
        double clamped = GeoUtil.clampDouble(score, -5, 5);
        // There are 40 bins of width 0.25 over -5..5. Score 1.3 maps to (6.3 / 10) * 40 = 25.2, so
        // bin 25; score 5 gives 40 and is clamped to 39.
        int bin = GeoUtil.clampInt((int) (((clamped + 5) / 10) * 40), 0, 40 - 1);
        binCounts[bin]++;
        binValueSums[bin] += clamped;
        pending++;
    }

    // folds this round's observations into the per-bin weights, then refits
    public static void refit(boolean won){
        if (pending > 0){
            for(int i=0; i<40; i++) {
                // Each refit adds a total weight of 1, spread by bin share, so many shots do not
                // outweigh few. A call with no observations is skipped.
                double weight= (double) binCounts[i] / pending;
                binFractions[i] += weight;
                binMeanSums[i] += binValueSums[i] / pending;
                if (won) binFractionsWon[i] += weight;
                binCounts[i] = 0;
                binValueSums[i] = 0;
            }
             pending=0;
            rounds++;
            gradientStep();
        }
    }

    public static void printFit() {
        Logger.getInstance().debug(String.format(Locale.ROOT, "Race fit: a %.3f b %.3f rounds %d", slope, intercept, rounds));
    }

    // a few Newton steps fitting the win chance Phi(slope * z + intercept) to the binned outcomes,
    // with a gaussian pull toward the starting slope and intercept

    private static void gradientStep() {
        for(int iter=0; iter<4; iter++){
            // The prior has variance 0.0625 on slope and 0.25 on intercept, and their inverses 16
            // and 4 seed the hessian.
            double gradientA = -(slope - 0.77) / 0.0625;
            double gradientB = -(intercept - -0.36) / 0.25;
            double hessianAA = 16.0;
            double hessianBB = 4.0;
            double hessianAB = 0;

            for(int i=0; i<40; i++){
                if (binFractions[i] <= 0) continue;

                // binMeanSums and binFractions carry the same weights, so their ratio is the bin's
                // weighted mean score.
                double score=binMeanSums[i] / binFractions[i];

                // clamp the curve so the hessian never zeroes out at a dead prediction
                double z= GeoUtil.clampDouble(slope * score + intercept, -8, 8);
                double hit = GeoUtil.clampDouble(Gaussian.normalCdf(z), 1e-9, 1 - 1e-9);
                double pdf = Gaussian.normalPdf(z);
                double weightDelta = hit*(1- hit);
                // Probit likelihood slope for this bin's wins against expected wins. weight is the
                // matching expected curvature, used in place of the exact second derivative.
                double error = (binFractionsWon[i] - binFractions[i] * hit) * pdf / weightDelta;
                double weight = binFractions[i] * pdf*pdf / weightDelta;

                gradientA += error * score;
                gradientB += error;
                hessianAA += weight * score * score;
                hessianBB += weight;
                hessianAB += weight * score;
            }

            // 2x2 Newton step
            double denominator = hessianAA * hessianBB - hessianAB * hessianAB;
            // A near-singular system leaves slope and intercept unchanged.
            if (denominator < 1e-12) return;
            double newSlope = slope + (hessianBB * gradientA - hessianAB * gradientB) / denominator;
            double newIntercept = intercept + (hessianAA * gradientB - hessianAB * gradientA) / denominator;
            slope = GeoUtil.clampDouble(newSlope, 0.1, 3);
            intercept = GeoUtil.clampDouble(newIntercept, -3, 3);
        }
    }
}
