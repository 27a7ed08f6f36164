/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.theta;

/**
 * A theta sketch: an estimate of the number of distinct items it has seen.
 */
public class Sketch {
    final org.apache.datasketches.theta.Sketch delegate;

    Sketch(org.apache.datasketches.theta.Sketch delegate) {
        this.delegate = delegate;
    }

    public double getEstimate() {
        return delegate.getEstimate();
    }
}
