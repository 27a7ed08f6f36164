/*
 * ClpLiftReportRecord is an HCatalog record with 18 positional columns, read and written through
 * named getters and setters that cast to and from Integer, Long, String and Double. The
 * no-argument constructor fills every column with 0 or an empty string. Every setter turns null
 * into the same default. compareTo orders records column by column from 0 to 17. equals is defined
 * as compareTo returning 0, and hashCode mixes all 18 columns, so the three agree on which records
 * are the same.
 */
package com.yahoo.adw.closed_loop.hcat;

import java.util.List;

import org.apache.hive.hcatalog.data.DefaultHCatRecord;

/**
 * Each getter casts the value stored at a fixed position, so the column index and Java type pairs
 * in initialize and in the setters must stay in step.
 */
public class ClpLiftReportRecord extends DefaultHCatRecord implements Comparable<ClpLiftReportRecord>{

  /**
   * Stores the given list without defaults or type checks. Getters expect 18 entries with the
   * matching Java type at each position; otherwise they throw ClassCastException or
   * IndexOutOfBoundsException.
   */
  public ClpLiftReportRecord(final List<Object> contents) {
    super(contents);
  }

  /**
   * Sizes the record to 18 columns before initialize fills them. Without the fill, every column
   * would start null, and compareTo and hashCode would throw NullPointerException.
   */
  public ClpLiftReportRecord() {
    super(18);
    initialize();
  }

  void initialize() {
     // Each default uses the exact wrapper type its getter casts to; for example, column 1 must
     // hold a Long, not an Integer.
     this.set(0, new Integer(0));

     this.set(1, new Long(0));

     this.set(2, new String(""));

     this.set(3, new String(""));

     this.set(4, new Integer(0));

     this.set(5, new String(""));

     this.set(6, new String(""));

     this.set(7, new String(""));

     this.set(8, new String(""));

     this.set(9, new Integer(0));

     this.set(10, new Long(0));

     this.set(11, new Double(0));

     this.set(12, new Long(0));

     this.set(13, new Integer(0));

     this.set(14, new Long(0));

     this.set(15, new Double(0));

     this.set(16, new Long(0));

     this.set(17, new Long(0));

  }

  public Integer getAdSystemId()  {
    return (Integer) this.get(0);
  }

  public void  setAdSystemId(Integer value) {
    // The int literal 0 and intValue() give an int, which boxes to Integer to match the cast in
    // getAdSystemId.
    this.set(0, (value == null) ? 0 : value.intValue());
  }

  public Long getOrderId()  {
    return (Long) this.get(1);
  }

  public void  setOrderId(Long value) {
    // The ternary promotes 0 to long, so the stored value boxes to Long. Without that promotion
    // the Long cast in getOrderId would fail.
    this.set(1, (value == null) ? 0 : value.longValue());
  }

  public String getStartDate()  {
    return (String) this.get(2);
  }

  public void  setStartDate(String value) {
    // A null argument is stored as an empty string, so String.compareTo and hashCode never receive
    // null from this column.
    this.set(2, (value == null) ? new String("") : value);
  }

  public String getEndDate()  {
    return (String) this.get(3);
  }

  public void  setEndDate(String value) {
    this.set(3, (value == null) ? new String("") : value);
  }

  public Integer getLookBack()  {
    return (Integer) this.get(4);
  }

  public void  setLookBack(Integer value) {
    this.set(4, (value == null) ? 0 : value.intValue());
  }

  public String getSidType()  {
    return (String) this.get(5);
  }

  public void  setSidType(String value) {
    this.set(5, (value == null) ? new String("") : value);
  }

  public String getPartnerName()  {
    return (String) this.get(6);
  }

  public void  setPartnerName(String value) {
    this.set(6, (value == null) ? new String("") : value);
  }

  public String getPartnerGridName()  {
    return (String) this.get(7);
  }

  public void  setPartnerGridName(String value) {
    this.set(7, (value == null) ? new String("") : value);
  }

  public String getPanelGridName()  {
    return (String) this.get(8);
  }

  public void  setPanelGridName(String value) {
    this.set(8, (value == null) ? new String("") : value);
  }

  public Integer getCpStatusCode()  {
    return (Integer) this.get(9);
  }

  public void  setCpStatusCode(Integer value) {
    // Same null-to-zero rule as setAdSystemId.
    this.set(9, (value == null) ? 0 : value.intValue());
  }

  public Long getCpTransactionCnt()  {
    return (Long) this.get(10);
  }

  public void  setCpTransactionCnt(Long value) {
    this.set(10, (value == null) ? 0 : value.longValue());
  }

  public Double getCpTransactionAmtUsd()  {
    return (Double) this.get(11);
  }

  public void  setCpTransactionAmtUsd(Double value) {
    // Here 0 is promoted to double, so the column keeps a Double. A null argument therefore reads
    // back as 0.0.
    this.set(11, (value == null) ? 0 : value.doubleValue());
  }

  public Long getCpTransactorCnt()  {
    return (Long) this.get(12);
  }

  public void  setCpTransactorCnt(Long value) {
    this.set(12, (value == null) ? 0 : value.longValue());
  }

  public Integer getCnpStatusCode()  {
    return (Integer) this.get(13);
  }

  public void  setCnpStatusCode(Integer value) {
    this.set(13, (value == null) ? 0 : value.intValue());
  }

  public Long getCnpTransactionCnt()  {
    return (Long) this.get(14);
  }

  public void  setCnpTransactionCnt(Long value) {
    this.set(14, (value == null) ? 0 : value.longValue());
  }

  public Double getCnpTransactionAmtUsd()  {
    return (Double) this.get(15);
  }

  public void  setCnpTransactionAmtUsd(Double value) {
    this.set(15, (value == null) ? 0 : value.doubleValue());
  }

  public Long getCnpTransactorCnt()  {
    return (Long) this.get(16);
  }

  public void  setCnpTransactorCnt(Long value) {
    // Long column; null becomes 0L.
    this.set(16, (value == null) ? 0 : value.longValue());
  }

  public Long getMatchedUserCnt()  {
    return (Long) this.get(17);
  }

  public void  setMatchedUserCnt(Long value) {
    // The last column, 17, which compareTo checks last and hashCode mixes in last.
    this.set(17, (value == null) ? 0 : value.longValue());
  }


  /**
   * Orders lexicographically over all columns in index order, stopping at the first column that
   * differs. A null in any column reached throws NullPointerException.
   */
  @Override
  public int compareTo(ClpLiftReportRecord other) {
    // The same instance is equal to itself without reading any column.
    if (this == other) {
      return 0;
    } else {
    int comparedValue = 0;

        Integer thisAdSystemId = getAdSystemId();
        Integer thatAdSystemId = other.getAdSystemId();
        comparedValue = thisAdSystemId.compareTo(thatAdSystemId);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisOrderId = getOrderId();
        Long thatOrderId = other.getOrderId();
        comparedValue = thisOrderId.compareTo(thatOrderId);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisStartDate = getStartDate();
        String thatStartDate = other.getStartDate();
        // String.compareTo compares UTF-16 code units, so "10" sorts before "9".
        comparedValue = thisStartDate.compareTo(thatStartDate);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisEndDate = getEndDate();
        String thatEndDate = other.getEndDate();
        comparedValue = thisEndDate.compareTo(thatEndDate);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Integer thisLookBack = getLookBack();
        Integer thatLookBack = other.getLookBack();
        comparedValue = thisLookBack.compareTo(thatLookBack);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisSidType = getSidType();
        String thatSidType = other.getSidType();
        comparedValue = thisSidType.compareTo(thatSidType);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisPartnerName = getPartnerName();
        String thatPartnerName = other.getPartnerName();
        comparedValue = thisPartnerName.compareTo(thatPartnerName);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisPartnerGridName = getPartnerGridName();
        String thatPartnerGridName = other.getPartnerGridName();
        comparedValue = thisPartnerGridName.compareTo(thatPartnerGridName);
        if (comparedValue != 0) {
            return comparedValue;
        }
        String thisPanelGridName = getPanelGridName();
        String thatPanelGridName = other.getPanelGridName();
        comparedValue = thisPanelGridName.compareTo(thatPanelGridName);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Integer thisCpStatusCode = getCpStatusCode();
        Integer thatCpStatusCode = other.getCpStatusCode();
        comparedValue = thisCpStatusCode.compareTo(thatCpStatusCode);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisCpTransactionCnt = getCpTransactionCnt();
        Long thatCpTransactionCnt = other.getCpTransactionCnt();
        comparedValue = thisCpTransactionCnt.compareTo(thatCpTransactionCnt);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Double thisCpTransactionAmtUsd = getCpTransactionAmtUsd();
        Double thatCpTransactionAmtUsd = other.getCpTransactionAmtUsd();
        // Double.compareTo treats NaN as equal to NaN and ranks -0.0 below 0.0, so these cases
        // differ from ==.
        comparedValue = thisCpTransactionAmtUsd.compareTo(thatCpTransactionAmtUsd);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisCpTransactorCnt = getCpTransactorCnt();
        Long thatCpTransactorCnt = other.getCpTransactorCnt();
        comparedValue = thisCpTransactorCnt.compareTo(thatCpTransactorCnt);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Integer thisCnpStatusCode = getCnpStatusCode();
        Integer thatCnpStatusCode = other.getCnpStatusCode();
        comparedValue = thisCnpStatusCode.compareTo(thatCnpStatusCode);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisCnpTransactionCnt = getCnpTransactionCnt();
        Long thatCnpTransactionCnt = other.getCnpTransactionCnt();
        comparedValue = thisCnpTransactionCnt.compareTo(thatCnpTransactionCnt);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Double thisCnpTransactionAmtUsd = getCnpTransactionAmtUsd();
        Double thatCnpTransactionAmtUsd = other.getCnpTransactionAmtUsd();
        comparedValue = thisCnpTransactionAmtUsd.compareTo(thatCnpTransactionAmtUsd);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisCnpTransactorCnt = getCnpTransactorCnt();
        Long thatCnpTransactorCnt = other.getCnpTransactorCnt();
        comparedValue = thisCnpTransactorCnt.compareTo(thatCnpTransactorCnt);
        if (comparedValue != 0) {
            return comparedValue;
        }
        Long thisMatchedUserCnt = getMatchedUserCnt();
        Long thatMatchedUserCnt = other.getMatchedUserCnt();
        comparedValue = thisMatchedUserCnt.compareTo(thatMatchedUserCnt);
        if (comparedValue != 0) {
            return comparedValue;
        }


      // Reached only when all 18 columns compare equal.
      return 0;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    } else {
      if (!(obj instanceof ClpLiftReportRecord)) {
          return false;
      } else {
        ClpLiftReportRecord other = (ClpLiftReportRecord)obj;
        return (compareTo(other) == 0);
      }
    }
  }

  @Override
  public int hashCode() {
    long hash = 1;
    // Example: with adSystemId 5, hash becomes 31 ^ 5 = 26.
    hash = (hash * 31l) ^ getAdSystemId().hashCode();
    hash = (hash * 31l) ^ getOrderId().hashCode();
    hash = (hash * 31l) ^ getStartDate().hashCode();
    hash = (hash * 31l) ^ getEndDate().hashCode();
    hash = (hash * 31l) ^ getLookBack().hashCode();
    hash = (hash * 31l) ^ getSidType().hashCode();
    hash = (hash * 31l) ^ getPartnerName().hashCode();
    hash = (hash * 31l) ^ getPartnerGridName().hashCode();
    hash = (hash * 31l) ^ getPanelGridName().hashCode();
    hash = (hash * 31l) ^ getCpStatusCode().hashCode();
    hash = (hash * 31l) ^ getCpTransactionCnt().hashCode();
    hash = (hash * 31l) ^ getCpTransactionAmtUsd().hashCode();
    hash = (hash * 31l) ^ getCpTransactorCnt().hashCode();
    hash = (hash * 31l) ^ getCnpStatusCode().hashCode();
    hash = (hash * 31l) ^ getCnpTransactionCnt().hashCode();
    hash = (hash * 31l) ^ getCnpTransactionAmtUsd().hashCode();
    hash = (hash * 31l) ^ getCnpTransactorCnt().hashCode();
    hash = (hash * 31l) ^ getMatchedUserCnt().hashCode();


    // Keeps only the low 32 bits of the accumulated long.
    return (int)hash;
  }

}
