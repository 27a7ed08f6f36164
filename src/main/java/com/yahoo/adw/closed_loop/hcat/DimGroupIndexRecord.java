/*
 * Represents a four-column HCatalog record of a String, two Integers and a Long, built on the same
 * pattern as ClpReportRecord. Each slot gets an empty string or typed zero on construction, each
 * setter maps null to that default, and compareTo, equals and hashCode are all driven by the four
 * columns in index order.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

public class  DimGroupIndexRecord extends DefaultHCatRecord 
                             implements Comparable<DimGroupIndexRecord> {

    public DimGroupIndexRecord(List<Object> fields) {
        super(fields);
    }

    public DimGroupIndexRecord() { 
        super(4);
        initialize(); 
    }

void initialize () {
    set(0, new String(""));
    set(1, new Integer(0));
    set(2, new Integer(0));
    set(3, new Long(0));
}

public String getDimGroup () { return  (String) get(0);}
/**
 * A null dimGroup is stored as an empty string, so compareTo and hashCode can call methods on it.
 */
public void setDimGroup (String dimGroup) { set(0, (dimGroup==null) ? new String("") : dimGroup);}
public Integer getBucket () { return  (Integer) get(1);}
public void setBucket (Integer bucket) { set(1, (bucket==null) ? 0 : bucket.intValue());}
public Integer getIndex () { return  (Integer) get(2);}
public void setIndex (Integer index) { set(2, (index==null) ? 0 : index.intValue());}
public Long getCount () { return  (Long) get(3);}
public void setCount (Long count) { set(3, (count==null) ? 0 : count.longValue());}

 
/**
 * The String column decides first through String.compareTo, which compares UTF-16 code units, so
 * "B" sorts before "a" and an empty group sorts before any other; bucket, index and count then
 * break ties in that order.
 */
public int compareTo(DimGroupIndexRecord other) {
    if  (this == other) {
        return 0;
    } else {
            int comparedValue = 0;
    
            String this_ele_1_0 = getDimGroup();
            String that_ele_1_0 = other.getDimGroup();
            comparedValue = this_ele_1_0.compareTo(that_ele_1_0);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Integer this_ele_1_1 = getBucket();
            Integer that_ele_1_1 = other.getBucket();
            comparedValue = this_ele_1_1.compareTo(that_ele_1_1);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Integer this_ele_1_2 = getIndex();
            Integer that_ele_1_2 = other.getIndex();
            comparedValue = this_ele_1_2.compareTo(that_ele_1_2);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_3 = getCount();
            Long that_ele_1_3 = other.getCount();
            comparedValue = this_ele_1_3.compareTo(that_ele_1_3);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
        return 0;
      }
} 
  
/**
 * Two records are equal exactly when all four columns compare equal, matching the ordering.
 */
@Override 
public boolean equals(Object obj) {
    if  (obj == null) {
        return false;
    }

    if  (obj == this) {
        return true;
     }

    if  (!(obj instanceof DimGroupIndexRecord)) {
        return false; 
    }
    
    DimGroupIndexRecord other = (DimGroupIndexRecord)obj; 
    return compareTo(other) == 0 ;
}

/**
 * Uses the same mix as ClpReportRecord: starting at 1, each column gives (hash * 31) XOR its hash,
 * and the low 32 bits are returned.
 */
@Override 
public int hashCode() {
    long hash = 1L;

    hash = hash * 31 ^ this.getDimGroup().hashCode();
    hash = hash * 31 ^ this.getBucket().hashCode();
    hash = hash * 31 ^ this.getIndex().hashCode();
    hash = hash * 31 ^ this.getCount().hashCode();

    return (int) hash;
}
}
