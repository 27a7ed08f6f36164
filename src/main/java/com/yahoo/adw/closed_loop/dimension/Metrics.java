/*
 * Holds six numeric measurements and a byte sketch as a Hadoop record that can be written, read
 * back, compared, hashed and cloned. serialize and deserializeWithoutFilter move the fields in one
 * fixed order. That order also sets the positions 1 to 7 that the static type info gives the
 * fields and that the filtered deserialize dispatches on. A type filter set through setTypeFilter
 * is shared by every instance; it makes deserialize read fields in the filter's order and skip
 * fields this record does not have. The nested Comparator walks serialized bytes directly, so
 * records can be ordered without building objects.
 */
package com.yahoo.adw.closed_loop.dimension;

import java.io.IOException;

import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;

public class Metrics extends Record {
	/**
	 * Describes this record's fields in serialization order; setupRtiFields matches filter fields
	 * against it, so its order must stay the same as in serialize.
	 */
	private static final RecordTypeInfo recTypeInfo;
	
	static {
		recTypeInfo = new RecordTypeInfo("Metrics");
		recTypeInfo.addField("mImpressions", TypeID.LongTypeID);
		recTypeInfo.addField("mClicks", TypeID.LongTypeID);
		recTypeInfo.addField("mRevenue", TypeID.DoubleTypeID);
		recTypeInfo.addField("uImpressions", TypeID.LongTypeID);
		recTypeInfo.addField("uClicks", TypeID.LongTypeID);
		recTypeInfo.addField("uRevenue", TypeID.DoubleTypeID);
		recTypeInfo.addField("sketch", TypeID.BufferTypeID);
		// Registers the raw-byte Comparator for this class, so byte-level comparisons looked up by
		// class use Comparator.compare.
		RecordComparator.define(Metrics.class, new Comparator());	
	}
	
	private long mImpressions;
	private long mClicks;
	private double mRevenue;
	private long uImpressions;
	private long uClicks;
	private double uRevenue;
	private Buffer sketch;
	
	/**
	 * Static, so one filter applies to every Metrics deserialized in this class loader until it is
	 * replaced.
	 */
	private static RecordTypeInfo rtiFilter;
	/**
	 * Cached mapping built from rtiFilter; null means it has not been built yet.
	 */
	private static int[] rtiFilterFields;
	
	public Metrics() { }
	
	public Metrics(
			long mImpressions,
			long mClicks,
			double mRevenue,
			long uImpressions,
			long uClicks,
			double uRevenue,
			Buffer sketch)
	{
		this.mImpressions=mImpressions;
		this.mClicks=mClicks;
		this.mRevenue=mRevenue;
		this.uImpressions=uImpressions;
		this.uClicks=uClicks;
		this.uRevenue=uRevenue;
		this.sketch=sketch;
	}
	
	public static RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}
	
	/**
	 * A null argument is ignored, so once set, a filter cannot be cleared through this method.
	 * Resetting the cached field map forces setupRtiFields to rebuild it for the new filter on the
	 * next deserialize.
	 */
	public static void setTypeFilter(RecordTypeInfo rti) {
		if (null == rti) return;
		rtiFilter = rti;
		rtiFilterFields = null;
	}	
	
	/**
	 * Builds the map only once per filter. Example: a filter of [mClicks:long, extra:int] gives
	 * [2, 0], because mClicks is the second field of recTypeInfo and extra matches nothing.
	 */
	private static void setupRtiFields()	{
		if (null == rtiFilter) return;
		if (null != rtiFilterFields) return;
		
		// maps each filter field to its 1-based position in this record, 0 if absent
		rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
		for (int i=0; i<rtiFilterFields.length; i++) {
			rtiFilterFields[i] = 0;
		}
		java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> itFilter = rtiFilter.getFieldTypeInfos().iterator();
		for(int i = 0;itFilter.hasNext(); i++) {
			org.apache.hadoop.record.meta.FieldTypeInfo tInfoFilter = itFilter.next();
			java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> it = recTypeInfo.getFieldTypeInfos().iterator();
			// Positions are 1-based so that 0 can mean no matching field.
			int j = 1;
			
			while (it.hasNext()) {
				org.apache.hadoop.record.meta.FieldTypeInfo tInfo = it.next();
				// A match needs an equal FieldTypeInfo, so a field with the right name but a
				// different type stays 0 and is skipped.
				if (tInfo.equals(tInfoFilter)) {
					rtiFilterFields[i] = j;
					break;
				}
				j++;
			}
		}
	}
	
	public long getMImpressions(){
		return this.mImpressions;
	}
	
	public void setMImpressions(long mImpressions){
		this.mImpressions = mImpressions;
	}
	
	public long getMClicks(){
		return this.mClicks;
	}
	
	public void setMClicks(long mClicks){
		this.mClicks = mClicks;
	}
	
	public double getMRevenue(){
		return this.mRevenue;
	}
	
	public void setMRevenue(double mRevenue){
		this.mRevenue = mRevenue;
	}
	
	public long getUImpressions(){
		return this.uImpressions;
	}
	
	public void setUImpressions(long uImpressions){
		this.uImpressions = uImpressions;
	}
	
	public long getUClicks(){
		return this.uClicks;
	}
	
	public void setUClicks(long uClicks){
		this.uClicks = uClicks;
	}
	
	public double getURevenue(){
		return this.uRevenue;
	}
	
	public void setURevenue(double uRevenue){
		this.uRevenue = uRevenue;
	}
	
	public Buffer getSketch(){
		return this.sketch;
	}
	
	public void setSketch(Buffer sketch){
		this.sketch = sketch;
	}
	/**
	 * The write order here must match deserializeWithoutFilter, the recTypeInfo order and the byte
	 * layout that Comparator walks.
	 */
	public void serialize(RecordOutput rout, String tag) throws IOException {
		rout.startRecord(this,tag);
		rout.writeLong(mImpressions,"mImpressions");
		rout.writeLong(mClicks,"mClicks");
		rout.writeDouble(mRevenue,"mRevenue");
		rout.writeLong(uImpressions,"uImpressions");
		rout.writeLong(uClicks,"uClicks");
		rout.writeDouble(uRevenue,"uRevenue");
		rout.writeBuffer(sketch,"sketch");
		rout.endRecord(this,tag);
	}

	private void deserializeWithoutFilter(RecordInput rin, String tag) throws IOException {
		rin.startRecord(tag);
		mImpressions=rin.readLong("mImpressions");
		mClicks=rin.readLong("mClicks");
		mRevenue=rin.readDouble("mRevenue");
		uImpressions=rin.readLong("uImpressions");
		uClicks=rin.readLong("uClicks");
		uRevenue=rin.readDouble("uRevenue");
		sketch=rin.readBuffer("sketch");
		rin.endRecord(tag);
	}

	/**
	 * With a filter, fields are read in the filter's order rather than this record's. Fields that
	 * the filter lacks are not assigned, so they keep whatever value this instance held before the
	 * call.
	 */
	public void deserialize(RecordInput rin, String tag) throws IOException {
		if (null == rtiFilter) {
			deserializeWithoutFilter(rin, tag);
			return;
		}

		rin.startRecord(tag);
		// Runs after startRecord so the field map exists before the loop indexes it.
		setupRtiFields();
		for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
			// Each value is the field's position in recTypeInfo, for example 3 reads mRevenue as a
			// double.
			if (1 == rtiFilterFields[i]) {
				mImpressions=rin.readLong("mImpressions");
			}
			else if (2 == rtiFilterFields[i]) {
				mClicks=rin.readLong("mClicks");
			}
			else if (3 == rtiFilterFields[i]) {
				mRevenue=rin.readDouble("mRevenue");
			}
			else if (4 == rtiFilterFields[i]) {
				uImpressions=rin.readLong("uImpressions");
			}
			else if (5 == rtiFilterFields[i]) {
				uClicks=rin.readLong("uClicks");
			}
			else if (6 == rtiFilterFields[i]) {
				uRevenue=rin.readDouble("uRevenue");
			}
			else if (7 == rtiFilterFields[i]) {
				sketch=rin.readBuffer("sketch");
			}
			else {
				// Position 0 means this record has no such field; its bytes are still consumed,
				// using the filter's own type, so later fields stay aligned.
				java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo> typeInfos = (java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
				org.apache.hadoop.record.meta.Utils.skip(rin, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
			}
		}
		rin.endRecord(tag);
	}
	/**
	 * Orders records field by field in serialization order; the first field that differs decides
	 * the result, ending with the sketch bytes.
	 */
	public int compareTo (final Object peer_) throws ClassCastException {
		if (!(peer_ instanceof Metrics)) {
			throw new ClassCastException("Comparing different types of records.");
		}
		Metrics peer = (Metrics) peer_;
		int ret = 0;
		ret = (mImpressions == peer.mImpressions)? 0 :((mImpressions<peer.mImpressions)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (mClicks == peer.mClicks)? 0 :((mClicks<peer.mClicks)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (mRevenue == peer.mRevenue)? 0 :((mRevenue<peer.mRevenue)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (uImpressions == peer.uImpressions)? 0 :((uImpressions<peer.uImpressions)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (uClicks == peer.uClicks)? 0 :((uClicks<peer.uClicks)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (uRevenue == peer.uRevenue)? 0 :((uRevenue<peer.uRevenue)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = sketch.compareTo(peer.sketch);;
		if (ret != 0) {
			return ret;
		}
		return ret;
	}
	/**
	 * Compares the same fields as compareTo and returns false at the first field that differs.
	 */
	public boolean equals(final Object peer_) {
		if (!(peer_ instanceof Metrics)) {
			return false;
		}
		if (peer_ == this) {
			return true;
		}
		Metrics peer = (Metrics) peer_;
		boolean ret = false;
		ret = (mImpressions==peer.mImpressions);
		if (!ret) return ret;
		ret = (mClicks==peer.mClicks);
		if (!ret) return ret;
		ret = (mRevenue==peer.mRevenue);
		if (!ret) return ret;
		ret = (uImpressions==peer.uImpressions);
		if (!ret) return ret;
		ret = (uClicks==peer.uClicks);
		if (!ret) return ret;
		ret = (uRevenue==peer.uRevenue);
		if (!ret) return ret;
		ret = sketch.equals(peer.sketch);;
		if (!ret) return ret;
		return ret;
	}

	public Object clone() throws CloneNotSupportedException {
		Metrics other_ = new Metrics();
		other_.mImpressions=mImpressions;
		other_.mClicks=mClicks;
		other_.mRevenue=mRevenue;
		other_.uImpressions=uImpressions;
		other_.uClicks=uClicks;
		other_.uRevenue=uRevenue;
		// The sketch is cloned rather than shared, so changing the copy's buffer does not affect
		// this record.
		other_.sketch=(Buffer) sketch.clone();
		return other_;
	}
	/**
	 * Folds each field into the result as 37 times the running value plus the field's hash,
	 * starting at 17. Doubles are hashed through their bit patterns.
	 */
	public int hashCode() {
		int result = 17;
		int ret;
		// Folds the high 32 bits into the low 32 bits so that both halves affect the int hash.
		ret = (int)(mImpressions^(mImpressions>>>32));
		result = 37*result + ret;
		ret = (int)(mClicks^(mClicks>>>32));
		result = 37*result + ret;
		ret = (int)(Double.doubleToLongBits(mRevenue)^(Double.doubleToLongBits(mRevenue)>>>32));
		result = 37*result + ret;
		ret = (int)(uImpressions^(uImpressions>>>32));
		result = 37*result + ret;
		ret = (int)(uClicks^(uClicks>>>32));
		result = 37*result + ret;
		ret = (int)(Double.doubleToLongBits(uRevenue)^(Double.doubleToLongBits(uRevenue)>>>32));
		result = 37*result + ret;
		ret = sketch.hashCode();
		result = 37*result + ret;
		return result;
	}
	/**
	 * Lists the field types in serialization order: l for long, d for double, B for buffer.
	 */
	public static String signature() {
		return "LMetrics(lldlldB)";
	}
	public static class Comparator extends RecordComparator {
		public Comparator() {
			super(Metrics.class);
		}
		/**
		 * Steps over one serialized record starting at s: four variable-length longs, two 8-byte
		 * doubles, and a buffer made of a variable-length size followed by that many bytes. It
		 * returns the start offset minus the end offset.
		 */
		static public int slurpRaw(byte[] b, int s, int l) {
			try {
				int os = s;
				{
					// The encoded size is recomputed from the decoded value to find how far to
					// move past it.
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					// A double takes a fixed 8 bytes, so the remaining length l is checked before
					// moving past it.
					if (l<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					s+=8; l-=8;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					if (l<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					s+=8; l-=8;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					// Moves past both the length prefix and the i bytes of the buffer contents.
					s+=(z+i); l-= (z+i);
				}
				return (os - s);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Walks two serialized records in field order. It returns -1 when the first differing
		 * field of the first record is smaller, and 0 when that field is larger. When nothing
		 * differs it returns the start offset minus the end offset.
		 */
		static public int compareRaw(byte[] b1, int s1, int l1,
				byte[] b2, int s2, int l2) {
			int os1 = s1;
			try {
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						// Equal values fall through, so only the first differing field decides the
						// result.
						return ((i1-i2) < 0) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					// Both remaining lengths must cover the 8-byte doubles before readDouble is
					// called.
					if (l1<8 || l2<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					double d1 = org.apache.hadoop.record.Utils.readDouble(b1, s1);
					double d2 = org.apache.hadoop.record.Utils.readDouble(b2, s2);
					if (d1 != d2) {
						return ((d1-d2) < 0) ? -1 : 0;
					}
					s1+=8; s2+=8; l1-=8; l2-=8;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					if (l1<8 || l2<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					double d1 = org.apache.hadoop.record.Utils.readDouble(b1, s1);
					double d2 = org.apache.hadoop.record.Utils.readDouble(b2, s2);
					if (d1 != d2) {
						return ((d1-d2) < 0) ? -1 : 0;
					}
					s1+=8; s2+=8; l1-=8; l2-=8;
				}
				{
					// The sketch is stored as a length prefix followed by bytes; the prefixes are
					// skipped and the contents are compared byte-wise.
					int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
					int r1 = org.apache.hadoop.record.Utils.compareBytes(b1,s1,i1,b2,s2,i2);
					if (r1 != 0) {
						return (r1<0)?-1:0;
					}
					s1+=i1; s2+=i2; l1-=i1; l1-=i2;
				}
				// Reached only when all fields are equal. The smallest record takes 21 bytes (four
				// 1-byte longs, two 8-byte doubles, one length byte), so this value is at most
				// -21.
				return (os1 - s1);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Translates compareRaw's codes: -1 stays -1, 0 (first record larger) becomes 1, and any
		 * other value, such as the negative offset for equal records, becomes 0.
		 */
		public int compare(byte[] b1, int s1, int l1,
				byte[] b2, int s2, int l2) {
			int ret = compareRaw(b1,s1,l1,b2,s2,l2);
			return (ret == -1)? -1 : ((ret==0)? 1 : 0);}
	}
	
}
