/*
 * A Hadoop record holding one string, sid. It can be written and read through Hadoop record I/O,
 * compared as an object, and compared directly on its serialized bytes by the nested Comparator,
 * which is registered when the class loads. Deserialization can be steered by a static type filter
 * that every instance shares: setTypeFilter stores the filter, setupRtiFields lazily maps the
 * filter's fields onto this record's fields, and deserialize reads or skips each incoming field
 * according to that map.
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

public class SidKey extends Record {
private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("SidKey");


static {
recTypeInfo.addField("sid", TypeID.StringTypeID);
// Registering Comparator for SidKey lets sorts of serialized keys go through compareRaw without
// deserializing them.
registerWritableComparator();
}

private static void registerWritableComparator() {
RecordComparator.define(SidKey.class, new Comparator());
}

private String sid;
public SidKey() { }

public SidKey(final String sid) {
this.sid=sid;
}
public static RecordTypeInfo getTypeInfo() {
return recTypeInfo;
}

/**
 * Set the type info filter used by deserialize. Fields of this record
 * that match the filter are read; the other fields of the filter are skipped.
 */
public static void setTypeFilter(final RecordTypeInfo rti) {
if (null == rti) return;
rtiFilter = rti;
rtiFilterFields = null;
// we may already have done a serialization or deserialization
// so we reset the cached filter
}

/** Cached record type info for deserialization filtering */
private static RecordTypeInfo rtiFilter;
private static int[] rtiFilterFields;

/**
 * Builds rtiFilterFields once per filter. Entry i holds the 1-based position in this record of the
 * filter's i-th field, or 0 when this record has no such field; for example, a filter of [sid,
 * other] gives [1, 0].
 */
private static void setupRtiFields()
{
if (null == rtiFilter) return;
// we may already have done this
if (null != rtiFilterFields) return;
rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
Iterator<FieldTypeInfo> filterIt;
Iterator<FieldTypeInfo> it;
int i;
for (i = 0; i<rtiFilterFields.length; i++) {
rtiFilterFields[i] = 0;
}
filterIt = rtiFilter.getFieldTypeInfos().iterator(); i=0;
while (filterIt.hasNext()) {
FieldTypeInfo filterInfo = filterIt.next();
int j = 1;
it = recTypeInfo.getFieldTypeInfos().iterator();
while (it.hasNext()) {
FieldTypeInfo info = it.next();
if (info.equals(filterInfo)) {
rtiFilterFields[i] = j;
break;
}
j++;
}
i++;
}

}

public String getSid() {
return sid;
}

public void setSid(final String sid) {
this.sid=sid;
}

public void serialize(final RecordOutput a_, final String tag) throws java.io.IOException {
a_.startRecord(this,tag);
a_.writeString(sid,"sid");
a_.endRecord(this,tag);
}

private void deserializeWithoutFilter(final RecordInput a_, final String tag) throws java.io.IOException {
a_.startRecord(tag);
sid=a_.readString("sid");
a_.endRecord(tag);
}

public void deserialize(final RecordInput a_, final String tag) throws java.io.IOException {
if (null == rtiFilter) {
deserializeWithoutFilter(a_, tag);
return;
}
// if we're here, we need to read based on version info
a_.startRecord(tag);
setupRtiFields();
for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
// The value 1 means the filter field is sid. Any other value, including 0, is skipped by its type
// so that the next field is read from the right offset.
if (1 == rtiFilterFields[i]) {
sid=a_.readString("sid");
}
else {
ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
Utils.skip(a_, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
}
}
a_.endRecord(tag);
}

public int compareTo (final Object peer_) throws ClassCastException {
if (!(peer_ instanceof SidKey)) {
throw new ClassCastException("Comparing different types of records.");
}
SidKey peer = (SidKey) peer_;
int ret = 0;
// Orders by sid alone; a null sid on either side throws NullPointerException.
ret = sid.compareTo(peer.sid);
if (ret != 0) return ret;
return ret;
}

public boolean equals(final Object peer_) {
if (!(peer_ instanceof SidKey)) {
return false;
}
if (peer_ == this) {
return true;
}
SidKey peer = (SidKey) peer_;
boolean ret = false;
ret = sid.equals(peer.sid);
if (!ret) return ret;
return ret;
}

public Object clone() throws CloneNotSupportedException {
SidKey other = new SidKey();
other.sid = sid;
return other;
}

public int hashCode() {
int result = 17;
int ret;
// A sid hash of h gives 37*17 + h = 629 + h, so equal keys hash alike.
ret = sid.hashCode();
result = 37*result + ret;
return result;
}

public static String signature() {
return "LSidKey(s)";
}

public static class Comparator extends RecordComparator {
public Comparator() {
super(SidKey.class);
}

/**
 * Steps past one string by adding the size of its vint length prefix and the length that prefix
 * encodes.
 */
static public int slurpRaw(final byte[] b, int s, int l) {
try {
int os = s;
{
int i = org.apache.hadoop.record.Utils.readVInt(b, s);
int z = org.apache.hadoop.record.Utils.getVIntSize(i);
s+=(z+i); l-= (z+i);
}
return (os - s);
} catch(IOException e) {
throw new RuntimeException(e);
}
}

/**
 * Each key starts with a vint byte length. The prefix is skipped and the string bytes are compared
 * lexicographically, returning -1 when the first key is smaller and 0 when it is larger.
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
s1+=z1; s2+=z2; l1-=z1; l2-=z2;
int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
if (r1 != 0) { return (r1<0)?-1:0; }
s1+=i1; s2+=i2; l1-=i1; l1-=i2;
}
// Equal keys return the bytes read, at least 1, so they never look like -1 or 0.
return (s1 - os1);
} catch(IOException e) {
throw new RuntimeException(e);
}
}
public int compare(final byte[] b1, int s1, int l1,
final byte[] b2, int s2, int l2) {
int ret = compareRaw(b1,s1,l1,b2,s2,l2);
// Maps the result to a sign: -1 stays -1, 0 (first key larger) becomes 1, and a byte count (equal
// keys) becomes 0; for example, equal "ab" keys with a one-byte prefix give 3, which maps to 0.
return (ret == -1)? -1 : ((ret==0)? 1 : 0);}
}

}
