/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.theta;

import com.yahoo.sketches.memory.Memory;

/**
 * A theta sketch that items are added to.
 */
public class UpdateSketch extends Sketch {

    UpdateSketch(org.apache.datasketches.theta.UpdateSketch delegate) {
        super(delegate);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads a sketch from the bytes that toByteArray wrote.
     */
    public static UpdateSketch wrap(Memory mem) {
        // heapify copies the bytes, so unlike a wrap, later changes to the array are not seen.
        return new UpdateSketch(org.apache.datasketches.theta.UpdateSketch.heapify(mem.delegate()));
    }

    public void update(String datum) {
        ((org.apache.datasketches.theta.UpdateSketch) delegate).update(datum);
    }

    public byte[] toByteArray() {
        return delegate.toByteArray();
    }

    public static class Builder {
        public UpdateSketch build(int nomEntries) {
            return new UpdateSketch(org.apache.datasketches.theta.UpdateSketch.builder().setNominalEntries(nomEntries).build());
        }
    }
}
