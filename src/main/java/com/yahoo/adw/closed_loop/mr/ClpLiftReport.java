/*
 * Holds one record of eighteen fields (ids, a date range, a look-back count, several names, and
 * two groups of status code, count, USD amount and count, plus a matched-user count) as a Hadoop
 * record. The static block fills recTypeInfo with the field names and types in the order serialize
 * writes them, and the raw-byte walks in Comparator use the same order. deserialize reads that
 * order directly unless setTypeFilter has supplied a schema; in that case setupRtiFields lazily
 * maps each filter field to a position here, and unmatched fields are skipped. compareTo, equals
 * and hashCode visit the fields in that same order.
 */
package com.yahoo.adw.closed_loop.mr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;
import org.apache.hadoop.record.meta.Utils;

public class ClpLiftReport extends Record {
  /**
   * Schema of this record, filled once in the static block with one entry per field in serialize
   * order. getTypeInfo returns this object itself, not a copy.
   */
  private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("ClpLiftReport");
  /**
   * Schema of the data being read, set through setTypeFilter and shared by all instances. While it
   * is null, deserialize reads the fields in this class's own order.
   */
  private static RecordTypeInfo rtiFilter;
  /**
   * Cache built by setupRtiFields. Entry k is the 1-based position in recTypeInfo of the filter's
   * k-th field, or 0 when this class has no field with an equal name and type. It is set back to
   * null whenever the filter changes, so the next filtered deserialize rebuilds it.
   */
  private static int[] rtiFilterFields;
  private int adSystemId;
  private long orderId;
  private String startDate;
  private String endDate;
  private int lookBack;
  private String sidType;
  private String partnerName;
  private String partnerGridName;
  private String panelGridName;
  private int cpStatusCode;
  private long cpTransactionCnt;
  private double cpTransactionAmtUsd;
  private long cpTransactorCnt;
  private int cnpStatusCode;
  private long cnpTransactionCnt;
  private double cnpTransactionAmtUsd;
  private long cnpTransactorCnt;
  private long matchedUserCnt;

  static {
    // This order must match serialize, deserializeWithoutFilter, signature() and the raw walks in
    // Comparator. setupRtiFields numbers fields by their position in this list, so adSystemId is 1
    // and matchedUserCnt is 18, and the branches in deserialize test exactly those numbers.
    recTypeInfo.addField("adSystemId", TypeID.IntTypeID);
    recTypeInfo.addField("orderId", TypeID.LongTypeID);
    recTypeInfo.addField("startDate", TypeID.StringTypeID);
    recTypeInfo.addField("endDate", TypeID.StringTypeID);
    recTypeInfo.addField("lookBack", TypeID.IntTypeID);
    recTypeInfo.addField("sidType", TypeID.StringTypeID);
    recTypeInfo.addField("partnerName", TypeID.StringTypeID);
    recTypeInfo.addField("partnerGridName", TypeID.StringTypeID);
    recTypeInfo.addField("panelGridName", TypeID.StringTypeID);
    recTypeInfo.addField("cpStatusCode", TypeID.IntTypeID);
    recTypeInfo.addField("cpTransactionCnt", TypeID.LongTypeID);
    recTypeInfo.addField("cpTransactionAmtUsd", TypeID.DoubleTypeID);
    recTypeInfo.addField("cpTransactorCnt", TypeID.LongTypeID);
    recTypeInfo.addField("cnpStatusCode", TypeID.IntTypeID);
    recTypeInfo.addField("cnpTransactionCnt", TypeID.LongTypeID);
    recTypeInfo.addField("cnpTransactionAmtUsd", TypeID.DoubleTypeID);
    recTypeInfo.addField("cnpTransactorCnt", TypeID.LongTypeID);
    recTypeInfo.addField("matchedUserCnt", TypeID.LongTypeID);
    // Registers the raw-byte Comparator below for this class, so Hadoop code that looks up a
    // comparator for ClpLiftReport gets one that works on serialized bytes.
    RecordComparator.define(ClpLiftReport.class, new Comparator());
  }

  /**
   * Leaves numbers at 0 and strings at null. The string fields must be set before compareTo,
   * equals or hashCode runs, because those methods call methods on the strings.
   */
  public ClpLiftReport() {
  }

  /**
   * Takes the fields in schema order and stores the strings as given, with no null check.
   */
  public ClpLiftReport(final int adSystemId, final long orderId, final String startDate, final String endDate,
      final int lookBack, final String sidType, final String partnerName, final String partnerGridName,
      final String panelGridName, final int cpStatusCode, final long cpTransactionCnt,
      final double cpTransactionAmtUsd, final long cpTransactorCnt, final int cnpStatusCode,
      final long cnpTransactionCnt, final double cnpTransactionAmtUsd, final long cnpTransactorCnt,
      final long matchedUserCnt) {
    this.adSystemId = adSystemId;
    this.orderId = orderId;
    this.startDate = startDate;
    this.endDate = endDate;
    this.lookBack = lookBack;
    this.sidType = sidType;
    this.partnerName = partnerName;
    this.partnerGridName = partnerGridName;
    this.panelGridName = panelGridName;
    this.cpStatusCode = cpStatusCode;
    this.cpTransactionCnt = cpTransactionCnt;
    this.cpTransactionAmtUsd = cpTransactionAmtUsd;
    this.cpTransactorCnt = cpTransactorCnt;
    this.cnpStatusCode = cnpStatusCode;
    this.cnpTransactionCnt = cnpTransactionCnt;
    this.cnpTransactionAmtUsd = cnpTransactionAmtUsd;
    this.cnpTransactorCnt = cnpTransactorCnt;
    this.matchedUserCnt = matchedUserCnt;
  }

  public static RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }

  /**
   * A null argument returns early and leaves any current filter in place. A non-null schema
   * replaces the filter and clears the cached field map, so setupRtiFields rebuilds it against the
   * new schema on the next filtered read.
   */
  public static void setTypeFilter(final RecordTypeInfo rti) {
    if (rti == null)
      return;
    ClpLiftReport.rtiFilter = rti;
    ClpLiftReport.rtiFilterFields = null;
  }

  /**
   * Builds rtiFilterFields at most once per filter. For each filter field it scans recTypeInfo
   * from position 1 and stores the position of the first entry equal to it under
   * FieldTypeInfo.equals, which compares both the name and the type. Example: a filter of
   * [orderId:long, extra:string, adSystemId:int] yields [2, 0, 1], so deserialize reads orderId,
   * skips extra, then reads adSystemId. A field with a known name but a different type also gets
   * 0.
   */
  private static void setupRtiFields() {
    if (ClpLiftReport.rtiFilter == null)
      return;
    if (ClpLiftReport.rtiFilterFields != null)
      return;
    ClpLiftReport.rtiFilterFields =
        new int[ClpLiftReport.rtiFilter.getFieldTypeInfos().size()];
    // Zero marks a filter field with no match here, and deserialize skips such fields.
    for (int i = 0; i < ClpLiftReport.rtiFilterFields.length; i++)
      ClpLiftReport.rtiFilterFields[i] = 0;
    Iterator<FieldTypeInfo> typeItr =
        ClpLiftReport.rtiFilter.getFieldTypeInfos().iterator();
    int typeIdx = 0;
    while (typeItr.hasNext()) {
      FieldTypeInfo ti = typeItr.next();
      final Iterator<FieldTypeInfo> itr =
          ClpLiftReport.recTypeInfo.getFieldTypeInfos().iterator();
      // Positions start at 1 so that 0 stays free as the no-match value; they must line up with
      // the numbers tested in deserialize.
      int fIdx = 1;
      while (itr.hasNext()) {
        final FieldTypeInfo info = itr.next();
        if (info.equals(ti)) {
          ClpLiftReport.rtiFilterFields[typeIdx] = fIdx;
          break;
        }
        fIdx++;
      }
      typeIdx++;
    }
  }

  public int getAdSystemId() {
    return adSystemId;
  }

  public void setAdSystemId(final int adSystemId) {
    this.adSystemId = adSystemId;
  }

  public long getOrderId() {
    return orderId;
  }

  public void setOrderId(final long orderId) {
    this.orderId = orderId;
  }

  public String getStartDate() {
    return startDate;
  }

  public void setStartDate(final String startDate) {
    this.startDate = startDate;
  }

  public String getEndDate() {
    return endDate;
  }

  public void setEndDate(final String endDate) {
    this.endDate = endDate;
  }

  public int getLookBack() {
    return lookBack;
  }

  public void setLookBack(final int lookBack) {
    this.lookBack = lookBack;
  }

  public String getSidType() {
    return sidType;
  }

  public void setSidType(final String sidType) {
    this.sidType = sidType;
  }

  public String getPartnerName() {
    return partnerName;
  }

  public void setPartnerName(final String partnerName) {
    this.partnerName = partnerName;
  }

  public String getPartnerGridName() {
    return partnerGridName;
  }

  public void setPartnerGridName(final String partnerGridName) {
    this.partnerGridName = partnerGridName;
  }

  public String getPanelGridName() {
    return panelGridName;
  }

  public void setPanelGridName(final String panelGridName) {
    this.panelGridName = panelGridName;
  }

  public int getCpStatusCode() {
    return cpStatusCode;
  }

  public void setCpStatusCode(final int cpStatusCode) {
    this.cpStatusCode = cpStatusCode;
  }

  public long getCpTransactionCnt() {
    return cpTransactionCnt;
  }

  public void setCpTransactionCnt(final long cpTransactionCnt) {
    this.cpTransactionCnt = cpTransactionCnt;
  }

  public double getCpTransactionAmtUsd() {
    return cpTransactionAmtUsd;
  }

  public void setCpTransactionAmtUsd(final double cpTransactionAmtUsd) {
    this.cpTransactionAmtUsd = cpTransactionAmtUsd;
  }

  public long getCpTransactorCnt() {
    return cpTransactorCnt;
  }

  public void setCpTransactorCnt(final long cpTransactorCnt) {
    this.cpTransactorCnt = cpTransactorCnt;
  }

  public int getCnpStatusCode() {
    return cnpStatusCode;
  }

  public void setCnpStatusCode(final int cnpStatusCode) {
    this.cnpStatusCode = cnpStatusCode;
  }

  public long getCnpTransactionCnt() {
    return cnpTransactionCnt;
  }

  public void setCnpTransactionCnt(final long cnpTransactionCnt) {
    this.cnpTransactionCnt = cnpTransactionCnt;
  }

  public double getCnpTransactionAmtUsd() {
    return cnpTransactionAmtUsd;
  }

  public void setCnpTransactionAmtUsd(final double cnpTransactionAmtUsd) {
    this.cnpTransactionAmtUsd = cnpTransactionAmtUsd;
  }

  public long getCnpTransactorCnt() {
    return cnpTransactorCnt;
  }

  public void setCnpTransactorCnt(final long cnpTransactorCnt) {
    this.cnpTransactorCnt = cnpTransactorCnt;
  }

  public long getMatchedUserCnt() {
    return matchedUserCnt;
  }

  public void setMatchedUserCnt(final long matchedUserCnt) {
    this.matchedUserCnt = matchedUserCnt;
  }

  @Override
  public void serialize(final RecordOutput archive, final String tag) throws IOException {
    archive.startRecord(this, tag);
    archive.writeInt(adSystemId, "adSystemId");
    archive.writeLong(orderId, "orderId");
    archive.writeString(startDate, "startDate");
    archive.writeString(endDate, "endDate");
    archive.writeInt(lookBack, "lookBack");
    archive.writeString(sidType, "sidType");
    archive.writeString(partnerName, "partnerName");
    archive.writeString(partnerGridName, "partnerGridName");
    archive.writeString(panelGridName, "panelGridName");
    archive.writeInt(cpStatusCode, "cpStatusCode");
    archive.writeLong(cpTransactionCnt, "cpTransactionCnt");
    archive.writeDouble(cpTransactionAmtUsd, "cpTransactionAmtUsd");
    archive.writeLong(cpTransactorCnt, "cpTransactorCnt");
    archive.writeInt(cnpStatusCode, "cnpStatusCode");
    archive.writeLong(cnpTransactionCnt, "cnpTransactionCnt");
    archive.writeDouble(cnpTransactionAmtUsd, "cnpTransactionAmtUsd");
    archive.writeLong(cnpTransactorCnt, "cnpTransactorCnt");
    archive.writeLong(matchedUserCnt, "matchedUserCnt");
    archive.endRecord(this, tag);
  }

  /**
   * Reads the fields in exactly the order serialize writes them. Because nothing checks the schema
   * here, the stream must have been written with this same field list, or later values land in the
   * wrong fields.
   */
  private void deserializeWithoutFilter(final RecordInput archive, final String tag) throws IOException {
    archive.startRecord(tag);
    adSystemId = archive.readInt("adSystemId");
    orderId = archive.readLong("orderId");
    startDate = archive.readString("startDate");
    endDate = archive.readString("endDate");
    lookBack = archive.readInt("lookBack");
    sidType = archive.readString("sidType");
    partnerName = archive.readString("partnerName");
    partnerGridName = archive.readString("partnerGridName");
    panelGridName = archive.readString("panelGridName");
    cpStatusCode = archive.readInt("cpStatusCode");
    cpTransactionCnt = archive.readLong("cpTransactionCnt");
    cpTransactionAmtUsd = archive.readDouble("cpTransactionAmtUsd");
    cpTransactorCnt = archive.readLong("cpTransactorCnt");
    cnpStatusCode = archive.readInt("cnpStatusCode");
    cnpTransactionCnt = archive.readLong("cnpTransactionCnt");
    cnpTransactionAmtUsd = archive.readDouble("cnpTransactionAmtUsd");
    cnpTransactorCnt = archive.readLong("cnpTransactorCnt");
    matchedUserCnt = archive.readLong("matchedUserCnt");
    archive.endRecord(tag);
  }

  @Override
  public void deserialize(final RecordInput archive, final String tag) throws IOException {
    if (ClpLiftReport.rtiFilter == null) {
      deserializeWithoutFilter(archive, tag);
      return;
    }
    archive.startRecord(tag);
    // Runs after startRecord and before the loop, because the loop indexes rtiFilterFields by the
    // filter's field position and the array may still be null after a new filter.
    setupRtiFields();
    for (int idx = 0; idx < ClpLiftReport.rtiFilter.getFieldTypeInfos().size(); idx++) {
      // The numbers 1 to 18 are the 1-based recTypeInfo positions that setupRtiFields stored.
      if (1 == ClpLiftReport.rtiFilterFields[idx]) {
        adSystemId = archive.readInt("adSystemId");
      } else if (2 == ClpLiftReport.rtiFilterFields[idx]) {
        orderId = archive.readLong("orderId");
      } else if (3 == ClpLiftReport.rtiFilterFields[idx]) {
        startDate = archive.readString("startDate");
      } else if (4 == ClpLiftReport.rtiFilterFields[idx]) {
        endDate = archive.readString("endDate");
      } else if (5 == ClpLiftReport.rtiFilterFields[idx]) {
        lookBack = archive.readInt("lookBack");
      } else if (6 == ClpLiftReport.rtiFilterFields[idx]) {
        sidType = archive.readString("sidType");
      } else if (7 == ClpLiftReport.rtiFilterFields[idx]) {
        partnerName = archive.readString("partnerName");
      } else if (8 == ClpLiftReport.rtiFilterFields[idx]) {
        partnerGridName = archive.readString("partnerGridName");
      } else if (9 == ClpLiftReport.rtiFilterFields[idx]) {
        panelGridName = archive.readString("panelGridName");
      } else if (10 == ClpLiftReport.rtiFilterFields[idx]) {
        cpStatusCode = archive.readInt("cpStatusCode");
      } else if (11 == ClpLiftReport.rtiFilterFields[idx]) {
        cpTransactionCnt = archive.readLong("cpTransactionCnt");
      } else if (12 == ClpLiftReport.rtiFilterFields[idx]) {
        cpTransactionAmtUsd = archive.readDouble("cpTransactionAmtUsd");
      } else if (13 == ClpLiftReport.rtiFilterFields[idx]) {
        cpTransactorCnt = archive.readLong("cpTransactorCnt");
      } else if (14 == ClpLiftReport.rtiFilterFields[idx]) {
        cnpStatusCode = archive.readInt("cnpStatusCode");
      } else if (15 == ClpLiftReport.rtiFilterFields[idx]) {
        cnpTransactionCnt = archive.readLong("cnpTransactionCnt");
      } else if (16 == ClpLiftReport.rtiFilterFields[idx]) {
        cnpTransactionAmtUsd = archive.readDouble("cnpTransactionAmtUsd");
      } else if (17 == ClpLiftReport.rtiFilterFields[idx]) {
        cnpTransactorCnt = archive.readLong("cnpTransactorCnt");
      } else if (18 == ClpLiftReport.rtiFilterFields[idx]) {
        matchedUserCnt = archive.readLong("matchedUserCnt");
      } else {
        // Position value 0 (no match) ends up here. The filter's type for this position tells skip
        // how much of the stream to consume, so the next field starts at the right place.
        final ArrayList<FieldTypeInfo> typeInfos =
            (ArrayList<FieldTypeInfo>)(ClpLiftReport.rtiFilter.getFieldTypeInfos());
        Utils.skip(archive, typeInfos.get(idx).getFieldID(),
            typeInfos.get(idx).getTypeID());
      }
    }
    archive.endRecord(tag);
  }

  @Override
  public int compareTo(final Object peerObj) throws ClassCastException {
    if (!(peerObj instanceof ClpLiftReport))
      throw new ClassCastException("Comparing different types of records.");
    final ClpLiftReport peer = (ClpLiftReport) peerObj;
    int ret = 0;
    ret = adSystemId == peer.adSystemId? 0 : (adSystemId < peer.adSystemId?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = orderId == peer.orderId? 0 : (orderId < peer.orderId?-1:1);
    if (ret != 0) {
      return ret;
    }
    // String.compareTo throws NullPointerException if either string is null.
    ret = startDate.compareTo(peer.startDate);
    if (ret != 0) {
      return ret;
    }
    ret = endDate.compareTo(peer.endDate);
    if (ret != 0) {
      return ret;
    }
    ret = lookBack == peer.lookBack? 0 : (lookBack < peer.lookBack?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = sidType.compareTo(peer.sidType);
    if (ret != 0) {
      return ret;
    }
    ret = partnerName.compareTo(peer.partnerName);
    if (ret != 0) {
      return ret;
    }
    ret = partnerGridName.compareTo(peer.partnerGridName);
    if (ret != 0) {
      return ret;
    }
    ret = panelGridName.compareTo(peer.panelGridName);
    if (ret != 0) {
      return ret;
    }
    ret = cpStatusCode == peer.cpStatusCode? 0 : (cpStatusCode < peer.cpStatusCode?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cpTransactionCnt == peer.cpTransactionCnt? 0 : (cpTransactionCnt < peer.cpTransactionCnt?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cpTransactionAmtUsd == peer.cpTransactionAmtUsd? 0 : (cpTransactionAmtUsd < peer.cpTransactionAmtUsd?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cpTransactorCnt == peer.cpTransactorCnt? 0 : (cpTransactorCnt < peer.cpTransactorCnt?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cnpStatusCode == peer.cnpStatusCode? 0 : (cnpStatusCode < peer.cnpStatusCode?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cnpTransactionCnt == peer.cnpTransactionCnt? 0 : (cnpTransactionCnt < peer.cnpTransactionCnt?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cnpTransactionAmtUsd == peer.cnpTransactionAmtUsd? 0 : (cnpTransactionAmtUsd < peer.cnpTransactionAmtUsd?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = cnpTransactorCnt == peer.cnpTransactorCnt? 0 : (cnpTransactorCnt < peer.cnpTransactorCnt?-1:1);
    if (ret != 0) {
      return ret;
    }
    ret = matchedUserCnt == peer.matchedUserCnt? 0 : (matchedUserCnt < peer.matchedUserCnt?-1:1);
    if (ret != 0) {
      return ret;
    }
    return ret;
  }

  @Override
  public boolean equals(final Object peerObj) {
    if (!(peerObj instanceof ClpLiftReport))
      return false;
    if (peerObj == this)
      return true;
    final ClpLiftReport peer = (ClpLiftReport) peerObj;
    boolean ret = false;
    ret = adSystemId == peer.adSystemId;
    if (!ret) {
      return ret;
    }
    ret = orderId == peer.orderId;
    if (!ret) {
      return ret;
    }
    // Calls equals on this record's string, so a null here throws NullPointerException, while a
    // null only on the peer yields false.
    ret = startDate.equals(peer.startDate);
    if (!ret) {
      return ret;
    }
    ret = endDate.equals(peer.endDate);
    if (!ret) {
      return ret;
    }
    ret = lookBack == peer.lookBack;
    if (!ret) {
      return ret;
    }
    ret = sidType.equals(peer.sidType);
    if (!ret) {
      return ret;
    }
    ret = partnerName.equals(peer.partnerName);
    if (!ret) {
      return ret;
    }
    ret = partnerGridName.equals(peer.partnerGridName);
    if (!ret) {
      return ret;
    }
    ret = panelGridName.equals(peer.panelGridName);
    if (!ret) {
      return ret;
    }
    ret = cpStatusCode == peer.cpStatusCode;
    if (!ret) {
      return ret;
    }
    ret = cpTransactionCnt == peer.cpTransactionCnt;
    if (!ret) {
      return ret;
    }
    ret = cpTransactionAmtUsd == peer.cpTransactionAmtUsd;
    if (!ret) {
      return ret;
    }
    ret = cpTransactorCnt == peer.cpTransactorCnt;
    if (!ret) {
      return ret;
    }
    ret = cnpStatusCode == peer.cnpStatusCode;
    if (!ret) {
      return ret;
    }
    ret = cnpTransactionCnt == peer.cnpTransactionCnt;
    if (!ret) {
      return ret;
    }
    ret = cnpTransactionAmtUsd == peer.cnpTransactionAmtUsd;
    if (!ret) {
      return ret;
    }
    ret = cnpTransactorCnt == peer.cnpTransactorCnt;
    if (!ret) {
      return ret;
    }
    ret = matchedUserCnt == peer.matchedUserCnt;
    if (!ret) {
      return ret;
    }
    return ret;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final ClpLiftReport other = new ClpLiftReport();
    other.adSystemId = adSystemId;
    other.orderId = orderId;
    other.startDate = startDate;
    other.endDate = endDate;
    other.lookBack = lookBack;
    other.sidType = sidType;
    other.partnerName = partnerName;
    other.partnerGridName = partnerGridName;
    other.panelGridName = panelGridName;
    other.cpStatusCode = cpStatusCode;
    other.cpTransactionCnt = cpTransactionCnt;
    other.cpTransactionAmtUsd = cpTransactionAmtUsd;
    other.cpTransactorCnt = cpTransactorCnt;
    other.cnpStatusCode = cnpStatusCode;
    other.cnpTransactionCnt = cnpTransactionCnt;
    other.cnpTransactionAmtUsd = cnpTransactionAmtUsd;
    other.cnpTransactorCnt = cnpTransactorCnt;
    other.matchedUserCnt = matchedUserCnt;
    return other;
  }

  @Override
  public int hashCode() {
    int result = 17;
    int ret;
    ret = adSystemId;
    result = 37 * result + ret;
    // For orderId 5 the high word is 0, so the XOR leaves 5. For -1, the XOR leaves only the high
    // word set, so the int cast gives 0.
    ret = (int) (orderId^(orderId>>>32));
    result = 37 * result + ret;
    ret = startDate.hashCode();
    result = 37 * result + ret;
    ret = endDate.hashCode();
    result = 37 * result + ret;
    ret = lookBack;
    result = 37 * result + ret;
    ret = sidType.hashCode();
    result = 37 * result + ret;
    ret = partnerName.hashCode();
    result = 37 * result + ret;
    ret = partnerGridName.hashCode();
    result = 37 * result + ret;
    ret = panelGridName.hashCode();
    result = 37 * result + ret;
    ret = cpStatusCode;
    result = 37 * result + ret;
    ret = (int) (cpTransactionCnt^(cpTransactionCnt>>>32));
    result = 37 * result + ret;
    // doubleToLongBits maps every NaN to one bit pattern, so all NaN amounts hash alike.
    ret = (int) (Double.doubleToLongBits(cpTransactionAmtUsd)^(Double.doubleToLongBits(cpTransactionAmtUsd)>>>32));
    result = 37 * result + ret;
    ret = (int) (cpTransactorCnt^(cpTransactorCnt>>>32));
    result = 37 * result + ret;
    ret = cnpStatusCode;
    result = 37 * result + ret;
    ret = (int) (cnpTransactionCnt^(cnpTransactionCnt>>>32));
    result = 37 * result + ret;
    ret = (int) (Double.doubleToLongBits(cnpTransactionAmtUsd)^(Double.doubleToLongBits(cnpTransactionAmtUsd)>>>32));
    result = 37 * result + ret;
    ret = (int) (cnpTransactorCnt^(cnpTransactorCnt>>>32));
    result = 37 * result + ret;
    ret = (int) (matchedUserCnt^(matchedUserCnt>>>32));
    result = 37 * result + ret;
    return result;
  }

  /**
   * Gives one letter per field in schema order, 18 in all: i for int, l for long, s for string and
   * d for double, matching the static block.
   */
  public static String signature() {
    return "LClpLiftReport(ilssissssildlildll)";
  }

  /**
   * Orders serialized records directly in their byte buffers, decoding each field in serialize
   * order, without building objects.
   */
  public static class Comparator extends RecordComparator {
    public Comparator() {
      super(ClpLiftReport.class);
    }

    /**
     * Walks one serialized record from offset s and steps past each field. Ints and longs advance
     * by the size of their variable-length encoding, strings by the size of their length prefix
     * plus the length, and doubles by a fixed 8 bytes. l tracks the bytes left and is checked only
     * before each double. The method returns the start offset minus the end offset, so a record
     * spanning 40 bytes gives -40. Any IOException, including the short-buffer case, is rethrown
     * as a RuntimeException.
     */
    static public int slurpRaw(final byte[] b, int s, int l) {
      try {
        final int os = s;
        // For adSystemId, readVInt decodes the value and getVIntSize gives the number of bytes
        // that value's encoding takes, which is the distance to step.
        int i = org.apache.hadoop.record.Utils.readVInt(b, s);
        int z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += z;
        l -= z;
        long j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        // For startDate, i is the byte length of the string, so the step covers the prefix and the
        // string bytes together. A 10-byte date with a 1-byte prefix moves s by 11.
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += z;
        l -= z;
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += (z + i);
        l -= (z + i);
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += z;
        l -= z;
        j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        // cpTransactionAmtUsd is stored as a fixed 8-byte double, so at least 8 bytes must remain
        // before stepping over it.
        if (l < 8) { throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller."); }
        s+=8;
        l-=8;
        j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        i = org.apache.hadoop.record.Utils.readVInt(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(i);
        s += z;
        l -= z;
        j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        if (l < 8) { throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller."); }
        s+=8;
        l-=8;
        j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        j = org.apache.hadoop.record.Utils.readVLong(b, s);
        z = org.apache.hadoop.record.Utils.getVIntSize(j);
        s += z;
        l -= z;
        return (os - s);
      } catch(final IOException e) {
        throw new RuntimeException(e);
      }
    }

    static public int compareRaw(final byte[] b1, int s1, int l1,
                                   final byte[] b2, int s2, int l2) {
      try {
        final int os1 = s1;
        {
          final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          // The outcome is decided here only when the values differ; equal values fall through and
          // both sides step past this field.
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          // For startDate, the length prefix is read and stepped over first, then compareBytes
          // compares i1 bytes against i2 bytes. If the strings are equal, both sides then step
          // past their string bytes.
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) { return (r1<0)?-1:0; }
          s1+=i1; s2+=i2; l1-=i1; l2-=i2;
        }
        {
          final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          // A double needs a full 8 bytes on each side. A shorter remainder raises an IOException,
          // which is rethrown below as a RuntimeException.
          if (l1<8 || l2<8) {
            throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
          }
          double d1 = org.apache.hadoop.record.Utils.readDouble(b1, s1);
          double d2 = org.apache.hadoop.record.Utils.readDouble(b2, s2);
          if (d1 != d2) {
            return ((d1-d2) < 0) ? -1 : 0;
          }
          s1+=8; s2+=8; l1-=8; l2-=8;
        }
        {
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          if (l1<8 || l2<8) {
            throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
          }
          double d1 = org.apache.hadoop.record.Utils.readDouble(b1, s1);
          double d2 = org.apache.hadoop.record.Utils.readDouble(b2, s2);
          if (d1 != d2) {
            return ((d1-d2) < 0) ? -1 : 0;
          }
          s1+=8; s2+=8; l1-=8; l2-=8;
        }
        {
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          // matchedUserCnt is the last field; after it, each offset sits just past its record.
          final long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          final long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        return (os1 - s1);
      } catch(final IOException e) {
        throw new RuntimeException(e);
      }
    }

    public int compare(final byte[] b1, int s1, int l1,
                         final byte[] b2, int s2, int l2) {
      final int ret = compareRaw(b1,s1,l1,b2,s2,l2);
      return (ret == -1)? -1 : ((ret==0)? 1 : 0);}
  }

}
