/*
 * Holds a twelve-field key of int and long values as a Hadoop Record I/O record, with binary
 * serialization, field-by-field ordering, equality, hashing and a raw byte comparator. The static
 * block builds the type info and registers the nested Comparator, so a sort can compare serialized
 * bytes directly. serialize writes the fields in one fixed order, and deserializeWithoutFilter,
 * slurpRaw and compareRaw all walk that same order, so a change to the field list must be made in
 * each of them together. An optional type filter set through setTypeFilter is shared by every
 * instance; when one is set, deserialize maps each filter field to a local field position once and
 * then reads or skips fields in the filter's order.
 */
package com.yahoo.adw.closed_loop.dimension;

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

/* Hadoop Record I/O class defining "DimKeyUserMetrics".
 * Equality and compareTo are based on all fields, in declaration order.
 */
public class DimKeyUserMetrics extends Record {
	/**
	 * Field list of this record type, filled in the static block in the same order serialize
	 * writes the fields; setupRtiFields also uses it to find each field's 1-based position.
	 */
	private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo(
			"DimKeyUserMetrics");
	/**
	 * Type info describing the data being read, set by setTypeFilter; while it is null,
	 * deserialize reads the fixed layout directly.
	 */
	private static RecordTypeInfo rtiFilter;
	/**
	 * For each filter field, the 1-based position of the equal field in recTypeInfo, or 0 if there
	 * is none; built lazily by setupRtiFields and cleared whenever the filter changes.
	 */
	private static int[] rtiFilterFields;

	static {
		// The order of these calls fixes the field positions 1 to 12 that setupRtiFields produces
		// and deserialize dispatches on.
		recTypeInfo.addField("adSystemId", TypeID.IntTypeID);
		recTypeInfo.addField("orderId", TypeID.LongTypeID);
		recTypeInfo.addField("lineId", TypeID.LongTypeID);
		recTypeInfo.addField("adId", TypeID.LongTypeID);
		recTypeInfo.addField("exchangeId", TypeID.LongTypeID);
		recTypeInfo.addField("ageGroupId", TypeID.IntTypeID);
		recTypeInfo.addField("genderId", TypeID.IntTypeID);
		recTypeInfo.addField("deviceTypeId", TypeID.IntTypeID);
		recTypeInfo.addField("segmentId", TypeID.LongTypeID);
		recTypeInfo.addField("frequency", TypeID.IntTypeID);
		recTypeInfo.addField("recency", TypeID.IntTypeID);
		recTypeInfo.addField("sortKey", TypeID.IntTypeID);
		// Registers the nested raw comparator for this class, so sorting code can order serialized
		// records without deserializing them.
		RecordComparator.define(DimKeyUserMetrics.class, new Comparator());
	}

	/**
	 * The numbers in these trailing comments are the positions that deserialize matches against
	 * rtiFilterFields.
	 */
	private int adSystemId; //=1
	private long orderId; //=2
	private long lineId; //=3
	private long adId; //=4
	private long exchangeId; //=5
	private int ageGroupId; //=6
	private int genderId; //=7
	private int deviceTypeId; //=8
	private long segmentId; //=9
	private int frequency; //=10
	private int recency; //=11
	private int sortKey; //=12

	/**
	 * Leaves every field at zero; clone uses it, and readers fill the object afterwards through
	 * deserialize.
	 */
	public DimKeyUserMetrics() {
	}

	public DimKeyUserMetrics(
			final int adSystemId,
			final long orderId,
			final long lineId,
			final long adId,
			final long exchangeId,
			final int ageGroupId,
			final int genderId,
			final int deviceTypeId,
			final long segmentId,
			final int frequency,
			final int recency,
			final int sortKey) {
		this.adSystemId = adSystemId;
		this.orderId = orderId;
		this.lineId = lineId;
		this.adId = adId;
		this.exchangeId = exchangeId;
		this.ageGroupId = ageGroupId;
		this.genderId = genderId;
		this.deviceTypeId = deviceTypeId;
		this.segmentId = segmentId;
		this.frequency = frequency;
		this.recency = recency;
		this.sortKey = sortKey;
	}

	/**
	 * Returns the shared static instance, not a copy, so any change made to it is seen by the
	 * whole class.
	 */
	public static RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}

	/**
	 * Sets the type info used to select and order the fields read during
	 * deserialization. A null argument is ignored.
	 */
	public static void setTypeFilter(RecordTypeInfo rti) {
		// A null filter leaves any earlier filter in place rather than clearing it.
		if (null == rti)
			return;
		rtiFilter = rti;
		// Dropping the cached mapping makes the next deserialize rebuild it against the new
		// filter.
		rtiFilterFields = null;
		// we may already have done a serialization or equality test
		// so we reset our filtering state
	}

	private static void setupRtiFields() {
		// Without a filter there is nothing to map, and rtiFilterFields stays as it is.
		if (null == rtiFilter)
			return;
		// we may already have done this
		if (null != rtiFilterFields)
			return;
		// Zero marks a filter field with no local match, which deserialize then skips.
		rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
		for (int i = 0; i < rtiFilterFields.length; i++) {
			rtiFilterFields[i] = 0;
		}
		// For each filter field in order, search this record's fields from the start for an equal
		// FieldTypeInfo.
		Iterator<FieldTypeInfo> itFilter = rtiFilter.getFieldTypeInfos()
				.iterator();
		int i = 0;
		while (itFilter.hasNext()) {
			FieldTypeInfo tInfoFilter = itFilter.next();
			Iterator<FieldTypeInfo> it = recTypeInfo.getFieldTypeInfos()
					.iterator();
			// Positions start at 1 so that 0 can stay the no-match marker; for example, a filter
			// listing lineId, then an unknown field, then adId yields {3, 0, 4}.
			int j = 1;
			while (it.hasNext()) {
				FieldTypeInfo tInfo = it.next();
				if (tInfo.equals(tInfoFilter)) {
					// The first equal field wins and the inner scan stops there.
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

	public void setAdSystemId(final int adSystemId) {
		this.adSystemId = adSystemId;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(final long orderId) {
		this.orderId = orderId;
	}

	public long getLineId() {
		return lineId;
	}

	public void setLineId(final long lineId) {
		this.lineId = lineId;
	}

	public long getAdId() {
		return adId;
	}

	public void setAdId(final long adId) {
		this.adId = adId;
	}

	public long getExchangeId() {
		return exchangeId;
	}

	public void setExchangeId(final long exchangeId) {
		this.exchangeId = exchangeId;
	}

	public int getAgeGroupId() {
		return ageGroupId;
	}

	public void setAgeGroupId(final int ageGroupId) {
		this.ageGroupId = ageGroupId;
	}

	public int getGenderId() {
		return genderId;
	}

	public void setGenderId(final int genderId) {
		this.genderId = genderId;
	}

	public int getDeviceTypeId() {
		return deviceTypeId;
	}

	public void setDeviceTypeId(final int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public long getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(final long segmentId) {
		this.segmentId = segmentId;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(final int frequency) {
		this.frequency = frequency;
	}

	public int getRecency() {
		return recency;
	}

	public void setRecency(final int recency) {
		this.recency = recency;
	}

	public int getSortKey() {
		return sortKey;
	}

	public void setSortKey(final int sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Writes the twelve fields in declaration order between the start and end markers;
	 * deserializeWithoutFilter and the raw comparator expect exactly this order and these types.
	 */
	public void serialize(final RecordOutput rout, final String tag)
			throws IOException {
		rout.startRecord(this, tag);
		rout.writeInt(adSystemId, "adSystemId");
		rout.writeLong(orderId, "orderId");
		rout.writeLong(lineId, "lineId");
		rout.writeLong(adId, "adId");
		rout.writeLong(exchangeId, "exchangeId");
		rout.writeInt(ageGroupId, "ageGroupId");
		rout.writeInt(genderId, "genderId");
		rout.writeInt(deviceTypeId, "deviceTypeId");
		rout.writeLong(segmentId, "segmentId");
		rout.writeInt(frequency, "frequency");
		rout.writeInt(recency, "recency");
		rout.writeInt(sortKey, "sortKey");
		rout.endRecord(this, tag);
	}

	/**
	 * Reads the fields in the same order and with the same types as serialize, so it only matches
	 * data written with this layout.
	 */
	private void deserializeWithoutFilter(final RecordInput rin, final String tag)
			throws IOException {
		rin.startRecord(tag);
		adSystemId = rin.readInt("adSystemId");
		orderId = rin.readLong("orderId");
		lineId = rin.readLong("lineId");
		adId = rin.readLong("adId");
		exchangeId = rin.readLong("exchangeId");
		ageGroupId = rin.readInt("ageGroupId");
		genderId = rin.readInt("genderId");
		deviceTypeId = rin.readInt("deviceTypeId");
		segmentId = rin.readLong("segmentId");
		frequency = rin.readInt("frequency");
		recency = rin.readInt("recency");
		sortKey = rin.readInt("sortKey");
		rin.endRecord(tag);
	}

	/** {@inheritDoc} */
	public void deserialize(final RecordInput rin, final String tag)
			throws IOException {
		// With no filter, the fixed layout is read directly.
		if (null == rtiFilter) {
			deserializeWithoutFilter(rin, tag);
			return;
		}
		// if we're here, we need to read based on version info
		rin.startRecord(tag);
		// Builds the position mapping once per filter; later calls reuse the cached array.
		setupRtiFields();
		// Fields arrive in the filter's order, so each one is routed by its mapped position;
		// fields the filter never mentions keep their current values.
		for (int i = 0; i < rtiFilter.getFieldTypeInfos().size(); i++) {
			if (1 == rtiFilterFields[i]) {
				adSystemId = rin.readInt("adSystemId");
			} else if (2 == rtiFilterFields[i]) {
				orderId = rin.readLong("orderId");
			} else if (3 == rtiFilterFields[i]) {
				lineId = rin.readLong("lineId");
			} else if (4 == rtiFilterFields[i]) {
				adId = rin.readLong("adId");
			} else if (5 == rtiFilterFields[i]) {
				exchangeId = rin.readLong("exchangeId");
			} else if (6 == rtiFilterFields[i]) {
				ageGroupId = rin.readInt("ageGroupId");
			} else if (7 == rtiFilterFields[i]) {
				genderId = rin.readInt("genderId");
			} else if (8 == rtiFilterFields[i]) {
				deviceTypeId = rin.readInt("deviceTypeId");
			} else if (9 == rtiFilterFields[i]) {
				segmentId = rin.readLong("segmentId");
			} else if (10 == rtiFilterFields[i]) {
				frequency = rin.readInt("frequency");
			} else if (11 == rtiFilterFields[i]) {
				recency = rin.readInt("recency");
			} else if (12 == rtiFilterFields[i]) {
				sortKey = rin.readInt("sortKey");
			} else {
				// Position 0 means the incoming field has no counterpart here, so its bytes are
				// read past according to its declared type.
				ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>) (rtiFilter.getFieldTypeInfos());
				Utils.skip(rin, typeInfos.get(i).getFieldID(), typeInfos
						.get(i).getTypeID());
			}
		}
		rin.endRecord(tag);
	}

	/**
	 * Orders by adSystemId first and then by each later field in declaration order, deciding at
	 * the first field that differs; for example, records equal in adSystemId with orderId 5 and 9
	 * give -1 without looking further.
	 */
	public int compareTo (final Object obj) throws ClassCastException {
		if (!(obj instanceof DimKeyUserMetrics))
			throw new ClassCastException("Comparing different types of records.");
		DimKeyUserMetrics peer = (DimKeyUserMetrics) obj;
		int ret = 0;
		ret = (adSystemId == peer.adSystemId)? 0 :((adSystemId<peer.adSystemId)?-1:1);
		if (ret != 0) return ret;
		ret = (orderId == peer.orderId)? 0 :((orderId<peer.orderId)?-1:1);
		if (ret != 0) return ret;
		ret = (lineId == peer.lineId)? 0 :((lineId<peer.lineId)?-1:1);
		if (ret != 0) return ret;
		ret = (adId == peer.adId)? 0 :((adId<peer.adId)?-1:1);
		if (ret != 0) return ret;
		ret = (exchangeId == peer.exchangeId)? 0 :((exchangeId<peer.exchangeId)?-1:1);
		if (ret != 0) return ret;
		ret = (ageGroupId == peer.ageGroupId)? 0 :((ageGroupId<peer.ageGroupId)?-1:1);
		if (ret != 0) return ret;
		ret = (genderId == peer.genderId)? 0 :((genderId<peer.genderId)?-1:1);
		if (ret != 0) return ret;
		ret = (deviceTypeId == peer.deviceTypeId)? 0 :((deviceTypeId<peer.deviceTypeId)?-1:1);
		if (ret != 0) return ret;
		ret = (segmentId == peer.segmentId)? 0 :((segmentId<peer.segmentId)?-1:1);
		if (ret != 0) return ret;
		ret = (frequency == peer.frequency)? 0 :((frequency<peer.frequency)?-1:1);
		if (ret != 0) return ret;
		ret = (recency == peer.recency)? 0 :((recency<peer.recency)?-1:1);
		if (ret != 0) return ret;
		ret = (sortKey == peer.sortKey)? 0 :((sortKey<peer.sortKey)?-1:1);
		if (ret != 0) return ret;
		return ret;
	}

	/**
	 * Checks the same twelve fields as compareTo, so it returns true exactly when compareTo
	 * returns 0, and it stops at the first mismatch.
	 */
	public boolean equals(final Object obj) {
		if (!(obj instanceof DimKeyUserMetrics))
			return false;
		if (obj == this)
			return true;
		DimKeyUserMetrics peer = (DimKeyUserMetrics) obj;
		boolean ret = false;
		ret = (adSystemId == peer.adSystemId);
		if (!ret) return ret;
		ret = (orderId == peer.orderId);
		if (!ret) return ret;
		ret = (lineId == peer.lineId);
		if (!ret) return ret;
		ret = (adId == peer.adId);
		if (!ret) return ret;
		ret = (exchangeId == peer.exchangeId);
		if (!ret) return ret;
		ret = (ageGroupId == peer.ageGroupId);
		if (!ret) return ret;
		ret = (genderId == peer.genderId);
		if (!ret) return ret;
		ret = (deviceTypeId == peer.deviceTypeId);
		if (!ret) return ret;
		ret = (segmentId == peer.segmentId);
		if (!ret) return ret;
		ret = (frequency == peer.frequency);
		if (!ret) return ret;
		ret = (recency == peer.recency);
		if (!ret) return ret;
		ret = (sortKey == peer.sortKey);
		if (!ret) return ret;
		return ret;
	}

	/**
	 * Copies all twelve fields into a fresh instance; every field is a primitive, so the copy
	 * shares no state with the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		DimKeyUserMetrics other = new DimKeyUserMetrics();
		other.adSystemId = this.adSystemId;
		other.orderId = this.orderId;
		other.lineId = this.lineId;
		other.adId = this.adId;
		other.exchangeId = this.exchangeId;
		other.ageGroupId = this.ageGroupId;
		other.genderId = this.genderId;
		other.deviceTypeId = this.deviceTypeId;
		other.segmentId = this.segmentId;
		other.frequency = this.frequency;
		other.recency = this.recency;
		other.sortKey = this.sortKey;
		return other;
	}

	/**
	 * Starts from 17 and, for each field in declaration order, multiplies the running value by 37
	 * and adds the field's hash. Each long is folded by XOR of its high and low 32 bits, so an
	 * orderId of 0x0000000100000002 contributes 1 ^ 2 = 3.
	 */
	public int hashCode() {
		int result = 17;
		int ret;
		ret = adSystemId;
		result = 37 * result + ret;
		ret = (int) (orderId ^ (orderId >>> 32));
		result = 37 * result + ret;
		ret = (int) (lineId ^ (lineId >>> 32));
		result = 37 * result + ret;
		ret = (int) (adId ^ (adId >>> 32));
		result = 37 * result + ret;
		ret = (int) (exchangeId ^ (exchangeId >>> 32));
		result = 37 * result + ret;
		ret = ageGroupId;
		result = 37 * result + ret;
		ret = genderId;
		result = 37 * result + ret;
		ret = deviceTypeId;
		result = 37 * result + ret;
		ret = (int) (segmentId ^ (segmentId >>> 32));
		result = 37 * result + ret;
		ret = frequency;
		result = 37 * result + ret;
		ret = recency;
		result = 37 * result + ret;
		ret = sortKey;
		result = 37 * result + ret;
		return result;
	}

	/**
	 * Each letter in the parentheses gives one field's type in declaration order, i for int and l
	 * for long.
	 */
	public static String signature() {
		return "LDimKeyUserMetrics(illlliiiliii)";
	}

	/**
	 * Compares records in their serialized form, where each int and long is stored as a
	 * variable-length integer, so no object has to be built during a sort.
	 */
	public static class Comparator extends RecordComparator {
		public Comparator() {
			super(DimKeyUserMetrics.class);
		}

		/**
		 * Walks the twelve encoded fields from offset s, adding each value's encoded size to s.
		 * Returns os - s, the record's byte length with its sign flipped, so a record of twelve
		 * one-byte values gives -12.
		 */
		static public int slurpRaw(final byte[] b, int s, int l) {
			try {
				int os = s;
				{
					// The value is decoded only to learn how many bytes its encoding takes.
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				return (os - s);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Compares the two encodings field by field in declaration order and stops at the first
		 * difference. The result is a code for compare, not a sign: -1 when the first record's
		 * field is smaller, 0 when it is larger, and os1 - s1 when all fields match, which is at
		 * most -12 because each encoded field takes at least one byte.
		 */
		static public int compareRaw(final byte[] b1, int s1, int l1, final byte[] b2, int s2, int l2) {
			int i1, i2;
			try {
				int os1 = s1;
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						// For example, i1 = 3 and i2 = 7 return -1, while i1 = 7 and i2 = 3 return
						// 0.
						return ((i1-i2) < 0)?-1:0;
					}
					// Sizes are taken from the decoded values, which are equal at this point, and
					// both offsets then move past this field to the next one.
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long v1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long v2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (v1 != v2) {
						return ((v1-v2) < 0L)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(v1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(v2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long v1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long v2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (v1 != v2) {
						return ((v1-v2) < 0L)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(v1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(v2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long v1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long v2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (v1 != v2) {
						return ((v1-v2) < 0L)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(v1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(v2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long v1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long v2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (v1 != v2) {
						return ((v1-v2) < 0L)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(v1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(v2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long v1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long v2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (v1 != v2) {
						return ((v1-v2) < 0L)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(v1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(v2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0)?-1:0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				// Reached only when all twelve fields match; the value is negative and below -1,
				// which compare turns into 0.
				return (os1 - s1);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Turns compareRaw's codes into a sign: -1 stays -1 (first record smaller), 0 becomes 1
		 * (first record larger), and any other value, the all-equal case, becomes 0. For example,
		 * records that differ only in sortKey, 2 against 1, give compareRaw 0 and so compare 1.
		 */
		public int compare(final byte[] b1, int s1, final int l1, final byte[] b2, int s2, final int l2) {
			int ret = compareRaw(b1,s1,l1,b2,s2,l2);
			return (ret == -1)? -1 : ((ret==0)? 1 : 0);
		}
	}
}
