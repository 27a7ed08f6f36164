/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.theta;

/**
 * Builds the set operations on sketches; only the union is used.
 */
public class SetOperation {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Union buildUnion(int nomEntries) {
            return new Union(org.apache.datasketches.theta.SetOperation.builder().setNominalEntries(nomEntries).buildUnion());
        }
    }
}
