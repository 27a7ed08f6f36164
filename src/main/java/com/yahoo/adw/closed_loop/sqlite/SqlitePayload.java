/*
 * Holds an ordered list of SqliteValue fields as one record that is serialized through Hadoop
 * record I/O as a single vector field. Deserialization can follow a type filter set with
 * setTypeFilter, reading only the filter fields that match this layout and skipping the rest.
 * Ordering, equality and hashing all work over the field list, and a static block registers a
 * byte-level Comparator for the class.
 */
package com.yahoo.adw.closed_loop.sqlite;

import java.util.ArrayList;

import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.StructTypeID;
import org.apache.hadoop.record.meta.VectorTypeID;

public class SqlitePayload extends org.apache.hadoop.record.Record{
    /**
     * Describes this record as one field, "fields", a vector of SqliteValue structs;
     * setupRtiFields matches filter fields against it.
     */
    private static final RecordTypeInfo _rio_recTypeInfo;
    private static RecordTypeInfo _rio_rtiFilter;
    /**
     * For each filter field, this holds its 1-based position in _rio_recTypeInfo, or 0 when it has
     * no match; it is built lazily and reset by setTypeFilter.
     */
    private static int[] _rio_rtiFilterFields;

    static {
        _rio_recTypeInfo = new RecordTypeInfo("SqlitePayload");
        _rio_recTypeInfo.addField("fields", new VectorTypeID(new StructTypeID(com.yahoo.adw.closed_loop.sqlite.SqliteValue.getTypeInfo())));
        // Registers Comparator for byte-level comparisons of serialized SqlitePayload values.
        org.apache.hadoop.record.RecordComparator.define(SqlitePayload.class, new Comparator());
    }

    private ArrayList<SqliteValue> fields;
    
    /**
     * Leaves fields null; it must be set before serialize, compareTo, equals, hashCode or clone,
     * since each of them reads fields.
     */
    public SqlitePayload() { }

    public SqlitePayload(ArrayList<SqliteValue> fields) {
        this.fields = fields;
    }

    public static RecordTypeInfo getTypeInfo() {
        return _rio_recTypeInfo;
    }

    public static void setTypeFilter(RecordTypeInfo rti) {
        // A null filter is ignored; otherwise the cached positions are cleared and the nested
        // SqliteValue type info is passed on to SqliteValue.
        if (null == rti) return;
        _rio_rtiFilter = rti;
        _rio_rtiFilterFields = null;
        SqliteValue.setTypeFilter(rti.getNestedStructTypeInfo("SqliteValue"));
    }

    private static void setupRtiFields()
    {
        if (null == _rio_rtiFilter) return;
        // The positions are computed once per filter.
        if (null != _rio_rtiFilterFields) return;
        // Example: a filter listing an unknown field and then "fields" yields [0, 1], because
        // "fields" is position 1 here and nothing matches the other.
        _rio_rtiFilterFields = new int[_rio_rtiFilter.getFieldTypeInfos().size()];
        for (int _rio_i=0; _rio_i<_rio_rtiFilterFields.length; _rio_i++) {
            _rio_rtiFilterFields[_rio_i] = 0;
        }
        java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> _rio_itFilter = _rio_rtiFilter.getFieldTypeInfos().iterator();
        int _rio_i=0;
        while (_rio_itFilter.hasNext()) {
            org.apache.hadoop.record.meta.FieldTypeInfo _rio_tInfoFilter = _rio_itFilter.next();
            java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> _rio_it = _rio_recTypeInfo.getFieldTypeInfos().iterator();
            int _rio_j=1;
            while (_rio_it.hasNext()) {
                org.apache.hadoop.record.meta.FieldTypeInfo _rio_tInfo = _rio_it.next();
                // The match compares the whole FieldTypeInfo, so a field with the same name but a
                // different type stays 0.
                if (_rio_tInfo.equals(_rio_tInfoFilter)) {
                    _rio_rtiFilterFields[_rio_i] = _rio_j;
                    break;
                }
                _rio_j++;
            }
            _rio_i++;
        }
    }

    public ArrayList<SqliteValue> getFields() {
        return fields;
    }

    public void setFields(ArrayList<SqliteValue> fields) {
        this.fields = fields;
    }

    public void serialize(final org.apache.hadoop.record.RecordOutput _rio_a, final String _rio_tag)
                                              throws java.io.IOException {
        _rio_a.startRecord(this,_rio_tag);
        // The vector is written as its elements in list order, each serialized by SqliteValue.
        _rio_a.startVector(fields,"fields");
        {
            int _rio_len1 = fields.size();
            for(int _rio_vidx1 = 0; _rio_vidx1<_rio_len1; _rio_vidx1++) {
                SqliteValue _rio_e1 = fields.get(_rio_vidx1);
                _rio_e1.serialize(_rio_a,"_rio_e1");
            }
        }
        _rio_a.endVector(fields,"fields");
        _rio_a.endRecord(this,_rio_tag);
    }

    private void deserializeWithoutFilter(final org.apache.hadoop.record.RecordInput _rio_a, final String _rio_tag)
                                       throws java.io.IOException {
        _rio_a.startRecord(_rio_tag);
        {
            org.apache.hadoop.record.Index _rio_vidx1 = _rio_a.startVector("fields");
            // Each call replaces the list with a new one, so nothing read before is kept.
            fields = new ArrayList<SqliteValue>();
            for (; !_rio_vidx1.done(); _rio_vidx1.incr()) {
                SqliteValue _rio_e1;
                _rio_e1= new SqliteValue();
                _rio_e1.deserialize(_rio_a,"_rio_e1");
                fields.add(_rio_e1);
            }
        }
        _rio_a.endVector("fields");
        _rio_a.endRecord(_rio_tag);
    }

    public void deserialize(final org.apache.hadoop.record.RecordInput _rio_a, final String _rio_tag)
                throws java.io.IOException {
        // With no filter, the stream is read as exactly this record's layout.
        if (null == _rio_rtiFilter) {
            deserializeWithoutFilter(_rio_a, _rio_tag);
            return;
        }
        // if we're here, we need to read based on version info
        _rio_a.startRecord(_rio_tag);
        setupRtiFields();
        for (int _rio_i=0; _rio_i<_rio_rtiFilter.getFieldTypeInfos().size(); _rio_i++) {
            // Filter slots that matched position 1 read into fields; any other slot is skipped
            // using the filter's own field id and type. This lets a stream with extra or
            // differently typed fields still be read.
            if (1 == _rio_rtiFilterFields[_rio_i]) {
            {
                org.apache.hadoop.record.Index _rio_vidx1 = _rio_a.startVector("fields");
                fields = new ArrayList<SqliteValue>();
                for (; !_rio_vidx1.done(); _rio_vidx1.incr()) {
                    SqliteValue _rio_e1;
                    _rio_e1= new SqliteValue();
                    _rio_e1.deserialize(_rio_a,"_rio_e1");
                    fields.add(_rio_e1);
                }
            }
            _rio_a.endVector("fields");
            }
            else {
                java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo> typeInfos = (java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo>)(_rio_rtiFilter.getFieldTypeInfos());
                org.apache.hadoop.record.meta.Utils.skip(_rio_a, typeInfos.get(_rio_i).getFieldID(), typeInfos.get(_rio_i).getTypeID());
            }
        }
        _rio_a.endRecord(_rio_tag);
    }
    /**
     * Compares lexicographically: the first differing SqliteValue decides, otherwise the shorter
     * list comes first, e.g. [a, b] against [a, b, c] gives 2 - 3 = -1.
     */
    public int compareTo (final Object _rio_peer_) throws ClassCastException {
        if (!(_rio_peer_ instanceof SqlitePayload)) {
            throw new ClassCastException("Comparing different types of records.");
        }
        SqlitePayload _rio_peer = (SqlitePayload) _rio_peer_;
        int _rio_ret = 0;
        {
            int _rio_len1 = fields.size();
            int _rio_len2 = _rio_peer.fields.size();
            for(int _rio_vidx1 = 0; _rio_vidx1<_rio_len1 && _rio_vidx1<_rio_len2; _rio_vidx1++) {
                SqliteValue _rio_e1 = fields.get(_rio_vidx1);
                SqliteValue _rio_e2 = _rio_peer.fields.get(_rio_vidx1);
                _rio_ret = _rio_e1.compareTo(_rio_e2);
                if (_rio_ret != 0) { return _rio_ret; }
            }
            _rio_ret = (_rio_len1 - _rio_len2);
            if (_rio_ret != 0) { return _rio_ret; }
        }
        return _rio_ret;
    }
    public boolean equals(final Object _rio_peer_) {
        if (!(_rio_peer_ instanceof SqlitePayload)) {
            return false;
        }
        if (_rio_peer_ == this) {
            return true;
        }
        SqlitePayload _rio_peer = (SqlitePayload) _rio_peer_;
        boolean _rio_ret = false;
        // Uses list equality, so equal payloads need the same number of fields with pairwise equal
        // SqliteValue objects in the same order.
        _rio_ret = fields.equals(_rio_peer.fields);
        if (!_rio_ret) return _rio_ret;
        return _rio_ret;
    }
    public Object clone() throws CloneNotSupportedException {
        SqlitePayload _rio_other = new SqlitePayload();
        // ArrayList.clone copies the list but not its elements, so both payloads share the same
        // SqliteValue objects.
        _rio_other.fields = (ArrayList<SqliteValue>) this.fields.clone();
        return _rio_other;
    }
    public int hashCode() {
        int _rio_result = 17;
        int _rio_ret;
        _rio_ret = fields.hashCode();
        // The result is 37 * 17 + fields.hashCode(), consistent with equals, which also goes by
        // the list alone.
        _rio_result = 37*_rio_result + _rio_ret;
        return _rio_result;
    }
    public static String signature() {
        return "LSqlitePayload([LSqliteValue(ssB)])";
    }
    public static class Comparator extends org.apache.hadoop.record.RecordComparator {
        public Comparator() {
            super(SqlitePayload.class);
        }
        /**
         * Reads the vector's element count as a variable-length int, steps past it, then steps
         * past each element with SqliteValue's slurpRaw.
         */
        static public int slurpRaw(byte[] b, int s, int l) {
            try {
                int os = s;
                {
                    int i = org.apache.hadoop.record.Utils.readVInt(b, s);
                    int z = org.apache.hadoop.record.Utils.getVIntSize(i);
                    s+=z; l-=z;
                    for (int vidx1 = 0; vidx1<i; vidx1++) {
                        int r1 = SqliteValue.Comparator.slurpRaw(b,s,l);
                        s+=r1; l-=r1;
                    }
                }
                return (os - s);
            } catch(java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Reads both element counts, then compares the elements pairwise through SqliteValue's
         * compareRaw, up to the smaller count.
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
                    for (int vidx1 = 0; vidx1<i1 && vidx1<i2; vidx1++) {
                        int r1 = SqliteValue.Comparator.compareRaw(b1,s1,l1,b2,s2,l2);
                        if (r1 <= 0) { return r1; }
                        s1+=r1; s2+=r1; l1-=r1; l2-=r1;
                    }
                    if (!(i1 == i2)) { return (i1<i2)?-1:0; }
                }
                return (os1 - s1);
            } catch(java.io.IOException e) {
                throw new RuntimeException(e);
            }
        }
        public int compare(byte[] b1, int s1, int l1,
                            byte[] b2, int s2, int l2) {
            int ret = compareRaw(b1,s1,l1,b2,s2,l2);
            return (ret == -1)? -1 : ((ret == 0)? 1 : 0);}
    }

}
