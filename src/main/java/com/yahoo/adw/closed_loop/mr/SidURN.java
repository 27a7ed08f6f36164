/*
 * A Hadoop record of two strings, sid then URN, with serialization through record I/O, object
 * comparison, and a registered Comparator that works on serialized bytes. Both kinds of comparison
 * order by sid first and look at URN only on a tie, matching the field order that serialize
 * writes. A static type filter shared by every instance lets deserialize read fields in the
 * filter's order, map each one by position onto sid or URN, and skip the rest.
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

public class SidURN extends Record {
private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("SidURN");


static {
recTypeInfo.addField("sid", TypeID.StringTypeID);
recTypeInfo.addField("URN", TypeID.StringTypeID);
registerWritableComparator();
}

private static void registerWritableComparator() {
RecordComparator.define(SidURN.class, new Comparator());
}

private String sid;
private String URN;
public SidURN() { }

public SidURN(final String sid, final String URN) {
this.sid=sid;
this.URN=URN;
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
 * Fills rtiFilterFields lazily, once per filter. Entry i is the 1-based position in this record of
 * the filter's i-th field, or 0 if the field is absent; a filter of [URN, extra, sid] yields [2,
 * 0, 1], so deserialize reads URN, skips extra, then reads sid.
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

public String getURN() {
return URN;
}

public void setURN(final String URN) {
this.URN=URN;
}

/**
 * This write order fixes the byte layout that deserializeWithoutFilter reads and that Comparator
 * walks: sid first, then URN.
 */
public void serialize(final RecordOutput a_, final String tag) throws java.io.IOException {
a_.startRecord(this,tag);
a_.writeString(sid,"sid");
a_.writeString(URN,"URN");
a_.endRecord(this,tag);
}

private void deserializeWithoutFilter(final RecordInput a_, final String tag) throws java.io.IOException {
a_.startRecord(tag);
sid=a_.readString("sid");
URN=a_.readString("URN");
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
// The loop follows the filter's field order, not this record's, so the input is read in the
// filter's layout.
for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
if (1 == rtiFilterFields[i]) {
sid=a_.readString("sid");
}
else if (2 == rtiFilterFields[i]) {
URN=a_.readString("URN");
}
else {
ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
// Skipping by the filter's type id consumes the unknown field's bytes, so the fields after it
// start at the right offset.
Utils.skip(a_, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
}
}
a_.endRecord(tag);
}

public int compareTo (final Object peer_) throws ClassCastException {
if (!(peer_ instanceof SidURN)) {
throw new ClassCastException("Comparing different types of records.");
}
SidURN peer = (SidURN) peer_;
int ret = 0;
// sid decides the order, and URN is compared only when the sids are equal; a null field throws
// NullPointerException once it is reached.
ret = sid.compareTo(peer.sid);
if (ret != 0) return ret;
ret = URN.compareTo(peer.URN);
if (ret != 0) return ret;
return ret;
}

public boolean equals(final Object peer_) {
if (!(peer_ instanceof SidURN)) {
return false;
}
if (peer_ == this) {
return true;
}
SidURN peer = (SidURN) peer_;
boolean ret = false;
ret = sid.equals(peer.sid);
if (!ret) return ret;
ret = URN.equals(peer.URN);
if (!ret) return ret;
return ret;
}

public Object clone() throws CloneNotSupportedException {
SidURN other = new SidURN();
other.sid = sid;
other.URN = URN;
return other;
}

public int hashCode() {
int result = 17;
int ret;
ret = sid.hashCode();
result = 37*result + ret;
// With sid and URN hashes a and b, the result is 37*(629 + a) + b, so swapping the two strings
// generally changes the hash.
ret = URN.hashCode();
result = 37*result + ret;
return result;
}

public static String signature() {
return "LSidURN(ss)";
}

public static class Comparator extends RecordComparator {
public Comparator() {
super(SidURN.class);
}

/**
 * Walks two strings in turn, each step moving s by the vint prefix size plus the length the prefix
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
 * Compares the sid bytes first and the URN bytes only if the sids match, skipping each vint length
 * prefix. Returns -1 when the first record is smaller at the differing field and 0 when it is
 * larger.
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
{
// s1 and s2 now point at the URN length prefixes, because the block above advanced past both sid
// strings.
int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
s1+=z1; s2+=z2; l1-=z1; l2-=z2;
int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
if (r1 != 0) { return (r1<0)?-1:0; }
s1+=i1; s2+=i2; l1-=i1; l1-=i2;
}
return (os1 - s1);
} catch(IOException e) {
throw new RuntimeException(e);
}
}
public int compare(final byte[] b1, int s1, int l1,
final byte[] b2, int s2, int l2) {
int ret = compareRaw(b1,s1,l1,b2,s2,l2);
// Turns compareRaw's result into a sign: -1 stays -1, 0 becomes 1, and every other value becomes
// 0.
return (ret == -1)? -1 : ((ret==0)? 1 : 0);}
}

}
