/*
 * Wraps a fixed 19-slot HCatalog record in which slots 0 to 14, 16 and 17 hold Integer or Long
 * values and slots 15 and 18 hold Double values, with a typed getter and setter for each slot. The
 * no-argument constructor fills every slot with a zero of that slot's type, and each setter turns
 * null into zero, so records built that way never hold null. compareTo orders records slot by slot
 * in index order, and equals is defined as compareTo returning zero. hashCode folds the same 19
 * values in the same order, so all three agree on which records are equal.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

public class MetricsDimensionRecord extends DefaultHCatRecord
        implements Comparable<MetricsDimensionRecord> {

    /**
     * Takes the list as the record's slots without filling defaults or checking types. The list
     * must already hold 19 non-null values of the types the getters cast to. Otherwise the getter
     * casts throw ClassCastException, or compareTo and hashCode throw NullPointerException.
     */
    public MetricsDimensionRecord(List<Object> fields) {
        super(fields);
    }

    /**
     * Creates 19 slots and then zeroes them, so every getter returns a non-null value of its
     * declared type from the start.
     */
    public MetricsDimensionRecord() {
        super(19);
        initialize();
    }

    /**
     * The boxed type written to each slot must match the cast in that slot's getter. For example,
     * slot 1 gets a Long because getOrderId casts to Long; an Integer there would make that getter
     * throw ClassCastException.
     */
    void initialize() {
        set(0, new Integer(0) );
        set(1, new Long(0) );
        set(2, new Integer(0) );
        set(3, new Long(0) );
        set(4, new Long(0) );
        set(5, new Long(0) );
        set(6, new Integer(0) );
        set(7, new Integer(0) );
        set(8, new Integer(0) );
        set(9, new Integer(0) );
        set(10, new Long(0) );
        set(11, new Long(0) );
        set(12, new Long(0) );
        set(13, new Long(0) );
        set(14, new Long(0) );
        set(15, new Double(0) );
        set(16, new Long(0) );
        set(17, new Long(0) );
        set(18, new Double(0) );
    }

    public Integer getAdSystemId() {
        return (Integer) get(0);
    }
    /**
     * Null becomes 0 so the slot never holds null, which compareTo and hashCode rely on. Every
     * setter below follows the same null-to-zero rule, using 0L for Long slots and 0.0 for Double
     * slots.
     */
    public void setAdSystemId(Integer value) {
        set(0, (value == null) ? (int) 0 : (int) value);
    }

    public Long getOrderId() {
        return (Long) get(1);
    }
    public void setOrderId(Long value) {
        set(1, (value == null) ? (long) 0 : (long) value);
    }

    public Integer getRecency() {
        return (Integer) get(2);
    }
    public void setRecency(Integer value) {
        set(2, (value == null) ? (int) 0 : (int) value);
    }

    public Long getLineId() {
        return (Long) get(3);
    }
    public void setLineId(Long value) {
        set(3, (value == null) ? (long) 0 : (long) value);
    }

    public Long getAdId() {
        return (Long) get(4);
    }
    public void setAdId(Long value) {
        set(4, (value == null) ? (long) 0 : (long) value);
    }

    public Long getExchangeId() {
        return (Long) get(5);
    }
    public void setExchangeId(Long value) {
        set(5, (value == null) ? (long) 0 : (long) value);
    }

    public Integer getAgeGroupId() {
        return (Integer) get(6);
    }
    public void setAgeGroupId(Integer value) {
        set(6, (value == null) ? (int) 0 : (int) value);
    }

    public Integer getGenderId() {
        return (Integer) get(7);
    }
    public void setGenderId(Integer value) {
        set(7, (value == null) ? (int) 0 : (int) value);
    }

    public Integer getFrequency() {
        return (Integer) get(8);
    }
    public void setFrequency(Integer value) {
        set(8, (value == null) ? (int) 0 : (int) value);
    }

    public Integer getDeviceTypeId() {
        return (Integer) get(9);
    }
    public void setDeviceTypeId(Integer value) {
        set(9, (value == null) ? (int) 0 : (int) value);
    }

    public Long getSegmentId() {
        return (Long) get(10);
    }
    public void setSegmentId(Long value) {
        set(10, (value == null) ? (long) 0 : (long) value);
    }

    public Long getIndex() {
        return (Long) get(11);
    }
    public void setIndex(Long value) {
        set(11, (value == null) ? (long) 0 : (long) value);
    }

    public Long getCount() {
        return (Long) get(12);
    }
    public void setCount(Long value) {
        set(12, (value == null) ? (long) 0 : (long) value);
    }

    public Long getMImpressions() {
        return (Long) get(13);
    }
    public void setMImpressions(Long value) {
        set(13, (value == null) ? (long) 0 : (long) value);
    }

    public Long getMClicks() {
        return (Long) get(14);
    }
    public void setMClicks(Long value) {
        set(14, (value == null) ? (long) 0 : (long) value);
    }

    public Double getMRevenue() {
        return (Double) get(15);
    }
    public void setMRevenue(Double value) {
        set(15, (value == null) ? (double) 0 : (double) value);
    }

    public Long getUImpressions() {
        return (Long) get(16);
    }
    public void setUImpressions(Long value) {
        set(16, (value == null) ? (long) 0 : (long) value);
    }

    public Long getUClicks() {
        return (Long) get(17);
    }
    public void setUClicks(Long value) {
        set(17, (value == null) ? (long) 0 : (long) value);
    }

    public Double getURevenue() {
        return (Double) get(18);
    }
    public void setURevenue(Double value) {
        set(18, (value == null) ? (double) 0 : (double) value);
    }

    /**
     * Lexicographic order over slots 0 to 18: the first slot whose values differ decides, so later
     * slots only break ties. For example, records with adSystemId 1 and 2 are ordered by that slot
     * alone, whatever their orderIds are. The method returns 0 only when all 19 slots match. other
     * and every slot value on both sides must be non-null, or the method throws
     * NullPointerException.
     */
    @Override
    public int compareTo(MetricsDimensionRecord other) {
        // The same-reference shortcut skips all 19 comparisons.
        if (this == other) {
            return 0;
        }
        int comparedValue = 0;

        Integer this_ele_1_0 = getAdSystemId();
        Integer that_ele_1_0 = other.getAdSystemId();
        comparedValue = this_ele_1_0.compareTo(that_ele_1_0);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_1 = getOrderId();
        Long that_ele_1_1 = other.getOrderId();
        comparedValue = this_ele_1_1.compareTo(that_ele_1_1);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_2 = getRecency();
        Integer that_ele_1_2 = other.getRecency();
        comparedValue = this_ele_1_2.compareTo(that_ele_1_2);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_3 = getLineId();
        Long that_ele_1_3 = other.getLineId();
        comparedValue = this_ele_1_3.compareTo(that_ele_1_3);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_4 = getAdId();
        Long that_ele_1_4 = other.getAdId();
        comparedValue = this_ele_1_4.compareTo(that_ele_1_4);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_5 = getExchangeId();
        Long that_ele_1_5 = other.getExchangeId();
        comparedValue = this_ele_1_5.compareTo(that_ele_1_5);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_6 = getAgeGroupId();
        Integer that_ele_1_6 = other.getAgeGroupId();
        comparedValue = this_ele_1_6.compareTo(that_ele_1_6);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_7 = getGenderId();
        Integer that_ele_1_7 = other.getGenderId();
        comparedValue = this_ele_1_7.compareTo(that_ele_1_7);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_8 = getFrequency();
        Integer that_ele_1_8 = other.getFrequency();
        comparedValue = this_ele_1_8.compareTo(that_ele_1_8);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Integer this_ele_1_9 = getDeviceTypeId();
        Integer that_ele_1_9 = other.getDeviceTypeId();
        comparedValue = this_ele_1_9.compareTo(that_ele_1_9);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_10 = getSegmentId();
        Long that_ele_1_10 = other.getSegmentId();
        comparedValue = this_ele_1_10.compareTo(that_ele_1_10);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_11 = getIndex();
        Long that_ele_1_11 = other.getIndex();
        comparedValue = this_ele_1_11.compareTo(that_ele_1_11);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_12 = getCount();
        Long that_ele_1_12 = other.getCount();
        comparedValue = this_ele_1_12.compareTo(that_ele_1_12);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_13 = getMImpressions();
        Long that_ele_1_13 = other.getMImpressions();
        comparedValue = this_ele_1_13.compareTo(that_ele_1_13);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_14 = getMClicks();
        Long that_ele_1_14 = other.getMClicks();
        comparedValue = this_ele_1_14.compareTo(that_ele_1_14);
        if (comparedValue != 0) {
            return comparedValue;
        }

        // Double.compareTo is used rather than <. It places NaN above every other value and -0.0
        // below 0.0, so here NaN equals NaN and -0.0 does not equal 0.0.
        Double this_ele_1_15 = getMRevenue();
        Double that_ele_1_15 = other.getMRevenue();
        comparedValue = this_ele_1_15.compareTo(that_ele_1_15);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_16 = getUImpressions();
        Long that_ele_1_16 = other.getUImpressions();
        comparedValue = this_ele_1_16.compareTo(that_ele_1_16);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Long this_ele_1_17 = getUClicks();
        Long that_ele_1_17 = other.getUClicks();
        comparedValue = this_ele_1_17.compareTo(that_ele_1_17);
        if (comparedValue != 0) {
            return comparedValue;
        }

        Double this_ele_1_18 = getURevenue();
        Double that_ele_1_18 = other.getURevenue();
        comparedValue = this_ele_1_18.compareTo(that_ele_1_18);
        if (comparedValue != 0) {
            return comparedValue;
        }

        return 0;
    }

    /**
     * Equality means compareTo returns 0, so any MetricsDimensionRecord whose 19 values match is
     * equal, including a subclass instance. null and other types return false before the cast,
     * which would otherwise throw.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MetricsDimensionRecord)) {
            return false;
        }
        MetricsDimensionRecord other = (MetricsDimensionRecord) obj;
        return compareTo(other) == 0;
    }

    /**
     * Each step computes (hash * 31) ^ fieldHash, because * binds tighter than ^. The long wraps
     * on overflow, and the final int cast keeps only the low 32 bits. Example: starting from 1
     * with adSystemId 5, the first step gives 31 ^ 5 = 26. Double.hashCode and Double.compareTo
     * both work from the value's bits, so records that compareTo calls equal always get the same
     * hash.
     */
    @Override
    public int hashCode() {
        long hash = 1;

        hash = hash * 31 ^ getAdSystemId().hashCode();
        hash = hash * 31 ^ getOrderId().hashCode();
        hash = hash * 31 ^ getRecency().hashCode();
        hash = hash * 31 ^ getLineId().hashCode();
        hash = hash * 31 ^ getAdId().hashCode();
        hash = hash * 31 ^ getExchangeId().hashCode();
        hash = hash * 31 ^ getAgeGroupId().hashCode();
        hash = hash * 31 ^ getGenderId().hashCode();
        hash = hash * 31 ^ getFrequency().hashCode();
        hash = hash * 31 ^ getDeviceTypeId().hashCode();
        hash = hash * 31 ^ getSegmentId().hashCode();
        hash = hash * 31 ^ getIndex().hashCode();
        hash = hash * 31 ^ getCount().hashCode();
        hash = hash * 31 ^ getMImpressions().hashCode();
        hash = hash * 31 ^ getMClicks().hashCode();
        hash = hash * 31 ^ getMRevenue().hashCode();
        hash = hash * 31 ^ getUImpressions().hashCode();
        hash = hash * 31 ^ getUClicks().hashCode();
        hash = hash * 31 ^ getURevenue().hashCode();

        return (int) hash;
    }
}
