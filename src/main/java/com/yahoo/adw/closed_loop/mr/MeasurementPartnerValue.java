/*
 * Defines a value record of two strings, a partner and a merchant id, which the Hadoop record
 * library serializes and compares. Class loading records the field layout in recTypeInfo and
 * installs the nested byte-level Comparator. Values order by extPartner and then merchantId, and
 * serialize, equals and hashCode use the same sequence. When a static type filter is set,
 * deserialize reads fields in the filter's order and skips those this class lacks.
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

public class MeasurementPartnerValue extends Record {
  /**
   * Lists the fields in the order serialize writes them; setupRtiFields numbers extPartner 1 and
   * merchantId 2 from this order.
   */
  private static final RecordTypeInfo recTypeInfo =
      new RecordTypeInfo("MeasurementPartnerValue");

  static {
    recTypeInfo.addField("extPartner", TypeID.StringTypeID);
    recTypeInfo.addField("merchantId", TypeID.StringTypeID);
    // Registers Comparator so that sorting serialized values works on raw bytes.
    RecordComparator.define(MeasurementPartnerValue.class, new Comparator());
  }

  private String extPartner;
  private String merchantId;

  public MeasurementPartnerValue() {
  }

  public MeasurementPartnerValue(final String extPartner,
                                 final String merchantId) {
    this.extPartner = extPartner;
    this.merchantId = merchantId;
  }

  public static RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }

  /**
   * A null argument is ignored. Otherwise the cached index map is dropped so that it is rebuilt
   * against the new filter.
   */
  public static void setTypeFilter(final RecordTypeInfo rti) {
    if (null == rti)
      return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }

  /**
   * For each filter field, stores the 1-based position of the equal field in recTypeInfo, or 0 if
   * there is none. A filter of merchantId and then an unknown field gives [2, 0]. The map is built
   * once and then reused until setTypeFilter replaces the filter.
   */
  private static void setupRtiFields() {
    if (null == rtiFilter)
      return;
    if (null != rtiFilterFields)
      return;
    rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
    for (int i = 0; i < rtiFilterFields.length; i++)
      rtiFilterFields[i] = 0;
    Iterator<FieldTypeInfo> filterIt =
      rtiFilter.getFieldTypeInfos().iterator();
    for (int i = 0; filterIt.hasNext(); i++) {
      final FieldTypeInfo filterInfo = filterIt.next();
      Iterator<FieldTypeInfo> it =
        recTypeInfo.getFieldTypeInfos().iterator();
      int j = 1;
      while (it.hasNext()) {
        final FieldTypeInfo info = it.next();
        if (info.equals(filterInfo)) {
          rtiFilterFields[i] = j;
          break;
        }
        j++;
      }
    }
  }
  /**
   * Static and shared by all instances, so one filter setting affects every deserialize of this
   * class.
   */
  private static RecordTypeInfo rtiFilter;
  private static int[] rtiFilterFields;

  public String getExtPartner() {
    return extPartner;
  }

  public void setExtPartner(final String extPartner) {
    this.extPartner = extPartner;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public void setMerchantId(final String merchantId) {
    this.merchantId = merchantId;
  }

  public void serialize(final RecordOutput out, final String tag)
    throws IOException {
    out.startRecord(this, tag);
    out.writeString(extPartner, "extPartner");
    out.writeString(merchantId, "merchantId");
    out.endRecord(this, tag);
  }

  private void deserializeWithoutFilter(final RecordInput in, final String tag)
    throws IOException {
    in.startRecord(tag);
    extPartner = in.readString("extPartner");
    merchantId = in.readString("merchantId");
    in.endRecord(tag);
  }

  /**
   * Without a filter, both strings are read in declaration order. With one, each filter field is
   * either read into the matching member or skipped by its declared type, which keeps the input
   * aligned. Members the filter omits keep their earlier values.
   */
  public void deserialize(final RecordInput in, final String tag)
    throws IOException {
    if (null == rtiFilter) {
      deserializeWithoutFilter(in, tag);
      return;
    }
    in.startRecord(tag);
    setupRtiFields();
    for (int i = 0; i < rtiFilter.getFieldTypeInfos().size(); i++) {
      if (1 == rtiFilterFields[i]) {
        extPartner = in.readString("extPartner");
      } else if (2 == rtiFilterFields[i]) {
        merchantId = in.readString("merchantId");
      } else {
        @SuppressWarnings("unchecked")
        final ArrayList<FieldTypeInfo> typeInfos =
          (ArrayList<FieldTypeInfo>)rtiFilter.getFieldTypeInfos();
        Utils.skip(in, typeInfos.get(i).getFieldID(),
                   typeInfos.get(i).getTypeID());
      }
    }
    in.endRecord(tag);
  }

  /**
   * Compares extPartner first and merchantId only on a tie; both strings must be non-null on each
   * side.
   */
  public int compareTo(final Object peerObj) throws ClassCastException {
    if (!(peerObj instanceof MeasurementPartnerValue)) {
      throw new ClassCastException("Comparing different types of records.");
    }
    final MeasurementPartnerValue peer = (MeasurementPartnerValue) peerObj;
    int ret = 0;
    ret = extPartner.compareTo(peer.extPartner);
    if (0 != ret) {
      return ret;
    }
    ret = merchantId.compareTo(peer.merchantId);
    if (0 != ret) {
      return ret;
    }
    return ret;
  }

  /**
   * Matches field by field in the compareTo order, so equal values compare as 0. Both strings must
   * be non-null on this object.
   */
  public boolean equals(final Object peerObj) {
    if (!(peerObj instanceof MeasurementPartnerValue)) {
      return false;
    }
    if (peerObj == this) {
      return true;
    }
    final MeasurementPartnerValue peer = (MeasurementPartnerValue) peerObj;
    boolean ret = false;
    ret = extPartner.equals(peer.extPartner);
    if (!ret) {
      return ret;
    }
    ret = merchantId.equals(peer.merchantId);
    if (!ret) {
      return ret;
    }
    return ret;
  }

  /**
   * The new object holds the same string references as this one.
   */
  public Object clone() throws CloneNotSupportedException {
    final MeasurementPartnerValue other = new MeasurementPartnerValue();
    other.extPartner = extPartner;
    other.merchantId = merchantId;
    return other;
  }

  /**
   * Uses the 17/37 combining scheme. With string hashes h1 and h2 the result is 37*(37*17+h1)+h2,
   * which is 37*(629+h1)+h2.
   */
  public int hashCode() {
    int result = 17;
    int ret;
    ret = extPartner.hashCode();
    result = 37*result + ret;
    ret = merchantId.hashCode();
    result = 37*result + ret;
    return result;
  }

  /**
   * The two letters mark the two string fields in their serialized order.
   */
  public static String signature() {
    return "LMeasurementPartnerValue(ss)";
  }

  public static class Comparator extends RecordComparator {
    public Comparator() {
      super(MeasurementPartnerValue.class);
    }

    /**
     * Steps over two length-prefixed strings, each a vint length followed by that many bytes, and
     * returns os minus the final offset.
     */
    static public int slurpRaw(final byte[] b, int s, int l) {
      try {
        int os = s;
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s += (z+i); l -= (z+i);
        }
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s += (z+i); l -= (z+i);
        }
        return (os - s);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Compares two serialized values string by string, without building objects. It returns -1 as
     * soon as the first is smaller and 0 as soon as it is larger; when both strings match it
     * returns os1 minus the first value's final offset.
     */
    static public int compareRaw(final byte[] b1, int s1, int l1,
                                 final byte[] b2, int s2, int l2) {
      try {
        int os1 = s1;
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1 += z1; s2 += z2; l1 -= z1; l2 -= z2;
          // Both offsets already point past the length prefixes, so only the string bytes take
          // part in the comparison.
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) {
            return (r1<0)?-1:0;
          }
          s1+=i1; s2+=i2; l1-=i1; l1-=i2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1 += z1; s2 += z2; l1 -= z1; l2 -= z2;
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) {
            return (r1<0)?-1:0;
          }
          s1+=i1; s2+=i2; l1-=i1; l1-=i2;
        }
        return (os1 - s1);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Maps compareRaw's result: -1 stays -1, 0 becomes 1, and any other value becomes 0.
     */
    public int compare(final byte[] b1, int s1, int l1,
                       final byte[] b2, int s2, int l2) {
      final int ret = compareRaw(b1, s1, l1, b2, s2, l2);
      return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
    }
  }
}
