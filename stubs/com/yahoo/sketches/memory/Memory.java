/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.memory;

/**
 * A region of bytes that a sketch can be read from.
 */
public interface Memory {
    org.apache.datasketches.memory.Memory delegate();
}
