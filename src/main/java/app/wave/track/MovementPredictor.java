package app.wave.track;

/** Predicts a single guess factor from a movement model, smoothed with a narrow gaussian. */
public abstract class MovementPredictor implements Predictor {

    abstract double predictGuessFactor(Wave wave);

    @Override
    public BinDistribution predict(Wave wave) {
        double[] distribution = new double[BinDistribution.BINS];
        // Clamping keeps the kernel's center inside the bins.
        double guessFactor = Math.max(-1.0, Math.min(1.0, predictGuessFactor(wave)));
        // A sigma of 0.04 is about one bin width, 2/51 ≈ 0.039.
        BinDistribution.addGaussian(distribution, guessFactor, 0.04, 1.0);
        return BinDistribution.fromWeights(distribution);
    }

    @Override
    public void update(Wave wave, double breakAngle) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    /** Moves the target at constant velocity and turn rate until the wave reaches it; returns that guess factor. */
    static double simulateOffset(Wave wave, double turnRate) {
        double x = wave.targetX;
        double y = wave.targetY;
        double heading = wave.targetHeading;
        double speed = wave.getSpeed();
        // At most 120 ticks. If the wave never arrives, the position after tick 120 is used.
        for (int time = 1; time <= 120; time++) {
            // The heading turns before each move, and velocity keeps its fire-time value and sign.
            heading += turnRate;
            x += wave.targetVelocity * Math.sin(heading);
            y += wave.targetVelocity * Math.cos(heading);
            double travelled = speed * time;
            // Stops when the wave radius reaches the target's center point.
            if (Math.hypot(x - wave.getX(), y - wave.getY()) <= travelled) {
                break;
            }
        }
        return wave.angleToGuessFactor(Math.atan2(x - wave.getX(), y - wave.getY()));
    }
}
