/*
 * Holds a pair of strings, URN and dataxName, as a Hadoop record that is written to a RecordOutput
 * and read from a RecordInput in the field order URN then dataxName. Once a static type filter is
 * set, deserialize reads fields in the filter's order instead. It reads the known fields by their
 * 1-based position in recTypeInfo and skips the rest. Ordering is by URN then dataxName. The same
 * order holds in compareTo on objects and in the nested Comparator, which works on serialized
 * bytes and is registered for the class when it loads.
 */
package com.yahoo.adw.exposure_report;

import java.util.Iterator;

import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;

public class PanelValue extends Record {
  private String URN;
  private String dataxName;
  
  public PanelValue() {
  }
  
  public PanelValue(
        final String URN,
        final String dataxName) {
    this.URN=URN;
    this.dataxName=dataxName;
  }
  
  
  
  /**
   * Shared by every instance. rtiFilter is the layout set through setTypeFilter, and
   * rtiFilterFields caches, per filter field, the 1-based position of the matching field in
   * recTypeInfo, or 0 when there is no match.
   */
  private static RecordTypeInfo rtiFilter;
  private static int[] rtiFilterFields;
  
  private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("PanelValue");

  static {
    recTypeInfo.addField("URN", TypeID.StringTypeID);
    recTypeInfo.addField("dataxName", TypeID.StringTypeID);
    // Registers Comparator as the raw byte comparator for this class at class load.
    RecordComparator.define(com.yahoo.adw.exposure_report.PanelValue.class, new Comparator());
  }

  public static RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }

  /**
   * A null argument is ignored and leaves any earlier filter in place. A new filter clears the
   * cached positions, so setupRtiFields recomputes them on the next filtered deserialize.
   */
  public static void setTypeFilter(RecordTypeInfo rti) {
    if (null == rti) return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }

  /**
   * Matches each filter field against recTypeInfo by FieldTypeInfo equality and stores its 1-based
   * position. For example, a filter listing dataxName and then an unknown string field gives {2,
   * 0}, so deserialize reads dataxName first and skips the second field.
   */
  private static void setupRtiFields()
  {
    if (null == rtiFilter) return;
    // we may already have done this
    if (null != rtiFilterFields) return;
    rtiFilterFields = new int [rtiFilter.getFieldTypeInfos().size()];
    int i=0;
    for (i=0; i<rtiFilterFields.length; i++) { rtiFilterFields[i] = 0; }
    Iterator<FieldTypeInfo> it = rtiFilter.getFieldTypeInfos().iterator();
    i=0;
    while (it.hasNext()) {
      FieldTypeInfo tInfoFilter = it.next();
      int fId = 1;
      Iterator<FieldTypeInfo> it2 = recTypeInfo.getFieldTypeInfos().iterator();
      while (it2.hasNext()) {
        FieldTypeInfo tInfo = it2.next();
        if (tInfo.equals(tInfoFilter)) {
          rtiFilterFields[i] = fId;
          break;
        }
        fId++;
      }
      i++;
    }
  }

  /**
   * Getters and setters for fields
   */

  public String getURN() {
    return URN;
  }

  public void setURN(String m_) {
    URN=m_;
  }
  
  public String getDataxName() {
    return dataxName;
  }

  public void setDataxName(String m_) {
    dataxName=m_;
  }
  
  /**
   * Writes URN then dataxName. This order, and the positions 1 and 2 set up in the static block,
   * must stay in step with deserializeWithoutFilter and compareRaw.
   */
  public void serialize(RecordOutput a_, String tag) throws java.io.IOException {
    a_.startRecord(this,tag);
    a_.writeString(URN,"URN");
    a_.writeString(dataxName,"dataxName");
    a_.endRecord(this,tag);
  }

  private void deserializeWithoutFilter(RecordInput a_, String tag) throws java.io.IOException {
    a_.startRecord(tag);
    URN=a_.readString("URN");
    dataxName=a_.readString("dataxName");
    a_.endRecord(tag);
  }
/**
 * With no filter, the stream is read as URN then dataxName. With a filter, fields are read in the
 * filter's order, and unmatched ones are skipped by their recorded ID and type. A field the filter
 * does not list keeps the value it had before the call.
 */
public void deserialize(RecordInput a_, String tag) throws java.io.IOException {
  if (null == rtiFilter) {
    deserializeWithoutFilter(a_, tag);
    return;
  }
  // if we're here, we need to read based on version info
  a_.startRecord(tag);
  setupRtiFields();
  for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
    if (1 == rtiFilterFields[i]) {
      URN=a_.readString("URN");
    }
    else if (2 == rtiFilterFields[i]) {
      dataxName=a_.readString("dataxName");
    }
    else {
      java.util.ArrayList<FieldTypeInfo> typeInfos = (java.util.ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
      org.apache.hadoop.record.meta.Utils.skip(a_, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
    }
  }
  a_.endRecord(tag);
}

/**
 * Orders by URN, then by dataxName, using String.compareTo, so a null string on either side throws
 * NullPointerException. Any non-PanelValue argument, null included, throws ClassCastException.
 */
public int compareTo (final Object peer_) throws ClassCastException {
  if (!(peer_ instanceof PanelValue)) {
    throw new ClassCastException("Comparing different types of records.");
  }
  PanelValue peer = (PanelValue) peer_;
  int ret = 0;
  ret = URN.compareTo(peer.URN);
  if (ret != 0) return ret;
    ret = dataxName.compareTo(peer.dataxName);
  if (ret != 0) return ret;
    return ret;
  }

/**
 * A null argument returns false. For a distinct PanelValue, the strings are compared with
 * String.equals, so a null URN in this object throws NullPointerException.
 */
public boolean equals(final Object peer_) {
  if (!(peer_ instanceof PanelValue)) {
    return false;
  }
  if (peer_ == this) {
    return true;
  }
  PanelValue peer = (PanelValue) peer_;
  boolean ret = false;
  ret = URN.equals(peer.URN);
  if (!ret) return ret;
    ret = dataxName.equals(peer.dataxName);
  if (!ret) return ret;
    return ret;
}

/**
 * Copies both references into a new instance; Strings are immutable, so the copy cannot alter the
 * original's values.
 */
public Object clone() throws CloneNotSupportedException {
  PanelValue other = new PanelValue();
  other.URN = URN;
  other.dataxName = dataxName;
  return other;
}

/**
 * Yields 37 * (37 * 17 + h(URN)) + h(dataxName), i.e. 23273 + 37 * h(URN) + h(dataxName) with int
 * wrapping, so records equal under equals hash alike.
 */
public int hashCode() {
  int result = 17;
  int ret;
  ret = this.URN.hashCode();
    result = 37*result + ret;
  ret = this.dataxName.hashCode();
  result = 37*result + ret;
  return result;
}

/**
 * Signature matching recTypeInfo: a record of two strings.
 */
public static String signature() {
  return "LPanelValue(ss)";
}

/**
 * Orders serialized PanelValue bytes, where each string is a vint length followed by its bytes.
 */
public static class Comparator extends RecordComparator {
  public Comparator() {
    super(com.yahoo.adw.exposure_report.PanelValue.class);
  }

/**
 * Walks two length-prefixed strings (vint length plus bytes) from offset s and returns the bytes
 * walked, so a record that embeds this one can step past it.
 */
static public int slurpRaw(byte[] b, int s, int l) {
    try {
      int os = s;
    {
      int i = org.apache.hadoop.record.Utils.readVInt(b, s);
      int z = org.apache.hadoop.record.Utils.getVIntSize(i);
      s+=(z+i); l-= (z+i);
    }
 //skip URN
    {
      int i = org.apache.hadoop.record.Utils.readVInt(b, s);
      int z = org.apache.hadoop.record.Utils.getVIntSize(i);
      s+=(z+i); l-= (z+i);
    }
 //skip dataxName
    
    return (s - os);
  } catch(java.io.IOException e) {
    throw new RuntimeException(e);
  }
}

/**
 * Returns -1 when the first record sorts lower and 0 when it sorts higher. When both fields match,
 * it returns the positive count of bytes read from b1. For example, URN "ab" against "ac": both
 * lengths read as 2, compareBytes finds 'b' below 'c', and -1 comes back.
 */
static public int compareRaw(byte[] b1, int s1, int l1,
                      byte[] b2, int s2, int l2) {
    try {
      int os1 = s1;
    {
      int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
      int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
      int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
      int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
      s1+=z1; s2+=z2; l1-=z1; l2-=z2;
      int r2 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
      if (r2 != 0) {
        return (r2<0)? -1 : 0;
      }
      s1+=i1; s2+=i2; l1-=i1; l1-=i2;
    }
 //compare URN
    {
      int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
      int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
      int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
      int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
      s1+=z1; s2+=z2; l1-=z1; l2-=z2;
      int r2 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
      if (r2 != 0) {
        return (r2<0)? -1 : 0;
      }
      s1+=i1; s2+=i2; l1-=i1; l1-=i2;
    }
 //compare dataxName
    
    return (s1 - os1);
  } catch(java.io.IOException e) {
    throw new RuntimeException(e);
  }
}

/**
 * Maps compareRaw's -1 to -1 and its 0 to 1. Any other value, which arises only when both strings
 * match, becomes 0.
 */
public int compare(byte[] b1, int s1, int l1,
                      byte[] b2, int s2, int l2) {
    int ret = compareRaw(b1,s1,l1,b2,s2,l2);
    return (ret == -1)? -1 : ((ret==0)? 1 : 0);
}
}

}
