/*
 * Visit is a Hadoop record holding two int fields, frequency and recency, that it can write, read
 * back, order and compare. serialize writes frequency then recency, and deserialize reads them
 * back in the same order. When a type filter has been set, deserialize instead follows the
 * filter's field list. Filter fields that match a Visit field are read into it, and the rest are
 * skipped by type. The filter and its field-index cache are static, so a filter set once applies
 * to every Visit read afterwards. A nested Comparator is registered in the static block so raw
 * byte comparisons of Visit are routed to it.
 */
package com.yahoo.adw.closed_loop.dimension;

import java.util.Iterator;

public class Visit extends org.apache.hadoop.record.Record {
  /**
   * Describes the record's own layout: frequency, then recency, both int. setupRtiFields matches
   * filter fields against this list.
   */
  private static final org.apache.hadoop.record.meta.RecordTypeInfo recTypeInfo;
  /**
   * When null, deserialize takes the plain path; when set, it drives field-by-field reading for
   * every instance.
   */
  private static org.apache.hadoop.record.meta.RecordTypeInfo rtiFilter;
  /**
   * One entry per filter field: the 1-based position of the matching field in recTypeInfo, or 0 if
   * nothing matches. Null means the cache has not been built for the current filter.
   */
  private static int[] rtiFilterFields;
  static {
    recTypeInfo = new org.apache.hadoop.record.meta.RecordTypeInfo(
        "Visit");
    recTypeInfo.addField("frequency",
        org.apache.hadoop.record.meta.TypeID.IntTypeID);
    recTypeInfo.addField("recency",
        org.apache.hadoop.record.meta.TypeID.IntTypeID);
    // Registers Comparator for Visit.class, so comparisons on serialized bytes go to
    // Comparator.compare instead of deserializing both sides.
    org.apache.hadoop.record.RecordComparator.define(Visit.class,
        new Comparator());
  }

  private int frequency;
  private int recency;

  public Visit() {
  }

  public Visit(int frequency, int recency) {
    this.frequency = frequency; 
    this.recency = recency; 
  }
  
  public static org.apache.hadoop.record.meta.RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }
  
  /**
   * A null argument is ignored and the previous filter stays in force. Clearing rtiFilterFields
   * makes the next deserialize rebuild the index cache for the new filter.
   */
  public static void setTypeFilter(
      org.apache.hadoop.record.meta.RecordTypeInfo rti) {
    if (null == rti) return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }
  
  /**
   * Builds the cache lazily and at most once per filter. For example, a filter listing
   * (recency:int, extra:string) yields {2, 0}: recency is the second field of recTypeInfo, and
   * extra has no match.
   */
  private static void setupRtiFields() {
    if (null == rtiFilter) return;
    if (null != rtiFilterFields) return;
    rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
    
    for (int i = 0; i < rtiFilterFields.length; i++) {
      // Zero marks a filter field with no counterpart; deserialize skips such fields.
      rtiFilterFields[i] = 0;
    }
    
    Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> filterIt 
      = rtiFilter.getFieldTypeInfos().iterator();
    int i = 0;

    while (filterIt.hasNext()) {
      org.apache.hadoop.record.meta.FieldTypeInfo filterTInfo = filterIt.next();
      Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> it 
        = recTypeInfo.getFieldTypeInfos().iterator();
      // Positions start at 1 so that 0 stays free to mean "no match".
      int j = 1;
      
      while (it.hasNext()) {
        org.apache.hadoop.record.meta.FieldTypeInfo tInfo = it.next();
        // A match needs both name and type to be equal, so a field with the same name but a
        // different type stays 0 and is skipped.
        if (tInfo.equals(filterTInfo)) {
          rtiFilterFields[i] = j;
          break;
        }
        j++;
      }
      
      i++;
    }
  }
  
  public int getFrequency() {
    return frequency;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public int getRecency() {
    return recency;
  }

  public void setRecency(int recency) {
    this.recency = recency;
  }
  
  /**
   * The write order must match deserializeWithoutFilter, which reads frequency before recency.
   */
  public void serialize(org.apache.hadoop.record.RecordOutput out, String tag) 
    throws java.io.IOException {
    out.startRecord(this, tag);
    out.writeInt(frequency, "frequency");
    out.writeInt(recency, "recency");
    out.endRecord(this, tag);
  }
 
  private void deserializeWithoutFilter(
      org.apache.hadoop.record.RecordInput in, String tag)
    throws java.io.IOException {
    in.startRecord(tag);
    frequency = in.readInt("frequency");
    recency = in.readInt("recency");
    in.endRecord(tag);
  }

  /**
   * Reads fields in the filter's order, not this class's. Frequency and recency keep their
   * previous values if the filter does not list them.
   */
  public void deserialize(org.apache.hadoop.record.RecordInput in, String tag)
    throws java.io.IOException {
    if (null == rtiFilter) {
      deserializeWithoutFilter(in, tag);
      return;
    }
    // if we're here, we need to read based on version info
    in.startRecord(tag);
    // Must run before the loop, which indexes rtiFilterFields by filter position.
    setupRtiFields();
    for (int i = 0; i < rtiFilter.getFieldTypeInfos().size(); i++) {
      if (1 == rtiFilterFields[i]) {
        frequency = in.readInt("frequency");
      } else if (2 == rtiFilterFields[i]) {
        recency = in.readInt("recency");
      } else {
        java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo> typeInfos 
          = (java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
        // Consumes the unmatched field's bytes using its recorded type, so the next field is read
        // from the right place.
        org.apache.hadoop.record.meta.Utils.skip(in, 
                                                 typeInfos.get(i).getFieldID(), 
                                                 typeInfos.get(i).getTypeID());
      }
    }
    in.endRecord(tag);
  }

  /**
   * Orders by frequency, then by recency. Any non-Visit argument throws ClassCastException.
   */
  public int compareTo(Object peerObj) throws ClassCastException {
    if (!(peerObj instanceof Visit)) {
      throw new ClassCastException("Comparing different types of records.");
    }
    Visit peer = (Visit) peerObj;
    int ret = 0;
    ret = (frequency == peer.frequency) ? 0 : 
      ((frequency < peer.frequency) ? -1 : 1);
    if (ret != 0) return ret;
    ret = (recency == peer.recency) ? 0 : 
      ((recency < peer.recency) ? -1 : 1);
    if (ret != 0) return ret;
    return ret;
  }
  
  /**
   * Builds a fresh instance and copies both ints, so the copy shares no state with this one.
   */
  public Object clone() throws CloneNotSupportedException {
    Visit other = new Visit();
    other.frequency = frequency;
    other.recency   = recency;
    return other;
  }
  
  public static String signature() {
    return "LVisit(ii)";
  }

  public static class Comparator extends org.apache.hadoop.record.RecordComparator {
    public Comparator() {
      super(Visit.class);
    }
    
    /**
     * Reads the two variable-length ints in field order. Each step advances the offset by that
     * value's encoded size from getVIntSize.
     */
    public static int slurpRaw(byte[] b, int s, int l) {
      try {
        int os = s;
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s+=z; l-=z;
        }
        {
          int i = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(i);
          s+=z; l-=z;
        }
        return (os - s);
      } catch(java.io.IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Decodes frequency from both buffers, then recency, stepping each offset by the size of the
     * value just read.
     */
    public static int compareRaw(byte[] b1, int s1, int l1,
                                  byte[] b2, int s2, int l2) {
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
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        {
          int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          if (i1 != i2) {
            return ((i1-i2) < 0) ? -1 : 0;
          }
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
        }
        return (os1 - s1);
      } catch(java.io.IOException e) {
        throw new RuntimeException(e);
      }
    }

    public int compare(byte[] b1, int s1, int l1,
                       byte[] b2, int s2, int l2) {
      int ret = compareRaw(b1,s1,l1,b2,s2,l2);
      return (ret == -1)? -1 : ((ret==0)? 1 : 0);}
  }
  
  @Override
  public boolean equals(Object peerObj) {
    if (!(peerObj instanceof Visit)) {
      return false;
    }
    if (peerObj == this) return true;
    
    Visit peer = (Visit) peerObj;
    boolean ret = false;
    ret = (frequency == peer.frequency);
    if (!ret) return ret;
    ret = (recency == peer.recency);
    if (!ret) return ret;
    return ret;
  }
  
  @Override
  public int hashCode() {
    // Example: frequency 2 and recency 3 give 37*17+2 = 631, then 37*631+3 = 23350.
    int result = 17;
    int ret = frequency;
    result = 37*result + ret;
    ret = recency;
    result = 37*result + ret;
    return result;
  }
}
