/*
 * Defines a Hadoop record that holds one set of campaign counters: an event type, a source,
 * impression, click and conversion counts, a media cost, two byte buffers, and first and last
 * impression times. It also defines how that record is written to and read from a record stream.
 * Serialization writes the ten fields in a fixed order. Deserialization reads that same order
 * unless a type filter has been installed; in that case it maps each filter field to a local field
 * position and skips the fields it cannot match. A nested comparator walks the serialized bytes in
 * the same field order, and the static initializer registers it with RecordComparator. The filter
 * and its computed field map are static, so every instance shares them.
 */
package com.yahoo.adw.exposure_report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.TypeID;
import org.apache.hadoop.record.meta.Utils;

public class CampaignPayload extends Record {
	/**
	 * Field order here must match serialize, deserializeWithoutFilter and the 1-based positions
	 * tested in deserialize. The j-th field added gets position j, so eventType is 1 and
	 * lastImpressionTime is 10.
	 */
	private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("CampaignPayload");
	/**
	 * The layout of incoming data, set through setTypeFilter. While it is null, deserialize reads
	 * the fixed layout.
	 */
	private static RecordTypeInfo rtiFilter;
	/**
	 * For each field of rtiFilter, this holds the 1-based position of the matching field in
	 * recTypeInfo, or 0 when no field matches. It stays null until setupRtiFields builds it for
	 * the current filter.
	 */
	private static int[] rtiFilterFields;
	
	static {
		recTypeInfo.addField("eventType", TypeID.IntTypeID);
		recTypeInfo.addField("source", TypeID.IntTypeID);
		recTypeInfo.addField("impressions", TypeID.LongTypeID);
		recTypeInfo.addField("clicks", TypeID.LongTypeID);
		recTypeInfo.addField("conversions", TypeID.LongTypeID);
		recTypeInfo.addField("mediaCost", TypeID.DoubleTypeID);
		recTypeInfo.addField("viewers", TypeID.BufferTypeID);
		recTypeInfo.addField("clickers", TypeID.BufferTypeID);
		recTypeInfo.addField("firstImpressionTime", TypeID.LongTypeID);
		recTypeInfo.addField("lastImpressionTime", TypeID.LongTypeID);
		// Registering the comparator lets the record framework compare serialized CampaignPayload
		// bytes without building objects.
		RecordComparator.define(CampaignPayload.class, new Comparator());
	}

	private int eventType;
	private int source;
	private long impressions;
	private long clicks;
	private long conversions;
	private double mediaCost;
	private Buffer viewers;
	private Buffer clickers;
	private long firstImpressionTime;
	private long lastImpressionTime;
	/**
	 * Leaves viewers and clickers null. compareTo, equals, clone and hashCode call methods on both
	 * buffers, so set them before using those methods.
	 */
	public CampaignPayload() { }
	/**
	 * Stores the two buffers by reference, in the same order as recTypeInfo.
	 */
	public CampaignPayload(
			final int eventType,
			final int source,
			final long impressions,
			final long clicks,
			final long conversions,
			final double mediaCost,
			final Buffer viewers,
			final Buffer clickers,
			final long firstImpressionTime,
			final long lastImpressionTime) {
		this.eventType = eventType;
		this.source = source;
		this.impressions = impressions;
		this.clicks = clicks;
		this.conversions = conversions;
		this.mediaCost = mediaCost;
		this.viewers = viewers;
		this.clickers = clickers;
		this.firstImpressionTime = firstImpressionTime;
		this.lastImpressionTime = lastImpressionTime;
	}
	public static RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}

  /**
   * A null argument is ignored, so any earlier filter stays in place. Setting rtiFilterFields to
   * null makes setupRtiFields rebuild the map for the new filter on the next deserialize.
   */
  public static void setTypeFilter(RecordTypeInfo rti) {
    if (null == rti) return;
    rtiFilter = rti;
    rtiFilterFields = null;
  }

  /**
   * Builds the field map only when a filter exists and the map is missing, so the nested search
   * runs once per filter. For example, if the filter lists an entry equal to the local source
   * field, then one with no local match, then one equal to viewers, the map is [2, 0, 7].
   */
  private static void setupRtiFields()
  {
    if (null == rtiFilter) return;
    if (null != rtiFilterFields) return;
    rtiFilterFields = new int[rtiFilter.getFieldTypeInfos().size()];
    // Zero marks a filter field with no local counterpart, and deserialize skips such fields.
    for (int i=0; i<rtiFilterFields.length; i++) {
      rtiFilterFields[i] = 0;
    }
    Iterator<FieldTypeInfo> typeItr = rtiFilter.getFieldTypeInfos().iterator();
    int i=0;
    while (typeItr.hasNext()) {
      FieldTypeInfo ti = typeItr.next();
      // Positions start at 1 so that 0 stays free to mean "not found".
      int j=1;
      Iterator<FieldTypeInfo> typeItrInner = recTypeInfo.getFieldTypeInfos().iterator();
      while (typeItrInner.hasNext()) {
        FieldTypeInfo tiInner = typeItrInner.next();
        // A filter field matches a local field when FieldTypeInfo.equals holds. The break keeps
        // the first match.
        if (tiInner.equals(ti)) {
          rtiFilterFields[i] = j;
          break;
        }
        j++;
      }
      i++;
    }
  }

	public int getEventType() {
		return eventType;
	}
	public void setEventType(final int eventType) {
		this.eventType = eventType;
	}
	public int getSource() {
		return source;
	}
	public void setSource(final int source) {
		this.source = source;
	}
	public long getImpressions() {
		return impressions;
	}
	public void setImpressions(final long impressions) {
		this.impressions = impressions;
	}
	public long getClicks() {
		return clicks;
	}
	public void setClicks(final long clicks) {
		this.clicks = clicks;
	}
	public long getConversions() {
		return conversions;
	}
	public void setConversions(final long conversions) {
		this.conversions = conversions;
	}
	public double getMediaCost() {
		return mediaCost;
	}
	public void setMediaCost(final double mediaCost) {
		this.mediaCost = mediaCost;
	}
	public Buffer getViewers() {
		return viewers;
	}
	public void setViewers(final Buffer viewers) {
		this.viewers = viewers;
	}
	public Buffer getClickers() {
		return clickers;
	}
	public void setClickers(final Buffer clickers) {
		this.clickers = clickers;
	}
	public long getFirstImpressionTime() {
		return firstImpressionTime;
	}
	public void setFirstImpressionTime(final long firstImpressionTime) {
		this.firstImpressionTime = firstImpressionTime;
	}
	public long getLastImpressionTime() {
		return lastImpressionTime;
	}
	public void setLastImpressionTime(final long lastImpressionTime) {
		this.lastImpressionTime = lastImpressionTime;
	}
	/**
	 * Writes the fields in recTypeInfo order, labelling each with its field name. startRecord and
	 * endRecord bracket the fields under the caller's tag.
	 */
	@Override
	public void serialize(final RecordOutput recordOutput, final String tag)
	throws IOException {
		recordOutput.startRecord(this,tag);
		recordOutput.writeInt(eventType,"eventType");
		recordOutput.writeInt(source,"source");
		recordOutput.writeLong(impressions,"impressions");
		recordOutput.writeLong(clicks,"clicks");
		recordOutput.writeLong(conversions,"conversions");
		recordOutput.writeDouble(mediaCost,"mediaCost");
		recordOutput.writeBuffer(viewers,"viewers");
		recordOutput.writeBuffer(clickers,"clickers");
		recordOutput.writeLong(firstImpressionTime,"firstImpressionTime");
		recordOutput.writeLong(lastImpressionTime,"lastImpressionTime");
		recordOutput.endRecord(this,tag);
	}

	/**
	 * Reads the fields in the exact order serialize writes them. This path is used whenever no
	 * filter is set.
	 */
	private void deserializeWithoutFilter(final RecordInput recordInput, final String tag)
	throws IOException {
		recordInput.startRecord(tag);
		eventType=recordInput.readInt("eventType");
		source=recordInput.readInt("source");
		impressions=recordInput.readLong("impressions");
		clicks=recordInput.readLong("clicks");
		conversions=recordInput.readLong("conversions");
		mediaCost=recordInput.readDouble("mediaCost");
		viewers=recordInput.readBuffer("viewers");
		clickers=recordInput.readBuffer("clickers");
		firstImpressionTime=recordInput.readLong("firstImpressionTime");
		lastImpressionTime=recordInput.readLong("lastImpressionTime");
		recordInput.endRecord(tag);
	}

	@Override
	public void deserialize(final RecordInput recordInput, final String tag) throws IOException { 
	    if (null == rtiFilter) {
	      deserializeWithoutFilter(recordInput, tag);
	      return;
	    }
	    // if we're here, we need to read based on version info
	    recordInput.startRecord(tag);
	    // The map is built lazily here, on the first filtered read after setTypeFilter.
	    setupRtiFields();
	    // The loop follows the filter's field order, which is the order of the incoming data. Each
	    // matched field is read into its local slot. Local fields that do not appear in the filter
	    // keep whatever value they held before the call.
	    for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
		      if (1 == rtiFilterFields[i]) {
	    	  eventType=recordInput.readInt("eventType");
		      }
		      else if (2 == rtiFilterFields[i]) {
	    	  source=recordInput.readInt("source");
		      }
		      else if (3 == rtiFilterFields[i]) {
	    	  impressions=recordInput.readLong("impressions");
		      }
		      else if (4 == rtiFilterFields[i]) {
	    	  clicks=recordInput.readLong("clicks");
		      }
		      else if (5 == rtiFilterFields[i]) {
	    	  conversions=recordInput.readLong("conversions");
		      }
		      else if (6 == rtiFilterFields[i]) {
	    	  mediaCost=recordInput.readDouble("mediaCost");
		      }
		      else if (7 == rtiFilterFields[i]) {
	    	  viewers=recordInput.readBuffer("viewers");
		      }
		      else if (8 == rtiFilterFields[i]) {
	    	  clickers=recordInput.readBuffer("clickers");
		      }
		      else if (9 == rtiFilterFields[i]) {
	    	  firstImpressionTime=recordInput.readLong("firstImpressionTime");
		      }
		      else if (10 == rtiFilterFields[i]) {
	    	  lastImpressionTime=recordInput.readLong("lastImpressionTime");
		      }
	      else {
	        // The cast allows indexed lookup of the i-th filter field. Utils.skip consumes an
	        // unmatched field by its type, so the fields after it stay aligned.
	        ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
	        Utils.skip(recordInput, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
	      }
	    }
	    recordInput.endRecord(tag);
}
	/**
	 * Compares field by field in declaration order, and the first difference decides the result.
	 * Each numeric comparison is reduced to -1, 0 or 1. For example, with equal eventType and
	 * source values of 3 and 5, the result is -1. Buffers are compared with Buffer.compareTo.
	 */
	public int compareTo (final Object peerObject) throws ClassCastException {
		if (!(peerObject instanceof CampaignPayload)) {
			throw new ClassCastException("Comparing different types of records.");
		}
		CampaignPayload peer = (CampaignPayload) peerObject;
		int ret = 0;
		ret = (eventType == peer.eventType)? 0 :((eventType<peer.eventType)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (source == peer.source)? 0 :((source<peer.source)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (impressions == peer.impressions)? 0 :((impressions<peer.impressions)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (clicks == peer.clicks)? 0 :((clicks<peer.clicks)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (conversions == peer.conversions)? 0 :((conversions<peer.conversions)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (mediaCost == peer.mediaCost)? 0 :((mediaCost<peer.mediaCost)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = viewers.compareTo(peer.viewers);
		if (ret != 0) {
			return ret;
		}
		ret = clickers.compareTo(peer.clickers);
		if (ret != 0) {
			return ret;
		}
		ret = (firstImpressionTime == peer.firstImpressionTime)? 0 :((firstImpressionTime<peer.firstImpressionTime)?-1:1);
		if (ret != 0) {
			return ret;
		}
		ret = (lastImpressionTime == peer.lastImpressionTime)? 0 :((lastImpressionTime<peer.lastImpressionTime)?-1:1);
		if (ret != 0) {
			return ret;
		}
		return ret;
	}
	/**
	 * A null argument fails the instanceof test and returns false. Otherwise every field must be
	 * equal, with buffers checked through Buffer.equals.
	 */
	@Override
	public boolean equals(final Object peerObject) {
		if (!(peerObject instanceof CampaignPayload)) {
			return false;
		}
		if (peerObject == this) {
			return true;
		}
		CampaignPayload peer = (CampaignPayload) peerObject;
		boolean ret = false;
		ret = (eventType==peer.eventType);
		if (!ret) {
			return ret;
		}
		ret = (source==peer.source);
		if (!ret) {
			return ret;
		}
		ret = (impressions==peer.impressions);
		if (!ret) {
			return ret;
		}
		ret = (clicks==peer.clicks);
		if (!ret) {
			return ret;
		}
		ret = (conversions==peer.conversions);
		if (!ret) {
			return ret;
		}
		ret = (mediaCost==peer.mediaCost);
		if (!ret) {
			return ret;
		}
		ret = viewers.equals(peer.viewers);
		if (!ret) {
			return ret;
		}
		ret = clickers.equals(peer.clickers);
		if (!ret) {
			return ret;
		}
		ret = (firstImpressionTime==peer.firstImpressionTime);
		if (!ret) {
			return ret;
		}
		ret = (lastImpressionTime==peer.lastImpressionTime);
		if (!ret) {
			return ret;
		}
		return ret;
	}
	/**
	 * The copy receives buffers produced by Buffer.clone rather than the same references. All
	 * primitive fields are assigned directly.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		CampaignPayload other = new CampaignPayload();
		other.eventType = this.eventType;
		other.source = this.source;
		other.impressions = this.impressions;
		other.clicks = this.clicks;
		other.conversions = this.conversions;
		other.mediaCost = this.mediaCost;
		other.viewers = (Buffer) this.viewers.clone();
		other.clickers = (Buffer) this.clickers.clone();
		other.firstImpressionTime = this.firstImpressionTime;
		other.lastImpressionTime = this.lastImpressionTime;
		return other;
	}
	/**
	 * Uses the 17/37 combining scheme over the same fields that equals checks. Each long is folded
	 * by XOR-ing its high and low 32 bits, for example impressions of 1L<<32 folds to 1. The
	 * double is folded through its bit pattern, so equal fields always give equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		int ret;
		ret = (int)eventType;
		result = 37*result + ret;
		ret = (int)source;
		result = 37*result + ret;
		ret = (int) (impressions^(impressions>>>32));
		result = 37*result + ret;
		ret = (int) (clicks^(clicks>>>32));
		result = 37*result + ret;
		ret = (int) (conversions^(conversions>>>32));
		result = 37*result + ret;
		ret = (int) (Double.doubleToLongBits(mediaCost)^(Double.doubleToLongBits(mediaCost)>>>32));
		result = 37*result + ret;
		ret = viewers.hashCode();
		result = 37*result + ret;
		ret = clickers.hashCode();
		result = 37*result + ret;
		ret = (int) (firstImpressionTime^(firstImpressionTime>>>32));
		result = 37*result + ret;
		ret = (int) (lastImpressionTime^(lastImpressionTime>>>32));
		result = 37*result + ret;
		return result;
	}
	/**
	 * One letter per field, in declaration order, inside the record name.
	 */
	public static String signature() {
		return "LCampaignPayload(iillldBBll)";
	}
	public static class Comparator extends RecordComparator {
		public Comparator() {
			super(CampaignPayload.class);
		}
		/**
		 * Walks past one serialized record that starts at s. Each int or long field is a
		 * variable-length value whose width getVIntSize recomputes from the decoded value. The
		 * double takes a fixed 8 bytes. Each buffer is a length prefix followed by that many
		 * bytes. The result is os - s, the negative of the bytes consumed, so a 30-byte record
		 * returns -30.
		 */
		static public int slurpRaw(byte[] b, int s, int l) {
			try {
				int os = s;
				int i;
				{
					i = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					i = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s+=z; l-=z;
				}
				{
					// getVIntSize accepts a long, so the same call sizes both the int and the long
					// encodings.
					long i1 = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=z1; l-=z1;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=z1; l-=z1;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=z1; l-=z1;
				}
				{
					// l counts the bytes left in the range. The double is the only field checked
					// against it before the cursor moves.
					if (l<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					s+=8;
					l-=8;
				}
				{
					int i1 = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					// Skips both the prefix and the payload. For example, a 5-byte buffer with a
					// 1-byte prefix advances s by 6.
					s+=(z1+i1); l-=(z1+i1);
				}
				{
					int i1 = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=(z1+i1); l-=(z1+i1);
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=z1; l-=z1;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b, s);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					s+=z1; l-=z1;
				}
				return (os - s);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Decodes both records in parallel, in the same field order as slurpRaw. It returns as
		 * soon as one field differs, so later fields are not decoded. For example, eventType
		 * values of 3 and 5 stop the walk at the first field.
		 */
		static public int compareRaw(byte[] b1, int s1, int l1,
				byte[] b2, int s2, int l2) {
			try {
				int os1 = s1;
				{
					int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					if (i1 != i2) {
						// When the values differ, the sign of their difference chooses the result.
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
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0L) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0L) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0L) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					// Both ranges must still hold 8 bytes before each double is read with
					// readDouble.
					if (l1<8 || l2<8) {
						throw new IOException("Double is exactly 8 bytes. Provided buffer is smaller.");
					}
					double d1 = org.apache.hadoop.record.Utils.readDouble(b1, s1);
					double d2 = org.apache.hadoop.record.Utils.readDouble(b2, s2);
					if (d1 != d2) {
						return ((d1-d2) < 0.0) ? -1 : 0;
					}
					s1+=8; s2+=8; l1-=8; l2-=8;
				}
				{
					// Each buffer's length prefix is decoded and skipped first. compareBytes then
					// compares the payloads, using each side's own length.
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
				{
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
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0L) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				{
					long i1 = org.apache.hadoop.record.Utils.readVLong(b1, s1);
					long i2 = org.apache.hadoop.record.Utils.readVLong(b2, s2);
					if (i1 != i2) {
						return ((i1-i2) < 0L) ? -1 : 0;
					}
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				}
				// Reached only when every field matched. The result is the negative of the first
				// record's length, for example -30 for a 30-byte record.
				return (os1 - s1);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		// compareRaw gives -1 when the first record sorts lower, 0 when it sorts higher
		// and the negated consumed length when both are equal
		public int compare(byte[] b1, int s1, int l1,
				byte[] b2, int s2, int l2) {
			// Maps -1 to -1 and 0 to 1; any other value is the negated length from the all-equal
			// path and becomes 0. For example, equal 30-byte records give -30, and compare returns
			// 0.
			int ret = compareRaw(b1,s1,l1,b2,s2,l2);
			return (ret == -1)? -1 : ((ret==0)? 1 : 0);
		}
	}
}
