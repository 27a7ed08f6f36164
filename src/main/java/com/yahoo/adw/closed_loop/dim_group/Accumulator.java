/*
 * Contract for a per-dimension-key value: apply merges one event into it, and clone creates an
 * empty copy.
 */
package com.yahoo.adw.closed_loop.dim_group;

import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.mr.Event;

public interface Accumulator {
    public boolean apply(Event event, DimKey dimkey, Accumulator other);
    public Accumulator clone();
};
