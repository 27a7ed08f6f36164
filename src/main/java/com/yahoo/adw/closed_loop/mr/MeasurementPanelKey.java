/*
 * Defines a composite key of an integer platform id, a string partner and a long order id, which
 * the Hadoop record library serializes and compares. A static block runs once at class load: it
 * records the field layout in recTypeInfo and installs the nested byte-level Comparator. Keys
 * order by platform id, then partner, then order id, and serialize, equals and hashCode use that
 * same field sequence. When a static type filter is set, deserialize follows the filter's field
 * list, reading the fields it recognises and skipping the rest.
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

public class MeasurementPanelKey extends Record {
  /**
   * Lists the fields in the order serialize writes them; setupRtiFields relies on this order to
   * number the fields 1 to 3.
   */
  private static final RecordTypeInfo recTypeInfo =
      new RecordTypeInfo("MeasurementPanelKey");

  static {
    recTypeInfo.addField("adPlatformId", TypeID.IntTypeID);
    recTypeInfo.addField("extPartner", TypeID.StringTypeID);
    recTypeInfo.addField("orderId", TypeID.LongTypeID);
    // Registers the raw comparator, so byte-level sorting of this class goes through Comparator
    // without building objects.
    RecordComparator.define(MeasurementPanelKey.class, new Comparator());
  }

  private int adPlatformId;
  private String extPartner;
  private long orderId;

  public MeasurementPanelKey() {
  }

  public MeasurementPanelKey(final int adPlatformId, final String extPartner,
                             final long orderId) {
    this.adPlatformId = adPlatformId;
    this.extPartner = extPartner;
    this.orderId = orderId;
  }

  public static RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }

  /**
   * A null argument leaves any earlier filter in place. Clearing rtiFilterFields makes the next
   * filtered deserialize rebuild the index map for the new filter.
   */
  public static void setTypeFilter(final RecordTypeInfo rti) {
    if (null == rti)
      return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }

  /**
   * Lazily builds a cached map from each position in the filter's field list to the 1-based
   * position of the equal field in recTypeInfo, or 0 when this class has no such field. For
   * example, a filter listing orderId and then a field unknown here gives [3, 0]. The cache is
   * static, so every instance shares it.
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
   * Class-wide state: setTypeFilter replaces the filter and resets its cached index map together.
   */
  private static RecordTypeInfo rtiFilter;
  private static int[] rtiFilterFields;

  public int getAdPlatformId() {
    return adPlatformId;
  }

  public void setAdPlatformId(final int ad_platform_id) {
    this.adPlatformId = ad_platform_id;
  }

  public String getExtPartner() {
    return extPartner;
  }

  public void setExtPartner(final String ext_partner) {
    this.extPartner = ext_partner;
  }

  public long getOrderId() {
    return orderId;
  }

  public void setOrderId(final long order_id) {
    this.orderId = order_id;
  }

  public void serialize(final RecordOutput out, final String tag)
    throws IOException {
    out.startRecord(this, tag);
    out.writeInt(adPlatformId, "adPlatformId");
    out.writeString(extPartner, "extPartner");
    out.writeLong(orderId, "orderId");
    out.endRecord(this, tag);
  }

  private void deserializeWithoutFilter(final RecordInput in, final String tag)
    throws IOException {
    in.startRecord(tag);
    adPlatformId = in.readInt("adPlatformId");
    extPartner = in.readString("extPartner");
    orderId = in.readLong("orderId");
    in.endRecord(tag);
  }

  /**
   * With no filter, the three fields are read in declaration order. Otherwise the loop walks the
   * filter's fields in the filter's order, reads each known field into place and passes unknown
   * ones to Utils.skip, so input written with another field layout still lines up. Fields missing
   * from the filter keep whatever values they had before.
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
        adPlatformId = in.readInt("adPlatformId");
      } else if (2 == rtiFilterFields[i]) {
        extPartner = in.readString("extPartner");
      } else if (3 == rtiFilterFields[i]) {
        orderId = in.readLong("orderId");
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
   * Orders by adPlatformId, then by extPartner lexicographically, then by orderId, returning at
   * the first difference. extPartner must be non-null on both keys.
   */
  public int compareTo(final Object peerObj) throws ClassCastException {
    if (!(peerObj instanceof MeasurementPanelKey)) {
      throw new ClassCastException("Comparing different types of records.");
    }
    final MeasurementPanelKey peer = (MeasurementPanelKey) peerObj;
    int ret = 0;
    ret = (adPlatformId == peer.adPlatformId) ? 0
      : ((adPlatformId < peer.adPlatformId) ? -1 : 1);
    if (0 != ret) {
      return ret;
    }
    ret = extPartner.compareTo(peer.extPartner);
    if (0 != ret) {
      return ret;
    }
    ret = (orderId == peer.orderId) ? 0 : ((orderId < peer.orderId) ? -1 : 1);
    if (0 != ret) {
      return ret;
    }
    return ret;
  }

  /**
   * Uses the same field sequence as compareTo, so keys that are equal here also compare as 0.
   * extPartner must be non-null on this key.
   */
  public boolean equals(final Object peerObj) {
    if (!(peerObj instanceof MeasurementPanelKey)) {
      return false;
    }
    if (peerObj == this) {
      return true;
    }
    final MeasurementPanelKey peer = (MeasurementPanelKey) peerObj;
    boolean ret = false;
    ret = (adPlatformId == peer.adPlatformId);
    if (!ret) {
      return ret;
    }
    ret = extPartner.equals(peer.extPartner);
    if (!ret) {
      return ret;
    }
    ret = (orderId == peer.orderId);
    if (!ret) {
      return ret;
    }
    return ret;
  }

  /**
   * Builds the copy field by field instead of calling Object.clone; the copy shares the same
   * extPartner string.
   */
  public Object clone() throws CloneNotSupportedException {
    final MeasurementPanelKey other = new MeasurementPanelKey();
    other.adPlatformId = adPlatformId;
    other.extPartner = extPartner;
    other.orderId = orderId;
    return other;
  }

  /**
   * Combines the fields with the 17/37 scheme, folding the long into 32 bits by XOR of its upper
   * and lower halves. With adPlatformId 2, orderId 5 (upper half zero, so it folds to 5) and an
   * extPartner hash h, the result is 37*(37*631+h)+5, which is 37*(23347+h)+5.
   */
  public int hashCode() {
    int result = 17;
    int ret;
    ret = adPlatformId;
    result = 37*result + ret;
    ret = extPartner.hashCode();
    result = 37*result + ret;
    ret = (int) (orderId^(orderId>>>32));
    result = 37*result + ret;
    return result;
  }

  /**
   * The type letters follow the field order: int, string, long.
   */
  public static String signature() {
    return "LMeasurementPanelKey(isl)";
  }

  public static class Comparator extends RecordComparator {
    public Comparator() {
      super(MeasurementPanelKey.class);
    }

    /**
     * Walks one serialized key that starts at s. It steps over the vint platform id, then the
     * string's vint length prefix plus that many bytes, then the vlong order id, and returns os
     * minus the final offset.
     */
    static public int slurpRaw(final byte[] b, int s, int l) {
      try {
        int os = s;
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s += z;
          l -= z;
        }
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s += (z+i);
          l -= (z+i);
        }
        {
          long i = org.apache.hadoop.record.Utils.readVLong(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s += z;
          l -= z;
        }
        return (os - s);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Compares two serialized keys in the same field order as compareTo without building objects.
     * Numbers are decoded and compared; the string is compared as raw bytes after its length
     * prefix. It returns -1 as soon as the first key is smaller and 0 as soon as it is larger;
     * when every field matches it returns os1 minus the first key's final offset.
     */
    static public int compareRaw(final byte[] b1, int s1, int l1,
                                 final byte[] b2, int s2, int l2) {
      try {
        int os1 = s1;
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1 += z1; s2 += z2; l1 -= z1; l2 -= z2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1 += z1; s2 += z2; l1 -= z1; l2 -= z2;
          // The offsets have already moved past each length prefix, so each string is compared
          // over its own span of i1 or i2 bytes.
          int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
          if (r1 != 0) {
            return (r1<0)?-1:0;
          }
          s1+=i1; s2+=i2; l1-=i1; l1-=i2;
        }
        {
          long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1 += z1; s2 += z2; l1 -= z1; l2 -= z2;
        }
        return (os1 - s1);
      } catch (final IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Translates compareRaw's result: -1 stays -1, 0 becomes 1, and any other value becomes 0.
     */
    public int compare(final byte[] b1, int s1, int l1,
                       final byte[] b2, int s2, int l2) {
      final int ret = compareRaw(b1, s1, l1, b2, s2, l2);
      return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
    }
  }
}
