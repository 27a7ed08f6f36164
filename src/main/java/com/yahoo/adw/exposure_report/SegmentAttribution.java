/*
 * Holds one map from long keys to lists of longs as a Hadoop record, kept in a TreeMap so entries
 * are written and compared in ascending key order. serialize writes each key followed by its list,
 * and deserialize reads the same shape. Once a static type filter is set, deserialize reads the
 * map only where the filter lists it and skips other fields. Ordering, both in compareTo and in
 * the nested Comparator that works on serialized bytes, looks at the keys and then at the entry
 * count. equals and hashCode cover the lists as well.
 */
package com.yahoo.adw.exposure_report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.MapTypeID;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;
import org.apache.hadoop.record.meta.VectorTypeID;

public class SegmentAttribution extends Record {
  /**
   * Left null by the no-arg constructor. serialize, compareTo, equals, clone and hashCode
   * dereference it, so it must be set or filled by deserialize first. The getter and setter hand
   * over the map itself.
   */
  private TreeMap<Long,ArrayList<Long>> segmentTaxoMap;
  
  public SegmentAttribution() {
    
  }
  
  public SegmentAttribution(
        final TreeMap<Long,ArrayList<Long>> segmentTaxoMap) {
    this.segmentTaxoMap=segmentTaxoMap;
  }
  
  
  
  private static RecordTypeInfo rtiFilter;
  private static int[] rtiFilterFields;
  
  private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("SegmentAttribution");

  static {
    // The single field, at position 1, is a map from long to vector of long; setupRtiFields
    // matches filter fields against this entry.
    recTypeInfo.addField("segmentTaxoMap", new MapTypeID(
                    TypeID.LongTypeID, 
                    new VectorTypeID(TypeID.LongTypeID)));
    RecordComparator.define(com.yahoo.adw.exposure_report.SegmentAttribution.class, new Comparator());
  }

  public static RecordTypeInfo getTypeInfo() {
    return recTypeInfo;
  }

  /**
   * Static, so it changes how every SegmentAttribution is read. Null is ignored, and a new filter
   * drops the cached positions.
   */
  public static void setTypeFilter(RecordTypeInfo rti) {
    if (null == rti) return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }

  /**
   * Gives each filter field 1 when it equals the segmentTaxoMap entry of recTypeInfo and 0
   * otherwise. For a filter holding a long field and then segmentTaxoMap, the array becomes {0,
   * 1}.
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

  public TreeMap<Long,ArrayList<Long>> getSegmentTaxoMap() {
    return segmentTaxoMap;
  }

  public void setSegmentTaxoMap(TreeMap<Long,ArrayList<Long>> m_) {
    segmentTaxoMap=m_;
  }
  
  /**
   * Entries come out in ascending key order from the TreeMap, and each list in index order. A null
   * list, or a null element at longValue, throws NullPointerException.
   */
  public void serialize(RecordOutput a_, String tag) throws java.io.IOException {
    a_.startRecord(this,tag);
    {
      a_.startMap(segmentTaxoMap,"segmentTaxoMap");
      Set<Map.Entry<Long,ArrayList<Long>>> es = segmentTaxoMap.entrySet();
      for (Iterator<Map.Entry<Long,ArrayList<Long>>> midx = es.iterator(); midx.hasNext();) {
        Map.Entry<Long,ArrayList<Long>> me = midx.next();
        Long ek = me.getKey();
        ArrayList<Long> ev = me.getValue();
        a_.writeLong(ek,"_rio_k1");
        {
          a_.startVector(ev,"_rio_v1");
          int len1 = ev.size();
          for(int vidx1 = 0; vidx1<len1; vidx1++) {
            long e1 = ev.get(vidx1).longValue();
            a_.writeLong(e1,"_rio_e1");
          }
          a_.endVector(ev,"_rio_v1");
        }
      }
      a_.endMap(segmentTaxoMap,"segmentTaxoMap");
    }
    a_.endRecord(this,tag);
  }

  private void deserializeWithoutFilter(RecordInput a_, String tag) throws java.io.IOException {
    a_.startRecord(tag);
    {
      // Builds a fresh TreeMap that replaces any earlier map; a key read twice keeps the later
      // list.
      org.apache.hadoop.record.Index midx1 = a_.startMap("segmentTaxoMap");
      segmentTaxoMap=new TreeMap<Long,ArrayList<Long>>();
      for (; !midx1.done(); midx1.incr()) {
        long k1;
        k1=a_.readLong("_rio_k1");
        ArrayList<Long> v1;
        {
          org.apache.hadoop.record.Index vidx1 = a_.startVector("_rio_v1");
          v1=new ArrayList<Long>();
          for (; !vidx1.done(); vidx1.incr()) {
            long e2;
            e2=a_.readLong("_rio_e1");
            v1.add(e2);
          }
          a_.endVector("_rio_v1");
        }
        segmentTaxoMap.put(k1,v1);
      }
      a_.endMap("segmentTaxoMap");
    }
    a_.endRecord(tag);
  }
/**
 * Reads the map only at filter positions matched to segmentTaxoMap, and skips every other filter
 * field by its recorded ID and type. If the filter does not list segmentTaxoMap, the field keeps
 * the map it held before the call.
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
      {
      org.apache.hadoop.record.Index midx0 = a_.startMap("segmentTaxoMap");
    segmentTaxoMap=new TreeMap<Long,ArrayList<Long>>();
      for (; !midx0.done(); midx0.incr()) {
        long k0;
        k0=a_.readLong("_rio_k1");
        ArrayList<Long> v0;
        {
          org.apache.hadoop.record.Index vidx0 = a_.startVector("_rio_v1");
          v0=new ArrayList<Long>();
          for (; !vidx0.done(); vidx0.incr()) {
            long e0;
            e0=a_.readLong("_rio_e1");
            v0.add(e0);
          }
          a_.endVector("_rio_v1");
        }
        segmentTaxoMap.put(k0,v0);
      }
      a_.endMap("segmentTaxoMap");
    }
    }
    else {
      java.util.ArrayList<FieldTypeInfo> typeInfos = (java.util.ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
      org.apache.hadoop.record.meta.Utils.skip(a_, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
    }
  }
  a_.endRecord(tag);
}

/**
 * Walks both key sets in ascending order and returns at the first differing key. The lists are not
 * consulted, so maps with the same keys compare as 0 whatever their lists hold.
 */
public int compareTo (final Object peer_) throws ClassCastException {
  if (!(peer_ instanceof SegmentAttribution)) {
    throw new ClassCastException("Comparing different types of records.");
  }
  SegmentAttribution peer = (SegmentAttribution) peer_;
  int ret = 0;
  {
  Set<Long> set1 = this.segmentTaxoMap.keySet();
  Set<Long> set2 = peer.segmentTaxoMap.keySet();
  // This code assumes that regular java iterators are being used
  Iterator<Long> iter1 = set1.iterator();
  Iterator<Long> iter2 = set2.iterator();
  while (iter1.hasNext() && iter2.hasNext()) {
    long k1 = iter1.next().longValue();
    long k2 = iter2.next().longValue();
    ret = (k1 == k2) ? 0 : ((k1<k2) ? -1 : 1);
    if (ret != 0) return ret;
  }
    // When one key set is a prefix of the other, the size difference decides: keys {1, 2} against
    // {1, 2, 3} gives 2 - 3 = -1.
    ret = (set1.size() - set2.size());
  }
  if (ret != 0) return ret;
  return ret;
  }

/**
 * Delegates to TreeMap.equals, which compares keys and their lists element by element. A null map
 * here throws NullPointerException for a distinct argument.
 */
public boolean equals(final Object peer_) {
  if (!(peer_ instanceof SegmentAttribution)) {
    return false;
  }
  if (peer_ == this) {
    return true;
  }
  SegmentAttribution peer = (SegmentAttribution) peer_;
  boolean ret = false;
  ret = segmentTaxoMap.equals(peer.segmentTaxoMap);
  if (!ret) return ret;
    return ret;
}

/**
 * TreeMap.clone copies only the map, so both records share the same ArrayList objects, and a
 * change to a list through either record shows in both.
 */
public Object clone() throws CloneNotSupportedException {
  SegmentAttribution other = new SegmentAttribution();
  other.segmentTaxoMap = (TreeMap<Long,ArrayList<Long>>) this.segmentTaxoMap.clone();
  return other;
}

/**
 * Yields 37 * 17 + h(map), i.e. 629 plus the map hash with int wrapping. The map hash covers keys
 * and lists, matching equals.
 */
public int hashCode() {
  int result = 17;
  int ret;
  ret = segmentTaxoMap.hashCode();
  result = 37*result + ret;
  return result;
}

/**
 * Signature for a record holding a map from long to vector of long, matching recTypeInfo.
 */
public static String signature() {
  return "LSegmentAttribution({l[l]})";
}

public static class Comparator extends RecordComparator {
  public Comparator() {
    super(com.yahoo.adw.exposure_report.SegmentAttribution.class);
  }

/**
 * Steps over one serialized map: a vint entry count, then, per entry, a vlong key, a vint list
 * length and that many vlongs. Each value is advanced by its encoded size from getVIntSize.
 */
static public int slurpRaw(byte[] b, int s, int l) {
    try {
      int os = s;
    {
      int mi = org.apache.hadoop.record.Utils.readVInt(b, s);
      int mz = org.apache.hadoop.record.Utils.getVIntSize(mi);
      s+=mz; l-=mz;
      for (int midx = 0; midx < mi; midx++) {
        {
          long ki = org.apache.hadoop.record.Utils.readVLong(b, s);
          int kz = org.apache.hadoop.record.Utils.getVIntSize(ki);
          s+=kz; l-=kz;
        }
 //skip _rio_k1
        {
          int zi = org.apache.hadoop.record.Utils.readVInt(b, s);
          int z = org.apache.hadoop.record.Utils.getVIntSize(zi);
          s+=z; l-= z;
          for (int vidx = 0; vidx<zi; vidx++) {
            {
              long i = org.apache.hadoop.record.Utils.readVLong(b, s);
              z = org.apache.hadoop.record.Utils.getVIntSize(i);
              s+=z; l-=z;
            }
          }
        }
      }
    }
    
    return (os - s);
  } catch(java.io.IOException e) {
    throw new RuntimeException(e);
  }
}

/**
 * Decodes both maps side by side and compares keys as signed longs in entry order. It returns -1
 * when the first map sorts lower and 0 when it sorts higher, following the scheme compare decodes.
 */
static public int compareRaw(byte[] b1, int s1, int l1,
                      byte[] b2, int s2, int l2) {
    try {
      int os1 = s1;
    {
      int mi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
      int mi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
      int mz1 = org.apache.hadoop.record.Utils.getVIntSize(mi1);
      int mz2 = org.apache.hadoop.record.Utils.getVIntSize(mi2);
      s1+=mz1; s2+=mz2; l1-=mz1; l2-=mz2;
      // Only as many entries as the shorter map holds are compared; the count check after the loop
      // settles the rest.
      for (int midx1 = 0; midx1 < mi1 && midx1 < mi2; midx1++) {
        {
          long ki1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
          long ki2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
          if (ki1 != ki2) {
            // A greater key returns 0, which compare() maps to 1.
            return (ki1 < ki2) ? -1 : 0;
          }
          int kz1 = org.apache.hadoop.record.Utils.getVIntSize(ki1);
          int kz2 = org.apache.hadoop.record.Utils.getVIntSize(ki2);
          s1+=kz1; s2+=kz2; l1-=kz1; l2-=kz2;
        }
 //compare _rio_k1, skip the value vectors
        {
          // Each side's list can have its own length, so each list is skipped with its own count
          // and offset; list contents never affect the result.
          int zi1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
          int zi2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
          int z1 = org.apache.hadoop.record.Utils.getVIntSize(zi1);
          int z2 = org.apache.hadoop.record.Utils.getVIntSize(zi2);
          s1+=z1; s2+=z2; l1-=z1; l2-=z2;
          for (int vidx1 = 0; vidx1<zi1; vidx1++) {
            {
              long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
              z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
              s1+=z1; l1-=z1;
            }
          }
          for (int vidx2 = 0; vidx2<zi2; vidx2++) {
            {
              long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
              z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
              s2+=z2; l2-=z2;
            }
          }
        }
      }
      // All shared keys matched, so the shorter map sorts first: counts 2 against 3 return -1, and
      // 3 against 2 return 0.
      if (mi1 != mi2) {
        return (mi1<mi2)? -1 : 0;
      }
    }
    
    // Equal data returns the bytes read, at least 1, which compare() treats as equal.
    return (s1 - os1);
  } catch(java.io.IOException e) {
    throw new RuntimeException(e);
  }
}

/**
 * Gives -1 when the first map sorts lower, 1 when it sorts higher, and 0 when all compared keys
 * and both counts match.
 */
public int compare(byte[] b1, int s1, int l1,
                      byte[] b2, int s2, int l2) {
    int ret = compareRaw(b1,s1,l1,b2,s2,l2);
    return (ret == -1)? -1 : ((ret==0)? 1 : 0);
}
}

}
