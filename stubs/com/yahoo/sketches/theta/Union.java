/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.theta;

/**
 * The union of the sketches given to update.
 */
public class Union {
    private final org.apache.datasketches.theta.Union delegate;

    Union(org.apache.datasketches.theta.Union delegate) {
        this.delegate = delegate;
    }

    public void update(Sketch sketch) {
        delegate.union(sketch.delegate);
    }

    public Sketch getResult() {
        return new Sketch(delegate.getResult());
    }
}
