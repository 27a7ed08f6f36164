/*
 * Stand-in for the maker's com.yahoo.sketches library, which this project does not use: only the
 * members that MetricsByDimensionFeed calls, handing the work on to Apache DataSketches.
 */
package com.yahoo.sketches.memory;

/**
 * Memory over a byte array on the heap.
 */
public class NativeMemory implements Memory {
    private final org.apache.datasketches.memory.Memory memory;

    public NativeMemory(byte[] array) {
        memory = org.apache.datasketches.memory.Memory.wrap(array);
    }

    public org.apache.datasketches.memory.Memory delegate() {
        return memory;
    }
}
