/*
 * Hadoop record holding a user id string and an int id type, with serialization, ordering,
 * equality and hashing all based on those two fields in that order. The static type info describes
 * both fields and is registered with a byte-level comparator when the class loads. setTypeFilter
 * installs a shared field layout that deserialize then follows, with setupRtiFields lazily
 * building the position map it needs. The nested Comparator compares serialized bytes without
 * building objects.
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

public class Alias extends Record {
    /**
     * Describes this record's own layout; its field order (userId, then userIdType) is what
     * setupRtiFields numbers from 1.
     */
    private static final RecordTypeInfo recordTypeInfo = new RecordTypeInfo(
        "Alias");
    /**
     * Shared by every instance: once set, all later deserialize calls read fields in the filter's
     * order.
     */
    private static RecordTypeInfo rtiFilter;
    /**
     * For each filter field position, the 1-based index of the matching field here, or 0 when this
     * record has no such field; null until setupRtiFields runs after a new filter.
     */
    private static int[] rtiFilterFields;
    private String userId;
    private int userIdType;

    static {
        recordTypeInfo.addField("userId", TypeID.StringTypeID);
        recordTypeInfo.addField("userIdType", TypeID.IntTypeID);
        // Registers Comparator so comparisons of serialized Alias bytes go through it.
        RecordComparator.define(Alias.class, new Comparator());
    }

    public Alias() {
    }

    public Alias(String userId, int userIdType) {
        this.userId = userId;
        this.userIdType = userIdType;
    }

    public static RecordTypeInfo getTypeInfo() {
        return recordTypeInfo;
    }

    /**
     * A null argument leaves any earlier filter in place; a new filter clears the cached position
     * map so it is rebuilt for that filter.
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
        // Example: a filter listing userIdType, an unknown field and userId yields [2, 0, 1].
        rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
        for (int i = 0; i < rtiFilterFields.length; i++) {
            rtiFilterFields[i] = 0;
        }
        Iterator<FieldTypeInfo> typeIter = rtiFilter.getFieldTypeInfos()
            .iterator();
        int i = 0;
        while (typeIter.hasNext()) {
            FieldTypeInfo filterTypeInfo = typeIter.next();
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getUserIdType() {
        return userIdType;
    }

    public void setUserIdType(int userIdType) {
        this.userIdType = userIdType;
    }

    /**
     * Field order here must match deserializeWithoutFilter and the byte walks in Comparator.
     */
    public void serialize(RecordOutput out, String tag) throws IOException {
        out.startRecord(this, tag);
        out.writeString(userId, "userId");
        out.writeInt(userIdType, "userIdType");
        out.endRecord(this, tag);
    }

    private void deserializeWithoutFilter(RecordInput in, String tag)
        throws IOException {
        in.startRecord(tag);
        userId = in.readString("userId");
        userIdType = in.readInt("userIdType");
        in.endRecord(tag);
    }

    /**
     * With the map [2, 0, 1], this reads userIdType, skips the unknown field by its declared type,
     * then reads userId; fields absent from the filter keep their previous values.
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
                userId = in.readString("userId");
            } else if (2 == rtiFilterFields[i]) {
                userIdType = in.readInt("userIdType");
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
     * Orders by userId first, then by userIdType; userId must be non-null on both sides, or the
     * String call throws NullPointerException.
     */
    public int compareTo(Object peer_) throws ClassCastException {
        if (!(peer_ instanceof Alias)) {
            throw new ClassCastException("Comparing different types of records.");
        }
        Alias peer = (Alias) peer_;
        int ret = 0;
        ret = userId.compareTo(peer.userId);
        if (ret != 0)
            return ret;
        ret = (userIdType == peer.userIdType) ? 0
            : ((userIdType < peer.userIdType) ? -1 : 1);
        if (ret != 0)
            return ret;
        return ret;
    }

    public boolean equals(Object peer_) {
        if (!(peer_ instanceof Alias)) {
            return false;
        }
        if (peer_ == this) {
            return true;
        }
        Alias peer = (Alias) peer_;
        boolean ret = false;
        ret = userId.equals(peer.userId);
        if (!ret)
            return ret;
        ret = (userIdType == peer.userIdType);
        if (!ret)
            return ret;
        return ret;
    }

    public Object clone() throws CloneNotSupportedException {
        Alias other = new Alias();
        other.userId = this.userId;
        other.userIdType = this.userIdType;
        return other;
    }

    /**
     * Mixes the fields as 37 * (37 * 17 + userId hash) + userIdType; for userId "a" (hash 97) and
     * type 2 that is 37 * 726 + 2 = 26864.
     */
    public int hashCode() {
        int result = 17;
        int ret;
        ret = userId.hashCode();
        result = 37 * result + ret;
        ret = (int) userIdType;
        result = 37 * result + ret;
        return result;
    }

    /**
     * The letters follow the field types in order: s for the string, i for the int.
     */
    public static String signature() {
        return "LAlias(si)";
    }

    public static class Comparator extends RecordComparator {
        public Comparator() {
            super(Alias.class);
        }

        /**
         * Returns how many bytes one serialized Alias occupies from s: a vint string length plus
         * that many bytes, then the vint userIdType. Example: a 3-byte id with a 1-byte length and
         * a 1-byte int give 5.
         */
        static public int slurpRaw(byte[] b, int s, int l) {
            try {
                int os = s;
                {
                    int i = org.apache.hadoop.record.Utils.readVInt(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s += (z + i);
                    l -= (z + i);
                }
                {
                    int i = org.apache.hadoop.record.Utils.readVInt(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s += z;
                    l -= z;
                }
                return (s - os);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Compares the userId bytes after their vint lengths, then the userIdType vints. Returns
         * -1 when the first record's field is smaller, 0 when a field differs the other way, and
         * otherwise the count of bytes read from b1, which is positive because each field takes at
         * least one byte.
         */
        static public int compareRaw(byte[] b1, int s1, int l1, byte[] b2,
            int s2, int l2) {
            try {
                int os1 = s1;
                {
                    int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
                    int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
                    int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
                    int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
                    s1 += z1;
                    s2 += z2;
                    l1 -= z1;
                    l2 -= z2;
                    int r1 = org.apache.hadoop.record.Utils.compareBytes(b1, s1,
                        i1, b2, s2, i2);
                    if (r1 != 0) {
                        return (r1 < 0) ? -1 : 0;
                    }
                    s1 += i1;
                    s2 += i2;
                    l1 -= i1;
                    l1 -= i2;
                }
                {
                    int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
                    int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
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
                return (s1 - os1);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Maps compareRaw's result: -1 stays -1, 0 becomes 1, and any byte count, meaning equal
         * records, becomes 0.
         */
        public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
            int ret = compareRaw(b1, s1, l1, b2, s2, l2);
            return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
        }
    }

}
