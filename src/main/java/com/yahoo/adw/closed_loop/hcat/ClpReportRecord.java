/*
 * Represents one row of 25 positional columns as an HCatalog record whose slots hold Integer, Long
 * or Double values at fixed indexes. The no-argument constructor fills every slot with a typed
 * zero through initialize, and each setter maps null to zero, so the typed getters can cast
 * without checks. compareTo orders records column by column in index order, equals reuses it, and
 * hashCode mixes the same 25 columns, so all three agree on which records match. A column's index
 * must be the same in initialize, its getter and setter, compareTo and hashCode.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

/**
 * The natural ordering covers every column, so a sorted collection treats two records as
 * duplicates only when all 25 values match.
 */
public class  ClpReportRecord extends DefaultHCatRecord 
                             implements Comparable<ClpReportRecord> {

    /**
     * Wraps an existing value list as is, with no zero filling, so compareTo, equals and hashCode
     * expect it to hold 25 non-null values of the types the getters cast to, or they throw on the
     * cast or the method call.
     */
    public ClpReportRecord(List<Object> fields) {
        super(fields);
    }

    /**
     * Sizes the record for 25 columns, then initialize writes a zero into each position, so no
     * getter returns null on a fresh record.
     */
    public ClpReportRecord() { 
        super(25);
        initialize(); 
    }

/**
 * Writes a zero of each column's boxed type, because the getters cast straight to Integer, Long or
 * Double; storing, say, an Integer at index 1 would make getOrderId throw ClassCastException.
 */
void initialize () {
    set(0, new Integer(0));
    set(1, new Long(0));
    set(2, new Integer(0));
    set(3, new Long(0));
    set(4, new Long(0));
    set(5, new Long(0));
    set(6, new Integer(0));
    set(7, new Integer(0));
    set(8, new Integer(0));
    set(9, new Integer(0));
    set(10, new Long(0));
    set(11, new Long(0));
    set(12, new Long(0));
    set(13, new Double(0));
    set(14, new Long(0));
    set(15, new Long(0));
    set(16, new Double(0));
    set(17, new Integer(0));
    set(18, new Long(0));
    set(19, new Double(0));
    set(20, new Long(0));
    set(21, new Integer(0));
    set(22, new Long(0));
    set(23, new Double(0));
    set(24, new Long(0));
}

/**
 * Getters cast the stored slot without checks and return whatever object is there, including null
 * if the record was built from a list holding a null.
 */
public Integer getAdSystemId () { return  (Integer) get(0);}
/**
 * Null is stored as 0 rather than null, keeping compareTo and hashCode free of null values; every
 * setter below follows the same rule.
 */
public void setAdSystemId (Integer adSystemId) { set(0, (adSystemId==null) ? 0 : adSystemId.intValue());}
public Long getOrderId () { return  (Long) get(1);}
/**
 * Because the other branch is a long, the conditional promotes the literal 0 to long, so a null
 * argument stores Long 0 and getOrderId can still cast it.
 */
public void setOrderId (Long orderId) { set(1, (orderId==null) ? 0 : orderId.longValue());}
public Integer getRecency () { return  (Integer) get(2);}
public void setRecency (Integer recency) { set(2, (recency==null) ? 0 : recency.intValue());}
public Long getLineId () { return  (Long) get(3);}
public void setLineId (Long lineId) { set(3, (lineId==null) ? 0 : lineId.longValue());}
public Long getAdId () { return  (Long) get(4);}
public void setAdId (Long adId) { set(4, (adId==null) ? 0 : adId.longValue());}
public Long getExchangeId () { return  (Long) get(5);}
public void setExchangeId (Long exchangeId) { set(5, (exchangeId==null) ? 0 : exchangeId.longValue());}
public Integer getAgeGroupId () { return  (Integer) get(6);}
public void setAgeGroupId (Integer ageGroupId) { set(6, (ageGroupId==null) ? 0 : ageGroupId.intValue());}
public Integer getGenderId () { return  (Integer) get(7);}
public void setGenderId (Integer genderId) { set(7, (genderId==null) ? 0 : genderId.intValue());}
public Integer getFrequency () { return  (Integer) get(8);}
public void setFrequency (Integer frequency) { set(8, (frequency==null) ? 0 : frequency.intValue());}
public Integer getDeviceTypeId () { return  (Integer) get(9);}
public void setDeviceTypeId (Integer deviceTypeId) { set(9, (deviceTypeId==null) ? 0 : deviceTypeId.intValue());}
public Long getSegmentId () { return  (Long) get(10);}
public void setSegmentId (Long segmentId) { set(10, (segmentId==null) ? 0 : segmentId.longValue());}
public Long getMImpressions () { return  (Long) get(11);}
public void setMImpressions (Long mImpressions) { set(11, (mImpressions==null) ? 0 : mImpressions.longValue());}
public Long getMClicks () { return  (Long) get(12);}
public void setMClicks (Long mClicks) { set(12, (mClicks==null) ? 0 : mClicks.longValue());}
public Double getMRevenue () { return  (Double) get(13);}
/**
 * Here the 0 is promoted to double, so setMRevenue(null) stores Double 0.0, matching the cast in
 * getMRevenue.
 */
public void setMRevenue (Double mRevenue) { set(13, (mRevenue==null) ? 0 : mRevenue.doubleValue());}
public Long getUImpressions () { return  (Long) get(14);}
public void setUImpressions (Long uImpressions) { set(14, (uImpressions==null) ? 0 : uImpressions.longValue());}
public Long getUClicks () { return  (Long) get(15);}
public void setUClicks (Long uClicks) { set(15, (uClicks==null) ? 0 : uClicks.longValue());}
public Double getURevenue () { return  (Double) get(16);}
public void setURevenue (Double uRevenue) { set(16, (uRevenue==null) ? 0 : uRevenue.doubleValue());}
public Integer getCpStatusCode () { return  (Integer) get(17);}
public void setCpStatusCode (Integer cpStatusCode) { set(17, (cpStatusCode==null) ? 0 : cpStatusCode.intValue());}
public Long getCpTransactionCnt () { return  (Long) get(18);}
public void setCpTransactionCnt (Long cpTransactionCnt) { set(18, (cpTransactionCnt==null) ? 0 : cpTransactionCnt.longValue());}
public Double getCpTransactionAmtUsd () { return  (Double) get(19);}
public void setCpTransactionAmtUsd (Double cpTransactionAmtUsd) { set(19, (cpTransactionAmtUsd==null) ? 0 : cpTransactionAmtUsd.doubleValue());}
public Long getCpTransactorCnt () { return  (Long) get(20);}
public void setCpTransactorCnt (Long cpTransactorCnt) { set(20, (cpTransactorCnt==null) ? 0 : cpTransactorCnt.longValue());}
public Integer getCnpStatusCode () { return  (Integer) get(21);}
public void setCnpStatusCode (Integer cnpStatusCode) { set(21, (cnpStatusCode==null) ? 0 : cnpStatusCode.intValue());}
public Long getCnpTransactionCnt () { return  (Long) get(22);}
public void setCnpTransactionCnt (Long cnpTransactionCnt) { set(22, (cnpTransactionCnt==null) ? 0 : cnpTransactionCnt.longValue());}
public Double getCnpTransactionAmtUsd () { return  (Double) get(23);}
public void setCnpTransactionAmtUsd (Double cnpTransactionAmtUsd) { set(23, (cnpTransactionAmtUsd==null) ? 0 : cnpTransactionAmtUsd.doubleValue());}
public Long getCnpTransactorCnt () { return  (Long) get(24);}
public void setCnpTransactorCnt (Long cnpTransactorCnt) { set(24, (cnpTransactorCnt==null) ? 0 : cnpTransactorCnt.longValue());}

 
/**
 * Compares column by column from index 0 to 24 and returns the first nonzero result, so earlier
 * columns dominate: two records with the same adSystemId and orderId 5 versus 7 compare negative
 * whatever their later columns hold.
 */
public int compareTo(ClpReportRecord other) {
    // The same reference skips all 25 column comparisons.
    if  (this == other) {
        return 0;
    } else {
            // Each step below reads one column from both records through its getter, so a null
            // slot in a record built from a raw list throws NullPointerException at that column's
            // compareTo call.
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
    
            Long this_ele_1_11 = getMImpressions();
            Long that_ele_1_11 = other.getMImpressions();
            comparedValue = this_ele_1_11.compareTo(that_ele_1_11);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_12 = getMClicks();
            Long that_ele_1_12 = other.getMClicks();
            comparedValue = this_ele_1_12.compareTo(that_ele_1_12);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            // Double.compareTo is used rather than a numeric test, so NaN equals NaN and sorts
            // above every other value, and -0.0 sorts below 0.0; the same holds for the other
            // Double columns.
            Double this_ele_1_13 = getMRevenue();
            Double that_ele_1_13 = other.getMRevenue();
            comparedValue = this_ele_1_13.compareTo(that_ele_1_13);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_14 = getUImpressions();
            Long that_ele_1_14 = other.getUImpressions();
            comparedValue = this_ele_1_14.compareTo(that_ele_1_14);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_15 = getUClicks();
            Long that_ele_1_15 = other.getUClicks();
            comparedValue = this_ele_1_15.compareTo(that_ele_1_15);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Double this_ele_1_16 = getURevenue();
            Double that_ele_1_16 = other.getURevenue();
            comparedValue = this_ele_1_16.compareTo(that_ele_1_16);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Integer this_ele_1_17 = getCpStatusCode();
            Integer that_ele_1_17 = other.getCpStatusCode();
            comparedValue = this_ele_1_17.compareTo(that_ele_1_17);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_18 = getCpTransactionCnt();
            Long that_ele_1_18 = other.getCpTransactionCnt();
            comparedValue = this_ele_1_18.compareTo(that_ele_1_18);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Double this_ele_1_19 = getCpTransactionAmtUsd();
            Double that_ele_1_19 = other.getCpTransactionAmtUsd();
            comparedValue = this_ele_1_19.compareTo(that_ele_1_19);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_20 = getCpTransactorCnt();
            Long that_ele_1_20 = other.getCpTransactorCnt();
            comparedValue = this_ele_1_20.compareTo(that_ele_1_20);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Integer this_ele_1_21 = getCnpStatusCode();
            Integer that_ele_1_21 = other.getCnpStatusCode();
            comparedValue = this_ele_1_21.compareTo(that_ele_1_21);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Long this_ele_1_22 = getCnpTransactionCnt();
            Long that_ele_1_22 = other.getCnpTransactionCnt();
            comparedValue = this_ele_1_22.compareTo(that_ele_1_22);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            Double this_ele_1_23 = getCnpTransactionAmtUsd();
            Double that_ele_1_23 = other.getCnpTransactionAmtUsd();
            comparedValue = this_ele_1_23.compareTo(that_ele_1_23);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
            // This is the last column; once it also matches, the records are equal under equals as
            // well.
            Long this_ele_1_24 = getCnpTransactorCnt();
            Long that_ele_1_24 = other.getCnpTransactorCnt();
            comparedValue = this_ele_1_24.compareTo(that_ele_1_24);
    
            if (comparedValue != 0) {
                return comparedValue;
            }
    
        // Reached only when all 25 columns compare equal.
        return 0;
      }
} 
  
/**
 * Equality is defined through compareTo, so it agrees with the ordering; a plain DefaultHCatRecord
 * holding the same values is never equal, because it fails the instanceof test.
 */
@Override 
public boolean equals(Object obj) {
    // Null is rejected before the instanceof test, although instanceof alone would also return
    // false for null.
    if  (obj == null) {
        return false;
    }

    if  (obj == this) {
        return true;
     }

    if  (!(obj instanceof ClpReportRecord)) {
        return false; 
    }
    
    ClpReportRecord other = (ClpReportRecord)obj; 
    return compareTo(other) == 0 ;
}

/**
 * Mixes all 25 columns as hash = (hash * 31) XOR columnHash, since * binds tighter than ^; the
 * accumulator is a long, so the multiplication does not wrap at 32 bits.
 */
@Override 
public int hashCode() {
    long hash = 1L;

    // Worked start for a fresh record: 1 * 31 = 31, XOR the hash of Integer 0 (which is 0) gives
    // 31; the next line gives 31 * 31 = 961, XOR 0 = 961.
    hash = hash * 31 ^ this.getAdSystemId().hashCode();
    hash = hash * 31 ^ this.getOrderId().hashCode();
    hash = hash * 31 ^ this.getRecency().hashCode();
    hash = hash * 31 ^ this.getLineId().hashCode();
    hash = hash * 31 ^ this.getAdId().hashCode();
    hash = hash * 31 ^ this.getExchangeId().hashCode();
    hash = hash * 31 ^ this.getAgeGroupId().hashCode();
    hash = hash * 31 ^ this.getGenderId().hashCode();
    hash = hash * 31 ^ this.getFrequency().hashCode();
    hash = hash * 31 ^ this.getDeviceTypeId().hashCode();
    hash = hash * 31 ^ this.getSegmentId().hashCode();
    hash = hash * 31 ^ this.getMImpressions().hashCode();
    hash = hash * 31 ^ this.getMClicks().hashCode();
    // Double.hashCode is computed from the value's bits, the same bits Double.compareTo uses to
    // decide equality, so records equal under equals also hash alike, while 0.0 and -0.0 differ in
    // both.
    hash = hash * 31 ^ this.getMRevenue().hashCode();
    hash = hash * 31 ^ this.getUImpressions().hashCode();
    hash = hash * 31 ^ this.getUClicks().hashCode();
    hash = hash * 31 ^ this.getURevenue().hashCode();
    hash = hash * 31 ^ this.getCpStatusCode().hashCode();
    hash = hash * 31 ^ this.getCpTransactionCnt().hashCode();
    hash = hash * 31 ^ this.getCpTransactionAmtUsd().hashCode();
    hash = hash * 31 ^ this.getCpTransactorCnt().hashCode();
    hash = hash * 31 ^ this.getCnpStatusCode().hashCode();
    hash = hash * 31 ^ this.getCnpTransactionCnt().hashCode();
    hash = hash * 31 ^ this.getCnpTransactionAmtUsd().hashCode();
    hash = hash * 31 ^ this.getCnpTransactorCnt().hashCode();

    // The cast keeps only the low 32 bits of the accumulated long.
    return (int) hash;
}
}
