/*
 * Hadoop record keyed by an int ad system id and long order and line ids, with serialization,
 * ordering, equality and hashing all over those three fields in that order. Its static type info
 * is registered with a byte-level Comparator when the class loads. setTypeFilter installs a field
 * layout shared by all instances, and deserialize follows it through a position map that
 * setupRtiFields builds lazily the first time it is needed. The Comparator reads the vint and
 * vlong encodings directly from serialized bytes.
 */
package com.yahoo.adw.exposure_report;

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

public class CampaignDeviceKey extends Record {
    /**
     * The declared order adSystemId, orderId, lineId gives these fields the indexes 1, 2 and 3
     * that deserialize tests for.
     */
    private static final RecordTypeInfo recordTypeInfo = new RecordTypeInfo(
        "CampaignDeviceKey");
    private static RecordTypeInfo rtiFilter;
    /**
     * Per filter position, the 1-based index of the matching field here, or 0 when none matches;
     * reset to null by setTypeFilter so the next deserialize rebuilds it.
     */
    private static int[] rtiFilterFields;
    private int adSystemId;
    private long orderId;
    private long lineId;

    static {
        recordTypeInfo.addField("adSystemId", TypeID.IntTypeID);
        recordTypeInfo.addField("orderId", TypeID.LongTypeID);
        recordTypeInfo.addField("lineId", TypeID.LongTypeID);
        RecordComparator.define(CampaignDeviceKey.class, new Comparator());
    }

    public CampaignDeviceKey() {
    }

    public CampaignDeviceKey(int adSystemId, long orderId, long lineId) {
        this.adSystemId = adSystemId;
        this.orderId = orderId;
        this.lineId = lineId;
    }

    public static RecordTypeInfo getTypeInfo() {
        return recordTypeInfo;
    }

    /**
     * Null leaves the current filter unchanged; the filter is static, so it governs every later
     * deserialize of any instance.
     */
    public static void setTypeFilter(RecordTypeInfo rti) {
        if (null == rti)
            return;
        rtiFilter = rti;
        rtiFilterFields = null;
    }

    private static void setupRtiFields() {
        if (null == rtiFilter)
            return;
        // we may already have done this
        if (null != rtiFilterFields)
            return;
        // Each slot starts at 0, meaning the field is skipped; only filter fields equal to one of
        // the three fields here get an index.
        rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
        for (int i = 0; i < rtiFilterFields.length; i++) {
            rtiFilterFields[i] = 0;
        }
        Iterator<FieldTypeInfo> typeIter = rtiFilter.getFieldTypeInfos()
            .iterator();
        int i = 0;
        while (typeIter.hasNext()) {
            FieldTypeInfo filterTypeInfo = typeIter.next();
            // j counts this record's fields from 1, so 0 stays free to mark an unmatched filter
            // field.
            int j = 1;
            Iterator<FieldTypeInfo> typeIter1 = recordTypeInfo
                .getFieldTypeInfos().iterator();
            while (typeIter1.hasNext()) {
                FieldTypeInfo typeInfo = typeIter1.next();
                if (typeInfo.equals(filterTypeInfo)) {
                    rtiFilterFields[i] = j;
                    break;
                }
                j++;
            }
            i++;
        }
    }

    public int getAdSystemId() {
        return adSystemId;
    }

    public void setAdSystemId(int adSystemId) {
        this.adSystemId = adSystemId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getLineId() {
        return lineId;
    }

    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    /**
     * Writes fields in the order deserializeWithoutFilter reads them and slurpRaw and compareRaw
     * walk them; changing one order means changing all of them.
     */
    public void serialize(RecordOutput out, String tag) throws IOException {
        out.startRecord(this, tag);
        out.writeInt(adSystemId, "adSystemId");
        out.writeLong(orderId, "orderId");
        out.writeLong(lineId, "lineId");
        out.endRecord(this, tag);
    }

    private void deserializeWithoutFilter(RecordInput in, String tag)
        throws IOException {
        in.startRecord(tag);
        adSystemId = in.readInt("adSystemId");
        orderId = in.readLong("orderId");
        lineId = in.readLong("lineId");
        in.endRecord(tag);
    }

    /**
     * Example: a filter listing lineId, an extra field and adSystemId maps to [3, 0, 1], so this
     * reads lineId, skips the extra value by its type, then reads adSystemId, leaving orderId
     * untouched.
     */
    public void deserialize(RecordInput in, String tag) throws IOException {
        if (null == rtiFilter) {
            deserializeWithoutFilter(in, tag);
            return;
        }
        // read fields in the order given by the type filter
        in.startRecord(tag);
        setupRtiFields();
        for (int i = 0; i < rtiFilter.getFieldTypeInfos().size(); i++) {
            if (1 == rtiFilterFields[i]) {
                adSystemId = in.readInt("adSystemId");
            } else if (2 == rtiFilterFields[i]) {
                orderId = in.readLong("orderId");
            } else if (3 == rtiFilterFields[i]) {
                lineId = in.readLong("lineId");
            } else {
                ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>) (rtiFilter
                    .getFieldTypeInfos());
                Utils.skip(in, typeInfos.get(i)
                    .getFieldID(), typeInfos.get(i).getTypeID());
            }
        }
        in.endRecord(tag);
    }

    /**
     * Compares adSystemId, then orderId, then lineId numerically, returning -1 or 1 at the first
     * difference and 0 when all match.
     */
    public int compareTo(Object peer_) throws ClassCastException {
        if (!(peer_ instanceof CampaignDeviceKey)) {
            throw new ClassCastException("Comparing different types of records.");
        }
        CampaignDeviceKey peer = (CampaignDeviceKey) peer_;
        int ret = 0;
        ret = (adSystemId == peer.adSystemId) ? 0
            : ((adSystemId < peer.adSystemId) ? -1 : 1);
        if (ret != 0)
            return ret;
        ret = (orderId == peer.orderId) ? 0 : ((orderId < peer.orderId) ? -1
            : 1);
        if (ret != 0)
            return ret;
        ret = (lineId == peer.lineId) ? 0 : ((lineId < peer.lineId) ? -1 : 1);
        if (ret != 0)
            return ret;
        return ret;
    }

    public boolean equals(Object peer_) {
        if (!(peer_ instanceof CampaignDeviceKey)) {
            return false;
        }
        if (peer_ == this) {
            return true;
        }
        CampaignDeviceKey peer = (CampaignDeviceKey) peer_;
        boolean ret = false;
        ret = (adSystemId == peer.adSystemId);
        if (!ret)
            return ret;
        ret = (orderId == peer.orderId);
        if (!ret)
            return ret;
        ret = (lineId == peer.lineId);
        if (!ret)
            return ret;
        return ret;
    }

    public Object clone() throws CloneNotSupportedException {
        CampaignDeviceKey other = new CampaignDeviceKey();
        other.adSystemId = this.adSystemId;
        other.orderId = this.orderId;
        other.lineId = this.lineId;
        return other;
    }

    /**
     * Longs are folded to int by XOR of their high and low halves before mixing; for ids 1, 2 and
     * 3 the result is ((629 + 1) * 37 + 2) * 37 + 3 = 862547.
     */
    public int hashCode() {
        int result = 17;
        int ret;
        ret = (int) adSystemId;
        result = 37 * result + ret;
        ret = (int) (orderId ^ (orderId >>> 32));
        result = 37 * result + ret;
        ret = (int) (lineId ^ (lineId >>> 32));
        result = 37 * result + ret;
        return result;
    }

    /**
     * The letters follow the field types in order: one int and two longs.
     */
    public static String signature() {
        return "LCampaignDeviceKey(ill)";
    }

    public static class Comparator extends RecordComparator {
        public Comparator() {
            super(CampaignDeviceKey.class);
        }

        /**
         * Skips one serialized key: an int vint followed by two long vints, with each field's size
         * taken from its decoded value. Returns os - s, the byte count with its sign flipped, for
         * example -3 when every field fits in one byte.
         */
        static public int slurpRaw(byte[] b, int s, int l) {
            try {
                int os = s;
                {
                    int i = org.apache.hadoop.record.Utils.readVInt(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s += z;
                    l -= z;
                }
                {
                    long i = org.apache.hadoop.record.Utils.readVLong(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s += z;
                    l -= z;
                }
                {
                    long i = org.apache.hadoop.record.Utils.readVLong(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s += z;
                    l -= z;
                }
                return (os - s);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads the three fields from both buffers in order and stops at the first unequal pair,
         * returning -1 when i1 - i2 is negative and 0 otherwise. When all match it returns os1 -
         * s1, the negated count of bytes read from b1, which is at most -3 since each field takes
         * at least one byte.
         */
        static public int compareRaw(byte[] b1, int s1, int l1, byte[] b2,
            int s2, int l2) {
            try {
                int os1 = s1;
                {
                    int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
                    int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
                    // A difference already decides the result, so sizes are only computed for
                    // equal values.
                    if (i1 != i2) {
                        return ((i1 - i2) < 0) ? -1 : 0;
                    }
                    int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
                    int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
                    s1 += z1;
                    s2 += z2;
                    l1 -= z1;
                    l2 -= z2;
                }
                {
                    long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
                    long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
                    if (i1 != i2) {
                        return ((i1 - i2) < 0) ? -1 : 0;
                    }
                    int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
                    int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
                    s1 += z1;
                    s2 += z2;
                    l1 -= z1;
                    l2 -= z2;
                }
                {
                    long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
                    long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
                    if (i1 != i2) {
                        return ((i1 - i2) < 0) ? -1 : 0;
                    }
                    int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
                    int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
                    s1 += z1;
                    s2 += z2;
                    l1 -= z1;
                    l2 -= z2;
                }
                return (os1 - s1);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Turns -1 into -1, 0 into 1 and any other value into 0; the all-equal result from
         * compareRaw is at most -3 and so becomes 0.
         */
        public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
            int ret = compareRaw(b1, s1, l1, b2, s2, l2);
            return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
        }
    }

}
