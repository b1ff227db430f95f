package fnh.stats;

/** Per-tick energy rates that the power and race models read; ExchangeRates fills one with set. */
public final class RateState {
    public double ourRate;
    public double enemyRate;
    public double enemyBonus;
    public double baseVariance;

    public void set(double ourRate, double enemyRate, double enemyBonus, double baseVariance) {
        this.ourRate = ourRate;
        this.enemyRate = enemyRate;
        this.enemyBonus = enemyBonus;
        this.baseVariance = baseVariance;
    }
}
