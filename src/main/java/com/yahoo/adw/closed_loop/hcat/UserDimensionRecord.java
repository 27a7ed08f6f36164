/*
 * Wraps a 12-slot HCatalog record: slots 0 to 10 hold Integer or Long values and slot 11 holds an
 * ArrayList of String. Typed getters and setters read and write each slot. The no-argument
 * constructor and the setters put zero or an empty list wherever null or nothing is given.
 * compareTo orders records slot by slot and then by the list's elements, and equals is compareTo
 * returning zero. hashCode folds the same values, list elements included, in the same order.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.ArrayList;
import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

public class UserDimensionRecord extends DefaultHCatRecord
        implements Comparable<UserDimensionRecord> {

    /**
     * Takes the list as given: it must already hold eleven non-null numbers of the getters' types
     * and an ArrayList of non-null Strings in slot 11.
     */
    public UserDimensionRecord(List<Object> fields) {
        super(fields);
    }

    /**
     * Creates the 12 slots and fills them so that no getter returns null.
     */
    public UserDimensionRecord() {
        super(12);
        initialize();
    }

    /**
     * Slot 11 gets a new empty list on each call, so two default-built records never share one
     * list instance.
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
        set(11, new ArrayList<String>() );
    }

    public Integer getAdSystemId() {
        return (Integer) get(0);
    }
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

    /**
     * The cast is unchecked: it only confirms that the slot holds an ArrayList, not that its
     * elements are Strings. A non-String element fails later, when compareTo or hashCode assigns
     * it to a String.
     */
    public ArrayList<String> getExtUserIds() {
        return (ArrayList<String>) get(11);
    }
    /**
     * Null becomes a fresh empty list so that compareTo and hashCode can always iterate the slot.
     */
    public void setExtUserIds(ArrayList<String> value) {
        set(11, (value == null) ? new ArrayList<String>() : value);
    }

    /**
     * Slots 0 to 10 decide first, in index order. The list in slot 11 only matters when all of
     * them match.
     */
    @Override
    public int compareTo(UserDimensionRecord other) {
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

        // Compares the lists element by element up to the shorter length; if that shared part
        // matches, the shorter list sorts first. Example: ["a"] vs ["a","b"] match on the shared
        // prefix and return 1 - 2 = -1. ["b"] vs ["a","c"] returns a positive value at index 0,
        // before lengths are checked. Elements must be non-null.
        ArrayList<String> this_ele_1_11 = getExtUserIds();
        ArrayList<String> that_ele_1_11 = other.getExtUserIds();
        int this_len_1_11 = this_ele_1_11.size();
        int that_len_1_11 = that_ele_1_11.size();
        int len_1_11 = (this_len_1_11 < that_len_1_11) ? this_len_1_11 : that_len_1_11;
        for (int i_1 = 0; i_1 < len_1_11; ++i_1) {
            String this_ele_2_11 = this_ele_1_11.get(i_1);
            String that_ele_2_11 = that_ele_1_11.get(i_1);
            comparedValue = this_ele_2_11.compareTo(that_ele_2_11);
            if (comparedValue != 0) {
                return comparedValue;
            }
        }
        if (this_len_1_11 != that_len_1_11) {
            // Both sizes are non-negative ints, so this difference cannot overflow.
            return this_len_1_11 - that_len_1_11;
        }

        return 0;
    }

    /**
     * Returns false for null or for a non-UserDimensionRecord before compareTo is called. Any
     * other object is equal only when all eleven scalar slots match and the lists hold equal
     * strings in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UserDimensionRecord)) {
            return false;
        }
        UserDimensionRecord other = (UserDimensionRecord) obj;
        return compareTo(other) == 0;
    }

    /**
     * Folds slots 0 to 10 first, then each list element in list order, each with (hash * 31) ^
     * valueHash. An empty list adds no steps, so the result then depends only on the first eleven
     * slots. Lists that compareTo treats as equal hold the same strings in the same order, so they
     * add identical steps.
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
        for (String entry_0_11 : getExtUserIds()) {
            hash = hash * 31 ^ entry_0_11.hashCode();
        }

        return (int) hash;
    }
}
