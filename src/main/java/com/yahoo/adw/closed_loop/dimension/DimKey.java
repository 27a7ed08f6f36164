/*
 * Defines a fixed eleven-field key record of int and long IDs that is written, read, ordered,
 * hashed and copied through Hadoop's record I/O framework. A static schema lists the fields in the
 * same order that serialize, both deserialize paths, compareTo, hashCode, the signature and the
 * raw comparator walk them, so that order is a shared contract. Deserialization can follow an
 * optional schema filter held in static state that every instance shares. The filter is turned
 * lazily into a position map by setupRtiFields. The nested Comparator is registered at class load
 * so serialized keys can be ordered by decoding their bytes directly, without building objects.
 */
package com.yahoo.adw.closed_loop.dimension;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;

@SuppressWarnings("all")
public class DimKey extends Record {
  /**
   * Schema of this record, built once in the static block; setupRtiFields matches filter fields
   * against it by position.
   */
  private static final RecordTypeInfo _rio_recTypeInfo;
  /**
   * Schema of the incoming data, set by setTypeFilter; while null, deserialize reads every field
   * in declaration order.
   */
  private static RecordTypeInfo _rio_rtiFilter;
  /**
   * Cached positions derived from the filter; null means they must be rebuilt before the next
   * filtered read.
   */
  private static int[] _rio_rtiFilterFields;
  static {
    // Field order here must match serialize and the comparators, because the 1-based positions
    // used by deserialize count along this list.
    _rio_recTypeInfo = new RecordTypeInfo("DimKey");
    _rio_recTypeInfo.addField("adSystemId", TypeID.IntTypeID);
    _rio_recTypeInfo.addField("orderId", TypeID.LongTypeID);
    _rio_recTypeInfo.addField("lineId", TypeID.LongTypeID);
    _rio_recTypeInfo.addField("adId", TypeID.LongTypeID);
    _rio_recTypeInfo.addField("exchangeId", TypeID.LongTypeID);
    _rio_recTypeInfo.addField("segmentId", TypeID.LongTypeID);
    _rio_recTypeInfo.addField("ageGroupId", TypeID.IntTypeID);
    _rio_recTypeInfo.addField("genderId", TypeID.IntTypeID);
    _rio_recTypeInfo.addField("deviceTypeId", TypeID.IntTypeID);
    _rio_recTypeInfo.addField("frequency", TypeID.IntTypeID);
    _rio_recTypeInfo.addField("recency", TypeID.IntTypeID);
    // Registers the byte-level comparator for DimKey at class load, so frameworks looking up a
    // comparator for this class find it without extra setup.
    org.apache.hadoop.record.RecordComparator.define(DimKey.class, new Comparator());
  }
  
  /**
   * Declaration order of these fields is the ordering key: compareTo and compareRaw check
   * adSystemId first and recency last.
   */
  private int adSystemId;
  private long orderId;
  private long lineId;
  private long adId;
  private long exchangeId;
  private long segmentId;
  private int ageGroupId;
  private int genderId;
  private int deviceTypeId;
  private int frequency;
  private int recency;
  /**
   * Leaves every field at zero; clone and deserialization start from this instance.
   */
  public DimKey() { }
  /**
   * Takes the fields in schema order; all are primitives, so no null checks are needed.
   */
  public DimKey(
    final int adSystemId,
    final long orderId,
    final long lineId,
    final long adId,
    final long exchangeId,
    final long segmentId,
    final int ageGroupId,
    final int genderId,
    final int deviceTypeId,
    final int frequency,
    final int recency) {
    this.adSystemId = adSystemId;
    this.orderId = orderId;
    this.lineId = lineId;
    this.adId = adId;
    this.exchangeId = exchangeId;
    this.segmentId = segmentId;
    this.ageGroupId = ageGroupId;
    this.genderId = genderId;
    this.deviceTypeId = deviceTypeId;
    this.frequency = frequency;
    this.recency = recency;
  }
  /**
   * Returns the shared schema instance itself, not a copy.
   */
  public static RecordTypeInfo getTypeInfo() {
    return _rio_recTypeInfo;
  }
  /**
   * Every DimKey shares one filter, so a call here changes how all later deserialize calls read.
   */
  public static void setTypeFilter(RecordTypeInfo rti) {
    // A null filter is ignored, not cleared: once set, the filter cannot be removed through this
    // method.
    if (null == rti) return;
    _rio_rtiFilter = rti;
    // Drops the cached position map so setupRtiFields rebuilds it against the new filter on the
    // next filtered read.
    _rio_rtiFilterFields = null;
  }
  // Maps each filter field to its 1-based position in this record (0 if absent).
  private static void setupRtiFields()
  {
    // With no filter there is nothing to map; deserialize avoids this case by reading without a
    // filter.
    if (null == _rio_rtiFilter) return;
    // The map is built once per filter and reused until setTypeFilter clears it.
    if (null != _rio_rtiFilterFields) return;
    // One slot per filter field; a slot left at 0 means deserialize skips that field in the
    // stream.
    _rio_rtiFilterFields = new int[_rio_rtiFilter.getFieldTypeInfos().size()];
    for (int i=0; i<_rio_rtiFilterFields.length; i++) {
      _rio_rtiFilterFields[i] = 0;
    }
    Iterator<FieldTypeInfo> typeIter = _rio_rtiFilter.getFieldTypeInfos().iterator();
    int i=0;
    while (typeIter.hasNext()) {
      FieldTypeInfo ti = typeIter.next();
      // For each filter field the own schema is scanned from the start, so the cost is filter size
      // times eleven; j counts from 1 so that 0 can mean "not found".
      Iterator<FieldTypeInfo> typeIter1 = _rio_recTypeInfo.getFieldTypeInfos().iterator();
      int j=1;
      while (typeIter1.hasNext()) {
        FieldTypeInfo ti1 = typeIter1.next();
        // Matching uses FieldTypeInfo.equals, so a slot is set only when that equality accepts the
        // pair. Example: a filter of [orderId long, extra int, recency int] yields [2, 0, 11].
        if (ti1.equals(ti)) {
          _rio_rtiFilterFields[i] = j;
          break;
        }
        j++;
      }
      i++;
    }
  }
  /**
   * The accessors below read and write fields with no checks; any int or long value is accepted.
   */
  public int getAdSystemId() {
    return adSystemId;
  }
  public void setAdSystemId(final int m_) {
    adSystemId=m_;
  }
  public long getOrderId() {
    return orderId;
  }
  public void setOrderId(final long m_) {
    orderId=m_;
  }
  public long getLineId() {
    return lineId;
  }
  public void setLineId(final long m_) {
    lineId=m_;
  }
  public long getAdId() {
    return adId;
  }
  public void setAdId(final long m_) {
    adId=m_;
  }
  public long getExchangeId() {
    return exchangeId;
  }
  public void setExchangeId(final long m_) {
    exchangeId=m_;
  }
  public long getSegmentId() {
    return segmentId;
  }
  public void setSegmentId(final long m_) {
    segmentId=m_;
  }
  public int getAgeGroupId() {
    return ageGroupId;
  }
  public void setAgeGroupId(final int m_) {
    ageGroupId=m_;
  }
  public int getGenderId() {
    return genderId;
  }
  public void setGenderId(final int m_) {
    genderId=m_;
  }
  public int getDeviceTypeId() {
    return deviceTypeId;
  }
  public void setDeviceTypeId(final int m_) {
    deviceTypeId=m_;
  }
  public int getFrequency() {
    return frequency;
  }
  public void setFrequency(final int m_) {
    frequency=m_;
  }
  public int getRecency() {
    return recency;
  }
  public void setRecency(final int m_) {
    recency=m_;
  }
  /**
   * Writes each field with its name as tag, in schema order, between start and end record markers;
   * deserializeWithoutFilter reads them back in the same order.
   */
  public void serialize(final RecordOutput _rio_a, final String _rio_tag)
  throws java.io.IOException {
    _rio_a.startRecord(this,_rio_tag);
    _rio_a.writeInt(adSystemId,"adSystemId");
    _rio_a.writeLong(orderId,"orderId");
    _rio_a.writeLong(lineId,"lineId");
    _rio_a.writeLong(adId,"adId");
    _rio_a.writeLong(exchangeId,"exchangeId");
    _rio_a.writeLong(segmentId,"segmentId");
    _rio_a.writeInt(ageGroupId,"ageGroupId");
    _rio_a.writeInt(genderId,"genderId");
    _rio_a.writeInt(deviceTypeId,"deviceTypeId");
    _rio_a.writeInt(frequency,"frequency");
    _rio_a.writeInt(recency,"recency");
    _rio_a.endRecord(this,_rio_tag);
  }
  /**
   * Reads the fields in exactly the order serialize writes them, so the stream must come from this
   * same field layout.
   */
  private void deserializeWithoutFilter(final RecordInput _rio_a, final String _rio_tag)
  throws java.io.IOException {
    _rio_a.startRecord(_rio_tag);
    adSystemId=_rio_a.readInt("adSystemId");
    orderId=_rio_a.readLong("orderId");
    lineId=_rio_a.readLong("lineId");
    adId=_rio_a.readLong("adId");
    exchangeId=_rio_a.readLong("exchangeId");
    segmentId=_rio_a.readLong("segmentId");
    ageGroupId=_rio_a.readInt("ageGroupId");
    genderId=_rio_a.readInt("genderId");
    deviceTypeId=_rio_a.readInt("deviceTypeId");
    frequency=_rio_a.readInt("frequency");
    recency=_rio_a.readInt("recency");
    _rio_a.endRecord(_rio_tag);
  }
  /**
   * With a filter, the loop walks the filter's fields in the order they appear in the input, using
   * the map from setupRtiFields. Fields the filter does not list are not read and keep their
   * current values.
   */
  public void deserialize(final RecordInput _rio_a, final String _rio_tag)
  throws java.io.IOException {
    // No filter set: the input is taken to match this class's own layout.
    if (null == _rio_rtiFilter) {
      deserializeWithoutFilter(_rio_a, _rio_tag);
      return;
    }
    // The record start marker must be read before any field, just as in the unfiltered path.
    _rio_a.startRecord(_rio_tag);
    // Builds the position map if setTypeFilter cleared it; after this call it is non-null for the
    // loop.
    setupRtiFields();
    // Example with map [2, 0, 11]: reads orderId, skips the second input field by its type, then
    // reads recency.
    for (int _rio_i=0; _rio_i<_rio_rtiFilter.getFieldTypeInfos().size(); _rio_i++) {
      if (1 == _rio_rtiFilterFields[_rio_i]) {
        adSystemId=_rio_a.readInt("adSystemId");
      }
      else if (2 == _rio_rtiFilterFields[_rio_i]) {
        orderId=_rio_a.readLong("orderId");
      }
      else if (3 == _rio_rtiFilterFields[_rio_i]) {
        lineId=_rio_a.readLong("lineId");
      }
      else if (4 == _rio_rtiFilterFields[_rio_i]) {
        adId=_rio_a.readLong("adId");
      }
      else if (5 == _rio_rtiFilterFields[_rio_i]) {
        exchangeId=_rio_a.readLong("exchangeId");
      }
      else if (6 == _rio_rtiFilterFields[_rio_i]) {
        segmentId=_rio_a.readLong("segmentId");
      }
      else if (7 == _rio_rtiFilterFields[_rio_i]) {
        ageGroupId=_rio_a.readInt("ageGroupId");
      }
      else if (8 == _rio_rtiFilterFields[_rio_i]) {
        genderId=_rio_a.readInt("genderId");
      }
      else if (9 == _rio_rtiFilterFields[_rio_i]) {
        deviceTypeId=_rio_a.readInt("deviceTypeId");
      }
      else if (10 == _rio_rtiFilterFields[_rio_i]) {
        frequency=_rio_a.readInt("frequency");
      }
      else if (11 == _rio_rtiFilterFields[_rio_i]) {
        recency=_rio_a.readInt("recency");
      }
      else {
        // A position of 0 means the field has no counterpart here; it is still consumed by its
        // declared type so the next field starts at the right place in the input.
        java.util.ArrayList<FieldTypeInfo> typeInfos = (java.util.ArrayList<FieldTypeInfo>)(_rio_rtiFilter.getFieldTypeInfos());
        org.apache.hadoop.record.meta.Utils.skip(_rio_a, typeInfos.get(_rio_i).getFieldID(), typeInfos.get(_rio_i).getTypeID());
      }
    }
    // The end marker is read only after every filter field has been either read or skipped.
    _rio_a.endRecord(_rio_tag);
  }
  /**
   * Orders lexicographically by the fields in schema order and returns only -1, 0 or 1. A peer
   * that is not a DimKey, including null, raises ClassCastException.
   */
  public int compareTo (final Object _rio_peer_) throws ClassCastException {
    if (!(_rio_peer_ instanceof DimKey)) {
      throw new ClassCastException("Comparing different types of records.");
    }
    DimKey _rio_peer = (DimKey) _rio_peer_;
    int _rio_ret = 0;
    // Uses comparisons, not subtraction, so extreme values such as Long.MIN_VALUE against 1 cannot
    // overflow. Example: adSystemId 3 against 5 returns -1 without looking at orderId.
    _rio_ret = (adSystemId == _rio_peer.adSystemId)? 0 :((adSystemId<_rio_peer.adSystemId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (orderId == _rio_peer.orderId)? 0 :((orderId<_rio_peer.orderId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (lineId == _rio_peer.lineId)? 0 :((lineId<_rio_peer.lineId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (adId == _rio_peer.adId)? 0 :((adId<_rio_peer.adId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (exchangeId == _rio_peer.exchangeId)? 0 :((exchangeId<_rio_peer.exchangeId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (segmentId == _rio_peer.segmentId)? 0 :((segmentId<_rio_peer.segmentId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (ageGroupId == _rio_peer.ageGroupId)? 0 :((ageGroupId<_rio_peer.ageGroupId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (genderId == _rio_peer.genderId)? 0 :((genderId<_rio_peer.genderId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (deviceTypeId == _rio_peer.deviceTypeId)? 0 :((deviceTypeId<_rio_peer.deviceTypeId)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (frequency == _rio_peer.frequency)? 0 :((frequency<_rio_peer.frequency)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
    _rio_ret = (recency == _rio_peer.recency)? 0 :((recency<_rio_peer.recency)?-1:1);
    if (_rio_ret != 0) return _rio_ret;
     // Reached only when all eleven fields are equal, so the result is 0.
     return _rio_ret;
  }
  /**
   * Matches compareTo: true exactly when all eleven fields are equal; null or another type gives
   * false.
   */
  public boolean equals(final Object _rio_peer_) {
    if (!(_rio_peer_ instanceof DimKey)) {
      return false;
    }
    // Identity shortcut, checked after the type test, which has already returned false for null.
    if (_rio_peer_ == this) {
      return true;
    }
    DimKey _rio_peer = (DimKey) _rio_peer_;
    boolean _rio_ret = false;
    _rio_ret = (adSystemId==_rio_peer.adSystemId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (orderId==_rio_peer.orderId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (lineId==_rio_peer.lineId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (adId==_rio_peer.adId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (exchangeId==_rio_peer.exchangeId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (segmentId==_rio_peer.segmentId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (ageGroupId==_rio_peer.ageGroupId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (genderId==_rio_peer.genderId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (deviceTypeId==_rio_peer.deviceTypeId);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (frequency==_rio_peer.frequency);
    if (!_rio_ret) return _rio_ret;
    _rio_ret = (recency==_rio_peer.recency);
    if (!_rio_ret) return _rio_ret;
     return _rio_ret;
  }
  /**
   * Builds the copy through the no-arg constructor and copies the primitive fields; super.clone is
   * not called.
   */
  public Object clone() throws CloneNotSupportedException {
    DimKey _rio_other = new DimKey();
    _rio_other.adSystemId = this.adSystemId;
    _rio_other.orderId = this.orderId;
    _rio_other.lineId = this.lineId;
    _rio_other.adId = this.adId;
    _rio_other.exchangeId = this.exchangeId;
    _rio_other.segmentId = this.segmentId;
    _rio_other.ageGroupId = this.ageGroupId;
    _rio_other.genderId = this.genderId;
    _rio_other.deviceTypeId = this.deviceTypeId;
    _rio_other.frequency = this.frequency;
    _rio_other.recency = this.recency;
    return _rio_other;
  }
  /**
   * Folds the fields in schema order with the 17/37 multiply-add scheme, letting int overflow
   * wrap. Equal keys by equals get equal hashes, since both use the same fields.
   */
  public int hashCode() {
    int _rio_result = 17;
    int _rio_ret;
    _rio_ret = adSystemId;
    _rio_result = 37*_rio_result + _rio_ret;
    // Folds a long into an int by XOR of its high and low halves. Example: 0x0000000100000002
    // gives 2 XOR 1 = 3.
    _rio_ret = (int) (orderId^(orderId>>>32));
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = (int) (lineId^(lineId>>>32));
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = (int) (adId^(adId>>>32));
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = (int) (exchangeId^(exchangeId>>>32));
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = (int) (segmentId^(segmentId>>>32));
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = ageGroupId;
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = genderId;
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = deviceTypeId;
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = frequency;
    _rio_result = 37*_rio_result + _rio_ret;
    _rio_ret = recency;
    _rio_result = 37*_rio_result + _rio_ret;
     return _rio_result;
  }
  /**
   * Type codes follow the field order: one int, five longs, then five ints.
   */
  public static String signature() {
    return "LDimKey(illllliiiii)";
  }
  /**
   * Works on serialized bytes by decoding each field as a variable-length number, in the order
   * serialize writes them.
   */
  public static class Comparator extends org.apache.hadoop.record.RecordComparator {
    public Comparator() {
      super(DimKey.class);
    }
    /**
     * Walks the eleven encoded fields from offset s, advancing by each field's encoded size, and
     * returns os minus the final offset.
     */
    static public int slurpRaw(byte[] b, int s, int l) {
      try {
        int os = s;
        {
          // The encoded size is worked out again from the decoded value, so the step matches the
          // bytes read only if the writer encoded that value the same way.
          int adSystemIdi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int adSystemIdz1 = org.apache.hadoop.record.Utils.getVIntSize(adSystemIdi1);
          s+=adSystemIdz1; l-=adSystemIdz1;
        }
        {
          long orderIdi1 = org.apache.hadoop.record.Utils.readVLong(b, s);
          int orderIdz1 = org.apache.hadoop.record.Utils.getVIntSize(orderIdi1);
          s+=orderIdz1; l-=orderIdz1;
        }
        {
          long lineIdi1 = org.apache.hadoop.record.Utils.readVLong(b, s);
          int lineIdz1 = org.apache.hadoop.record.Utils.getVIntSize(lineIdi1);
          s+=lineIdz1; l-=lineIdz1;
        }
        {
          long adIdi1 = org.apache.hadoop.record.Utils.readVLong(b, s);
          int adIdz1 = org.apache.hadoop.record.Utils.getVIntSize(adIdi1);
          s+=adIdz1; l-=adIdz1;
        }
        {
          long exchangeIdi1 = org.apache.hadoop.record.Utils.readVLong(b, s);
          int exchangeIdz1 = org.apache.hadoop.record.Utils.getVIntSize(exchangeIdi1);
          s+=exchangeIdz1; l-=exchangeIdz1;
        }
        {
          long segmentIdi1 = org.apache.hadoop.record.Utils.readVLong(b, s);
          int segmentIdz1 = org.apache.hadoop.record.Utils.getVIntSize(segmentIdi1);
          s+=segmentIdz1; l-=segmentIdz1;
        }
        {
          int ageGroupIdi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int ageGroupIdz1 = org.apache.hadoop.record.Utils.getVIntSize(ageGroupIdi1);
          s+=ageGroupIdz1; l-=ageGroupIdz1;
        }
        {
          int genderIdi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int genderIdz1 = org.apache.hadoop.record.Utils.getVIntSize(genderIdi1);
          s+=genderIdz1; l-=genderIdz1;
        }
        {
          int deviceTypeIdi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int deviceTypeIdz1 = org.apache.hadoop.record.Utils.getVIntSize(deviceTypeIdi1);
          s+=deviceTypeIdz1; l-=deviceTypeIdz1;
        }
        {
          int frequencyi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int frequencyz1 = org.apache.hadoop.record.Utils.getVIntSize(frequencyi1);
          s+=frequencyz1; l-=frequencyz1;
        }
        {
          int recencyi1 = org.apache.hadoop.record.Utils.readVInt(b, s);
          int recencyz1 = org.apache.hadoop.record.Utils.getVIntSize(recencyi1);
          s+=recencyz1; l-=recencyz1;
        }
        // s has moved forward past all eleven fields, so this difference is not positive.
        return (os - s);
      } catch(IOException e) {
        // Wrapped in an unchecked exception because callers of this static method do not declare
        // IOException.
        throw new RuntimeException(e);
      }
    }
    // Returns -1 or 0 at the first differing field; when all fields match, the negated byte count consumed.
    static public int compareRaw(byte[] b1, int s1, int l1,
                                   byte[] b2, int s2, int l2) {
      try {
        // Starting offset of the first record, kept for the result returned when every field
        // matches.
        int os1 = s1;
        {
          int adSystemIdi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int adSystemIdi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (adSystemIdi1 != adSystemIdi2) {
            // Returns at the first field that differs, so later fields are never decoded; the sign
            // of the subtraction decides between -1 and 0.
            return (((adSystemIdi1-adSystemIdi2)<0)?-1:0);
          }
          // Each buffer moves by its own value's encoded size; since the values are equal here,
          // both steps are the same length.
          int adSystemIdz1 = org.apache.hadoop.record.Utils.getVIntSize(adSystemIdi1);
          int adSystemIdz2 = org.apache.hadoop.record.Utils.getVIntSize(adSystemIdi2);
          s1+=adSystemIdz1; s2+=adSystemIdz2; l1-=adSystemIdz1; l2-=adSystemIdz2;
        }
        {
          long orderIdi1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long orderIdi2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (orderIdi1 != orderIdi2) {
            return (((orderIdi1-orderIdi2)<0L)?-1:0);
          }
          int orderIdz1 = org.apache.hadoop.record.Utils.getVIntSize(orderIdi1);
          int orderIdz2 = org.apache.hadoop.record.Utils.getVIntSize(orderIdi2);
          s1+=orderIdz1; s2+=orderIdz2; l1-=orderIdz1; l2-=orderIdz2;
        }
        {
          long lineIdi1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long lineIdi2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (lineIdi1 != lineIdi2) {
            return (((lineIdi1-lineIdi2)<0L)?-1:0);
          }
          int lineIdz1 = org.apache.hadoop.record.Utils.getVIntSize(lineIdi1);
          int lineIdz2 = org.apache.hadoop.record.Utils.getVIntSize(lineIdi2);
          s1+=lineIdz1; s2+=lineIdz2; l1-=lineIdz1; l2-=lineIdz2;
        }
        {
          long adIdi1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long adIdi2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (adIdi1 != adIdi2) {
            return (((adIdi1-adIdi2)<0L)?-1:0);
          }
          int adIdz1 = org.apache.hadoop.record.Utils.getVIntSize(adIdi1);
          int adIdz2 = org.apache.hadoop.record.Utils.getVIntSize(adIdi2);
          s1+=adIdz1; s2+=adIdz2; l1-=adIdz1; l2-=adIdz2;
        }
        {
          long exchangeIdi1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long exchangeIdi2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (exchangeIdi1 != exchangeIdi2) {
            return (((exchangeIdi1-exchangeIdi2)<0L)?-1:0);
          }
          int exchangeIdz1 = org.apache.hadoop.record.Utils.getVIntSize(exchangeIdi1);
          int exchangeIdz2 = org.apache.hadoop.record.Utils.getVIntSize(exchangeIdi2);
          s1+=exchangeIdz1; s2+=exchangeIdz2; l1-=exchangeIdz1; l2-=exchangeIdz2;
        }
        {
          long segmentIdi1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long segmentIdi2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (segmentIdi1 != segmentIdi2) {
            return (((segmentIdi1-segmentIdi2)<0L)?-1:0);
          }
          int segmentIdz1 = org.apache.hadoop.record.Utils.getVIntSize(segmentIdi1);
          int segmentIdz2 = org.apache.hadoop.record.Utils.getVIntSize(segmentIdi2);
          s1+=segmentIdz1; s2+=segmentIdz2; l1-=segmentIdz1; l2-=segmentIdz2;
        }
        {
          int ageGroupIdi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int ageGroupIdi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (ageGroupIdi1 != ageGroupIdi2) {
            return (((ageGroupIdi1-ageGroupIdi2)<0)?-1:0);
          }
          int ageGroupIdz1 = org.apache.hadoop.record.Utils.getVIntSize(ageGroupIdi1);
          int ageGroupIdz2 = org.apache.hadoop.record.Utils.getVIntSize(ageGroupIdi2);
          s1+=ageGroupIdz1; s2+=ageGroupIdz2; l1-=ageGroupIdz1; l2-=ageGroupIdz2;
        }
        {
          int genderIdi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int genderIdi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (genderIdi1 != genderIdi2) {
            return (((genderIdi1-genderIdi2)<0)?-1:0);
          }
          int genderIdz1 = org.apache.hadoop.record.Utils.getVIntSize(genderIdi1);
          int genderIdz2 = org.apache.hadoop.record.Utils.getVIntSize(genderIdi2);
          s1+=genderIdz1; s2+=genderIdz2; l1-=genderIdz1; l2-=genderIdz2;
        }
        {
          int deviceTypeIdi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int deviceTypeIdi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (deviceTypeIdi1 != deviceTypeIdi2) {
            return (((deviceTypeIdi1-deviceTypeIdi2)<0)?-1:0);
          }
          int deviceTypeIdz1 = org.apache.hadoop.record.Utils.getVIntSize(deviceTypeIdi1);
          int deviceTypeIdz2 = org.apache.hadoop.record.Utils.getVIntSize(deviceTypeIdi2);
          s1+=deviceTypeIdz1; s2+=deviceTypeIdz2; l1-=deviceTypeIdz1; l2-=deviceTypeIdz2;
        }
        {
          int frequencyi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int frequencyi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (frequencyi1 != frequencyi2) {
            return (((frequencyi1-frequencyi2)<0)?-1:0);
          }
          int frequencyz1 = org.apache.hadoop.record.Utils.getVIntSize(frequencyi1);
          int frequencyz2 = org.apache.hadoop.record.Utils.getVIntSize(frequencyi2);
          s1+=frequencyz1; s2+=frequencyz2; l1-=frequencyz1; l2-=frequencyz2;
        }
        {
          int recencyi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int recencyi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (recencyi1 != recencyi2) {
            return (((recencyi1-recencyi2)<0)?-1:0);
          }
          int recencyz1 = org.apache.hadoop.record.Utils.getVIntSize(recencyi1);
          int recencyz2 = org.apache.hadoop.record.Utils.getVIntSize(recencyi2);
          s1+=recencyz1; s2+=recencyz2; l1-=recencyz1; l2-=recencyz2;
        }
        // Reached only when all eleven fields are equal.
        return (os1 - s1);
      } catch(IOException e) {
        // The RawComparator compare method cannot throw a checked IOException, so decode failures
        // surface as RuntimeException.
        throw new RuntimeException(e);
      }
    }
    // Maps compareRaw's result: -1 stays -1, 0 (first record greater) becomes 1, anything else (equal) becomes 0.
    public int compare(byte[] b1, int s1, int l1,
                         byte[] b2, int s2, int l2) {
      int ret = compareRaw(b1,s1,l1,b2,s2,l2);
      // Example: compareRaw returning -1 gives -1, returning 0 gives 1, and returning -30 after
      // fully matching records gives 0.
      return (ret == -1)? -1 : ((ret==0)? 1 : 0);
    }
  }
  
}
