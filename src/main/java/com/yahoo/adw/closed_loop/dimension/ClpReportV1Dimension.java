/*
 * Holds a fixed ten-field key of ints and longs as a Hadoop record, so it can be written and read
 * through RecordOutput and RecordInput, then sorted, hashed and compared in its serialized byte
 * form. When the class is first loaded, the static block registers the field layout in recTypeInfo
 * and registers the nested Comparator with RecordComparator. serialize writes the ten fields in
 * one fixed order. deserialize reads that same order, or, once setTypeFilter has supplied the
 * writer's layout, follows that layout instead, reading the fields it knows and skipping the
 * others. The filter and its index table are static, so every instance shares them.
 */
package com.yahoo.adw.closed_loop.dimension;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;

/**
 * Report dimension for CLP v1
 *
 */
public class ClpReportV1Dimension extends org.apache.hadoop.record.Record {
	/**
	 * Fields are listed in the same order serialize writes them. setupRtiFields numbers them from
	 * 1 in this order, so the index numbers 1 to 10 in deserialize depend on it.
	 */
	private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("ClpReportV1Dimension");
	/**
	 * Layout of the incoming data, set through setTypeFilter. While it is null, deserialize reads
	 * the built-in field order.
	 */
	private static RecordTypeInfo filterTypeInfo;
	/**
	 * For each position in the filter layout, holds the 1-based index of the matching field in
	 * recTypeInfo, or 0 when there is no match. It is built lazily and reset to null whenever the
	 * filter changes.
	 */
	private static int[] filterFields;
	private int adSystemId;
	private long orderId;
	private long lineId;
	private long adId;
	private long exchangeId;
	private int ageGroupId;
	private int genderId;
	private int frequency;
	private int deviceTypeId;
	private long segmentId;

	static {
		recTypeInfo.addField("adSystemId", TypeID.IntTypeID);
		recTypeInfo.addField("orderId", TypeID.LongTypeID);
		recTypeInfo.addField("lineId", TypeID.LongTypeID);
		recTypeInfo.addField("adId", TypeID.LongTypeID);
		recTypeInfo.addField("exchangeId", TypeID.LongTypeID);
		recTypeInfo.addField("ageGroupId", TypeID.IntTypeID);
		recTypeInfo.addField("genderId", TypeID.IntTypeID);
		recTypeInfo.addField("frequency", TypeID.IntTypeID);
		recTypeInfo.addField("deviceTypeId", TypeID.IntTypeID);
		recTypeInfo.addField("segmentId", TypeID.LongTypeID);
		// Registers the raw byte comparator for this class, so that a RecordComparator lookup for
		// ClpReportV1Dimension returns the nested Comparator.
		RecordComparator.define(ClpReportV1Dimension.class, new Comparator());
	}

	/**
	 * Leaves every field at zero. deserialize and clone start from this form and fill it in.
	 */
	public ClpReportV1Dimension() {
	}

	public ClpReportV1Dimension(final int adSystemId, final long orderId, final long lineId, final long adId, final long exchangeId, final int ageGroupId,
			final int genderId, final int frequency, final int deviceTypeId, final long segmentId) {
		super();
		this.adSystemId = adSystemId;
		this.orderId = orderId;
		this.lineId = lineId;
		this.adId = adId;
		this.exchangeId = exchangeId;
		this.ageGroupId = ageGroupId;
		this.genderId = genderId;
		this.frequency = frequency;
		this.deviceTypeId = deviceTypeId;
		this.segmentId = segmentId;
	}

	/**
	 * Returns the same static instance on every call, not a copy.
	 */
	public static RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}

	/**
	 * A null argument is ignored and any earlier filter stays in place. A new filter clears
	 * filterFields, so setupRtiFields rebuilds the table on the next filtered deserialize.
	 */
	public static void setTypeFilter(RecordTypeInfo rti) {
		if (null == rti) {
			return;
		}
		filterTypeInfo = rti;
		filterFields = null;
	}

	/**
	 * Builds filterFields at most once per filter. It returns at once when no filter is set or
	 * when the table already exists.
	 */
	private static void setupRtiFields() {
		if (null == filterTypeInfo) {
			return;
		}
		if (null != filterFields) {
			return;
		}
		// One slot per incoming field, where 0 stands for a field this class does not have.
		filterFields = new int[filterTypeInfo.getFieldTypeInfos().size()];
		for (int i = 0; i < filterFields.length; i++) {
			filterFields[i] = 0;
		}
		Iterator<FieldTypeInfo> typeIter = filterTypeInfo.getFieldTypeInfos().iterator();
		// For each incoming field, scans recTypeInfo and records the position of the first
		// FieldTypeInfo equal to it, so the name and the type must both match. Example: an
		// incoming layout of (orderId long, extra int, adSystemId int) gives the table {2, 0, 1}.
		for (int i = 0; typeIter.hasNext(); i++) {
			FieldTypeInfo ti = typeIter.next();
			Iterator<FieldTypeInfo> typeIter1 = recTypeInfo.getFieldTypeInfos().iterator();
			// Counting starts at 1 so that 0 stays free to mean no match.
			for (int j = 1; typeIter1.hasNext(); j++) {
				FieldTypeInfo ti1 = typeIter1.next();
				if (ti1.equals(ti)) {
					filterFields[i] = j;
					break;
				}
			}
		}
	}

	/**
	 * @return the adSystemId
	 */
	public int getAdSystemId() {
		return this.adSystemId;
	}

	/**
	 * @param adSystemId
	 *            the adSystemId to set
	 */
	public void setAdSystemId(final int adSystemId) {
		this.adSystemId = adSystemId;
	}

	/**
	 * @return the orderId
	 */
	public long getOrderId() {
		return this.orderId;
	}

	/**
	 * @param orderId
	 *            the orderId to set
	 */
	public void setOrderId(final long orderId) {
		this.orderId = orderId;
	}

	/**
	 * @return the lineId
	 */
	public long getLineId() {
		return this.lineId;
	}

	/**
	 * @param lineId
	 *            the lineId to set
	 */
	public void setLineId(final long lineId) {
		this.lineId = lineId;
	}

	/**
	 * @return the adId
	 */
	public long getAdId() {
		return this.adId;
	}

	/**
	 * @param adId
	 *            the adId to set
	 */
	public void setAdId(final long adId) {
		this.adId = adId;
	}

	/**
	 * @return the exchangeId
	 */
	public long getExchangeId() {
		return this.exchangeId;
	}

	/**
	 * @param exchangeId
	 *            the exchangeId to set
	 */
	public void setExchangeId(final long exchangeId) {
		this.exchangeId = exchangeId;
	}

	/**
	 * @return the ageGroupId
	 */
	public int getAgeGroupId() {
		return this.ageGroupId;
	}

	/**
	 * @param ageGroupId
	 *            the ageGroupId to set
	 */
	public void setAgeGroupId(final int ageGroupId) {
		this.ageGroupId = ageGroupId;
	}

	/**
	 * @return the genderId
	 */
	public int getGenderId() {
		return this.genderId;
	}

	/**
	 * @param genderId
	 *            the genderId to set
	 */
	public void setGenderId(final int genderId) {
		this.genderId = genderId;
	}

	/**
	 * @return the frequency
	 */
	public int getFrequency() {
		return this.frequency;
	}

	/**
	 * @param frequency
	 *            the frequency to set
	 */
	public void setFrequency(final int frequency) {
		this.frequency = frequency;
	}

	/**
	 * @return the deviceTypeId
	 */
	public int getDeviceTypeId() {
		return this.deviceTypeId;
	}

	/**
	 * @param deviceTypeId
	 *            the deviceTypeId to set
	 */
	public void setDeviceTypeId(final int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	/**
	 * @return the segmentId
	 */
	public long getSegmentId() {
		return this.segmentId;
	}

	/**
	 * @param segmentId
	 *            the segmentId to set
	 */
	public void setSegmentId(final long segmentId) {
		this.segmentId = segmentId;
	}

	/**
	 * Writes the fields in recTypeInfo order, each tagged with its field name.
	 * deserializeWithoutFilter and the raw Comparator read in this same order, so reordering the
	 * fields here means changing them too.
	 */
	@Override
	public void serialize(final RecordOutput recordOutput, final String tag)
			throws java.io.IOException {
		recordOutput.startRecord(this, tag);
		recordOutput.writeInt(this.adSystemId, "adSystemId");
		recordOutput.writeLong(this.orderId, "orderId");
		recordOutput.writeLong(this.lineId, "lineId");
		recordOutput.writeLong(this.adId, "adId");
		recordOutput.writeLong(this.exchangeId, "exchangeId");
		recordOutput.writeInt(this.ageGroupId, "ageGroupId");
		recordOutput.writeInt(this.genderId, "genderId");
		recordOutput.writeInt(this.frequency, "frequency");
		recordOutput.writeInt(this.deviceTypeId, "deviceTypeId");
		recordOutput.writeLong(this.segmentId, "segmentId");
		recordOutput.endRecord(this, tag);
	}

	/**
	 * Reads the ten fields in the exact order serialize writes them. This path is used only while
	 * no filter is set.
	 */
	private void deserializeWithoutFilter(final RecordInput recordInput, final String tag)
			throws java.io.IOException {
		recordInput.startRecord(tag);
		this.adSystemId = recordInput.readInt("adSystemId");
		this.orderId = recordInput.readLong("orderId");
		this.lineId = recordInput.readLong("lineId");
		this.adId = recordInput.readLong("adId");
		this.exchangeId = recordInput.readLong("exchangeId");
		this.ageGroupId = recordInput.readInt("ageGroupId");
		this.genderId = recordInput.readInt("genderId");
		this.frequency = recordInput.readInt("frequency");
		this.deviceTypeId = recordInput.readInt("deviceTypeId");
		this.segmentId = recordInput.readLong("segmentId");
		recordInput.endRecord(tag);
	}

	/**
	 * With a filter set, walks the incoming layout one position at a time. Fields that the layout
	 * omits keep whatever values this instance already held.
	 */
	@Override
	public void deserialize(final RecordInput recordInput, final String tag)
			throws java.io.IOException {
		if (null == filterTypeInfo) {
			deserializeWithoutFilter(recordInput, tag);
			return;
		}
		recordInput.startRecord(tag);
		// Must run after startRecord and before the loop, because the loop indexes filterFields.
		setupRtiFields();
		for (int i = 0; i < filterTypeInfo.getFieldTypeInfos().size(); i++) {
			// Dispatches on the recorded index. With the table {2, 0, 1}, the loop reads orderId
			// as a long, skips the int, then reads adSystemId.
			if (1 == filterFields[i]) {
				this.adSystemId = recordInput.readInt("adSystemId");
			} else if (2 == filterFields[i]) {
				this.orderId = recordInput.readLong("orderId");
			} else if (3 == filterFields[i]) {
				this.lineId = recordInput.readLong("lineId");
			} else if (4 == filterFields[i]) {
				this.adId = recordInput.readLong("adId");
			} else if (5 == filterFields[i]) {
				this.exchangeId = recordInput.readLong("exchangeId");
			} else if (6 == filterFields[i]) {
				this.ageGroupId = recordInput.readInt("ageGroupId");
			} else if (7 == filterFields[i]) {
				this.genderId = recordInput.readInt("genderId");
			} else if (8 == filterFields[i]) {
				this.frequency = recordInput.readInt("frequency");
			} else if (9 == filterFields[i]) {
				this.deviceTypeId = recordInput.readInt("deviceTypeId");
			} else if (10 == filterFields[i]) {
				this.segmentId = recordInput.readLong("segmentId");
			} else {
				// A field with no match is consumed with Utils.skip, using the incoming field's
				// own name and type, so the fields after it stay aligned in the stream.
				java.util.ArrayList<FieldTypeInfo> typeInfos = (java.util.ArrayList<FieldTypeInfo>) (filterTypeInfo.getFieldTypeInfos());
				org.apache.hadoop.record.meta.Utils.skip(recordInput, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
			}
		}
		recordInput.endRecord(tag);
	}

	/**
	 * Orders records field by field in serialized order: adSystemId first, then orderId, and on
	 * down to segmentId. Each pair is compared as signed values to give -1, 0 or 1, and the first
	 * nonzero result is returned. A null or non-ClpReportV1Dimension peer throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(final Object peer_) throws ClassCastException {
		if (!(peer_ instanceof ClpReportV1Dimension)) {
			throw new ClassCastException("Comparing different types of records.");
		}
		final ClpReportV1Dimension peer = (ClpReportV1Dimension) peer_;
		int ret = 0;
		ret = this.adSystemId == peer.adSystemId ? 0 : (this.adSystemId < peer.adSystemId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.orderId == peer.orderId ? 0 : (this.orderId < peer.orderId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.lineId == peer.lineId ? 0 : (this.lineId < peer.lineId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.adId == peer.adId ? 0 : (this.adId < peer.adId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.exchangeId == peer.exchangeId ? 0 : (this.exchangeId < peer.exchangeId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.ageGroupId == peer.ageGroupId ? 0 : (this.ageGroupId < peer.ageGroupId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.genderId == peer.genderId ? 0 : (this.genderId < peer.genderId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.frequency == peer.frequency ? 0 : (this.frequency < peer.frequency ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.deviceTypeId == peer.deviceTypeId ? 0 : (this.deviceTypeId < peer.deviceTypeId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		ret = this.segmentId == peer.segmentId ? 0 : (this.segmentId < peer.segmentId ? -1 : 1);
		if (ret != 0) {
			return ret;
		}
		return ret;
	}

	/**
	 * Returns true only when all ten fields match, which agrees with compareTo returning 0. A null
	 * peer or a peer of another type gives false.
	 */
	@Override
	public boolean equals(final Object peer_) {
		if (!(peer_ instanceof ClpReportV1Dimension)) {
			return false;
		}
		if (peer_ == this) {
			return true;
		}
		final ClpReportV1Dimension peer = (ClpReportV1Dimension) peer_;
		boolean ret = false;
		ret = this.adSystemId == peer.adSystemId;
		if (!ret) {
			return ret;
		}
		ret = this.orderId == peer.orderId;
		if (!ret) {
			return ret;
		}
		ret = this.lineId == peer.lineId;
		if (!ret) {
			return ret;
		}
		ret = this.adId == peer.adId;
		if (!ret) {
			return ret;
		}
		ret = this.exchangeId == peer.exchangeId;
		if (!ret) {
			return ret;
		}
		ret = this.ageGroupId == peer.ageGroupId;
		if (!ret) {
			return ret;
		}
		ret = this.genderId == peer.genderId;
		if (!ret) {
			return ret;
		}
		ret = this.frequency == peer.frequency;
		if (!ret) {
			return ret;
		}
		ret = this.deviceTypeId == peer.deviceTypeId;
		if (!ret) {
			return ret;
		}
		ret = this.segmentId == peer.segmentId;
		if (!ret) {
			return ret;
		}
		return ret;
	}

	/**
	 * Creates a fresh instance and copies all ten primitive fields, so the copy shares no state
	 * with the original. The body shown throws nothing.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		final ClpReportV1Dimension other = new ClpReportV1Dimension();
		other.adSystemId = this.adSystemId;
		other.orderId = this.orderId;
		other.lineId = this.lineId;
		other.adId = this.adId;
		other.exchangeId = this.exchangeId;
		other.ageGroupId = this.ageGroupId;
		other.genderId = this.genderId;
		other.frequency = this.frequency;
		other.deviceTypeId = this.deviceTypeId;
		other.segmentId = this.segmentId;
		return other;
	}

	/**
	 * Starts at 17 and, for each field in serialized order, multiplies by 37 and adds the field's
	 * int value, letting int overflow wrap. Long fields are folded by XOR-ing their high and low
	 * 32 bits. The hash covers every field that equals compares, so equal records hash equal.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		int ret;
		ret = this.adSystemId;
		result = 37 * result + ret;
		ret = (int) (this.orderId ^ (this.orderId >>> 32));
		result = 37 * result + ret;
		ret = (int) (this.lineId ^ (this.lineId >>> 32));
		result = 37 * result + ret;
		ret = (int) (this.adId ^ (this.adId >>> 32));
		result = 37 * result + ret;
		ret = (int) (this.exchangeId ^ (this.exchangeId >>> 32));
		result = 37 * result + ret;
		ret = this.ageGroupId;
		result = 37 * result + ret;
		ret = this.genderId;
		result = 37 * result + ret;
		ret = this.frequency;
		result = 37 * result + ret;
		ret = this.deviceTypeId;
		result = 37 * result + ret;
		ret = (int) (this.segmentId ^ (this.segmentId >>> 32));
		result = 37 * result + ret;
		return result;
	}

	/**
	 * Uses i for int and l for long, in the same field order as recTypeInfo.
	 */
	public static String signature() {
		return "LClpReportV1Dimension(illlliiiil)";
	}

	/**
	 * Compares two records directly in their serialized byte form, without building objects.
	 */
	public static class Comparator extends org.apache.hadoop.record.RecordComparator {
		public Comparator() {
			super(ClpReportV1Dimension.class);
		}

		/**
		 * Advances s past each of the ten variable-length numbers in serialized order, and lowers
		 * l by the same amounts. Each field's byte count comes from getVIntSize of its decoded
		 * value.
		 */
		static public int slurpRaw(final byte[] b, int s, int l) {
			try {
				final int os = s;
				{
					// Int fields are decoded with readVInt and long fields with readVLong, but
					// both sizes come from getVIntSize.
					final int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				{
					final long i = org.apache.hadoop.record.Utils.readVLong(b, s);
					final int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
				}
				return os - s;
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Decodes the fields from both buffers in step, in serialized order, and stops at the
		 * first pair that differs. It returns -1 when the b1 value is smaller and 0 when it is
		 * larger. When every field matches, it returns the negative of the bytes consumed.
		 */
		static public int compareRaw(final byte[] b1, int s1, final int l1, final byte[] b2, int s2, final int l2) {
			try {
				final int os1 = s1;
				{
					final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1 - i2) < 0) ? -1 : 0;
					}
					// Each offset moves forward by the encoded size of its own decoded value, so
					// the next read starts at the next field.
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
				}
				{
					final long lf1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					final long lf2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (lf1 != lf2) {
						return ((lf1 - lf2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(lf1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(lf2);
					s1 += z1;
					s2 += z2;
				}
				{
					final long lf1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					final long lf2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (lf1 != lf2) {
						return ((lf1 - lf2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(lf1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(lf2);
					s1 += z1;
					s2 += z2;
				}
				{
					final long lf1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					final long lf2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (lf1 != lf2) {
						return ((lf1 - lf2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(lf1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(lf2);
					s1 += z1;
					s2 += z2;
				}
				{
					final long lf1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					final long lf2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (lf1 != lf2) {
						return ((lf1 - lf2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(lf1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(lf2);
					s1 += z1;
					s2 += z2;
				}
				{
					final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1 - i2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
				}
				{
					final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1 - i2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
				}
				{
					final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1 - i2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
				}
				{
					final int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					final int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						return ((i1 - i2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
				}
				{
					final long lf1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					final long lf2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (lf1 != lf2) {
						return ((lf1 - lf2) < 0) ? -1 : 0;
					}
					final int z1 = org.apache.hadoop.record.Utils.getVIntSize(lf1);
					final int z2 = org.apache.hadoop.record.Utils.getVIntSize(lf2);
					s1 += z1;
					s2 += z2;
				}
				// When all fields are equal, this is minus the bytes read from b1. Each of the ten
				// fields takes at least one byte, so the value is at most -10, and compare can
				// tell it apart from -1 and 0.
				return os1 - s1;
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * compareRaw returns -1 when b1 sorts first and 0 when b1 sorts later. compare turns these
		 * into -1 and 1, and maps any other result, the all-equal case, to 0.
		 */
		public int compare(final byte[] b1, final int s1, final int l1, final byte[] b2, final int s2, final int l2) {
			final int ret = compareRaw(b1, s1, l1, b2, s2, l2);
			return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
		}
	}

}
