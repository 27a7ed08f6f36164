/*
 * Wraps a 6-slot HCatalog record of four String slots (0, 1, 2 and 5) and two Integer slots (3 and
 * 4) behind typed getters and setters. The no-argument constructor stores an empty string or zero
 * in every slot, and the setters turn null into the same defaults. compareTo, equals and hashCode
 * all walk the slots in index order, so on records built this way they never meet a null.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

public class OutboundQueryRecord extends DefaultHCatRecord
        implements Comparable<OutboundQueryRecord> {

    /**
     * Takes the list as given. It must already hold six non-null values of the getters' types, or
     * the casts and comparisons will throw.
     */
    public OutboundQueryRecord(List<Object> fields) {
        super(fields);
    }

    public OutboundQueryRecord() {
        super(6);
        initialize();
    }

    void initialize() {
        set(0, new String("") );
        set(1, new String("") );
        set(2, new String("") );
        set(3, new Integer(0) );
        set(4, new Integer(0) );
        set(5, new String("") );
    }

    public String getAdgrp_id() {
        return (String) get(0);
    }
    /**
     * Null becomes "" rather than staying null, so compareTo and hashCode can call methods on the
     * value. The other String setters follow the same rule, and the Integer setters use 0.
     */
    public void setAdgrp_id(String value) {
        set(0, (value == null) ? "" : value);
    }

    public String getExt_adv_id() {
        return (String) get(1);
    }
    public void setExt_adv_id(String value) {
        set(1, (value == null) ? "" : value);
    }

    public String getDimgrp_id() {
        return (String) get(2);
    }
    public void setDimgrp_id(String value) {
        set(2, (value == null) ? "" : value);
    }

    public Integer getBucket() {
        return (Integer) get(3);
    }
    public void setBucket(Integer value) {
        set(3, (value == null) ? (int) 0 : (int) value);
    }

    public Integer getSplit_id() {
        return (Integer) get(4);
    }
    public void setSplit_id(Integer value) {
        set(4, (value == null) ? (int) 0 : (int) value);
    }

    public String getExt_user_id() {
        return (String) get(5);
    }
    public void setExt_user_id(String value) {
        set(5, (value == null) ? "" : value);
    }

    /**
     * Strings are compared with String.compareTo, which goes by UTF-16 code units, not numbers.
     * For example, an adgrp_id of "a10" sorts before "a9" because '1' < '9', and "" sorts before
     * any non-empty value. The first slot that differs decides the result.
     */
    @Override
    public int compareTo(OutboundQueryRecord other) {
        if (this == other) {
            return 0;
        }
        int comparedValue = 0;

        String this_ele_1_0 = getAdgrp_id();
        String that_ele_1_0 = other.getAdgrp_id();
        comparedValue = this_ele_1_0.compareTo(that_ele_1_0);
        if (comparedValue != 0) {
            return comparedValue;
        }

        String this_ele_1_1 = getExt_adv_id();
        String that_ele_1_1 = other.getExt_adv_id();
        comparedValue = this_ele_1_1.compareTo(that_ele_1_1);
        if (comparedValue != 0) {
            return comparedValue;
        }

        String this_ele_1_2 = getDimgrp_id();
        String that_ele_1_2 = other.getDimgrp_id();
        comparedValue = this_ele_1_2.compareTo(that_ele_1_2);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_3 = getBucket();
        Integer that_ele_1_3 = other.getBucket();
        comparedValue = this_ele_1_3.compareTo(that_ele_1_3);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_4 = getSplit_id();
        Integer that_ele_1_4 = other.getSplit_id();
        comparedValue = this_ele_1_4.compareTo(that_ele_1_4);
        if (comparedValue != 0) {
            return comparedValue;
        }

        String this_ele_1_5 = getExt_user_id();
        String that_ele_1_5 = other.getExt_user_id();
        comparedValue = this_ele_1_5.compareTo(that_ele_1_5);
        if (comparedValue != 0) {
            return comparedValue;
        }

        return 0;
    }

    /**
     * Returns false for null or for another type before compareTo is called, so the cast below
     * cannot fail. Two records are equal only when all six slots match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OutboundQueryRecord)) {
            return false;
        }
        OutboundQueryRecord other = (OutboundQueryRecord) obj;
        return compareTo(other) == 0;
    }

    /**
     * Uses the same (hash * 31) ^ fieldHash fold as MetricsDimensionRecord, in slot order. Equal
     * records hold equal strings and integers, so they hash alike.
     */
    @Override
    public int hashCode() {
        long hash = 1;

        hash = hash * 31 ^ getAdgrp_id().hashCode();
        hash = hash * 31 ^ getExt_adv_id().hashCode();
        hash = hash * 31 ^ getDimgrp_id().hashCode();
        hash = hash * 31 ^ getBucket().hashCode();
        hash = hash * 31 ^ getSplit_id().hashCode();
        hash = hash * 31 ^ getExt_user_id().hashCode();

        return (int) hash;
    }
}
