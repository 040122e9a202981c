/*
 * Holds the burst, rate and limit numbers of a node probe as final fields set once by the
 * constructor.
 */
package app.config;

/**
 * Plain holder; no range checks on burst, rate or limit.
 */
public class NodeProbeConfig {

    public final int burst;

    public final float rate;

    public final int limit;

    public NodeProbeConfig(int burst, float rate, int limit) {
        this.burst = burst;
        this.rate = rate;
        this.limit = limit;
    }
}
