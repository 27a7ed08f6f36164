/*
 * Defines a Hadoop record with an int source, a nested PanelValue, a nested Event and a list of
 * Alias records, and it can serialize, deserialize, compare and hash that record. It registers a
 * raw-byte comparator so serialized records can be ordered without being deserialized. When a type
 * filter is set, deserialize reads fields in the order that filter lists them and skips fields it
 * does not know. The static filter state is shared by every instance. It is only rebuilt after
 * setTypeFilter changes it.
 */
package com.yahoo.adw.exposure_report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.record.Index;
import org.apache.hadoop.record.Record;
import org.apache.hadoop.record.RecordComparator;
import org.apache.hadoop.record.RecordInput;
import org.apache.hadoop.record.RecordOutput;
import org.apache.hadoop.record.meta.FieldTypeInfo;
import org.apache.hadoop.record.meta.RecordTypeInfo;
import org.apache.hadoop.record.meta.StructTypeID;
import org.apache.hadoop.record.meta.TypeID;
import org.apache.hadoop.record.meta.VectorTypeID;

public class EventPanelPayload extends Record 
{
	/**
	 * Holds the field names and types in the order the fields are written. setupRtiFields numbers
	 * the fields from 1 in this order: source, panelValue, event, aliases.
	 */
	private static final RecordTypeInfo recTypeInfo = new RecordTypeInfo("EventPanelPayload");
	static {
		recTypeInfo.addField("source", TypeID.IntTypeID);
		recTypeInfo.addField("panelValue", new StructTypeID(PanelValue.getTypeInfo()));
		recTypeInfo.addField("event", new StructTypeID(Event.getTypeInfo()));
		recTypeInfo.addField("aliases", new VectorTypeID(new StructTypeID(Alias.getTypeInfo())));
		// Registers the raw Comparator for this class so byte-level sorting can find it by record
		// class.
		RecordComparator.define(EventPanelPayload.class, new Comparator());
	}
	/**
	 * Holds the type layout given to setTypeFilter. While it is null, deserialize takes the plain
	 * path.
	 */
	private static RecordTypeInfo rtiFilter;
	/**
	 * Filled lazily by setupRtiFields. Entry i holds the 1-based local field index matched by
	 * filter field i, or 0 when no local field matches.
	 */
	private static int[] rtiFilterFields;
	private int source;
	private PanelValue panelValue;
	private Event event;
	private ArrayList<Alias> aliases;
	
	public EventPanelPayload() { }
	
	public EventPanelPayload(
				final int source, 
				final PanelValue panelValue, 
				final Event event, 
				final ArrayList<Alias> aliases) 
	{
		this.source = source;
		this.panelValue = panelValue;
		this.event = event;
		this.aliases = aliases;
	}
	
	public static RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}
	
	
	/**
	 * A null argument leaves the current filter in place. Clearing the cached index array forces
	 * setupRtiFields to rebuild it on the next filtered read. The nested types get their own
	 * filters from the structs of the same names.
	 */
	public static void setTypeFilter(RecordTypeInfo rti) {
		if (null == rti) return;
		rtiFilter = rti;
		rtiFilterFields = null;
		PanelValue.setTypeFilter(rti.getNestedStructTypeInfo("PanelValue"));
		Event.setTypeFilter(rti.getNestedStructTypeInfo("Event"));
		Alias.setTypeFilter(rti.getNestedStructTypeInfo("Alias"));
		
	}
	
	/**
	 * Does nothing when no filter is set or when the cache is already built. It runs once per
	 * filter.
	 */
	private static void setupRtiFields()
	{
		if (null == rtiFilter) return;
		if (null != rtiFilterFields) return;
		
		rtiFilterFields = new int [rtiFilter.getFieldTypeInfos().size()];
		for (int i=0; i<rtiFilterFields.length; i++) {
			rtiFilterFields[i] = 0;
		}
		Iterator<FieldTypeInfo> typeIter = rtiFilter.getFieldTypeInfos().iterator();
		// Matching uses FieldTypeInfo.equals against each local field in turn. For example, filter
		// fields (event, source, extra) give the array [3, 1, 0].
		for (int i=0; typeIter.hasNext(); i++) {
			FieldTypeInfo filterInfo = typeIter.next();
			int fieldCnt=1;
			Iterator<FieldTypeInfo> it = recTypeInfo.getFieldTypeInfos().iterator();
			while (it.hasNext()) {
				FieldTypeInfo tInfo = it.next();
				if (tInfo.equals(filterInfo)) {
					rtiFilterFields[i] = fieldCnt;
					break;
				}
				fieldCnt++;
			}
		}
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public PanelValue getPanelValue() {
		return panelValue;
	}

	public void setPanelValue(PanelValue panelValue) {
		this.panelValue = panelValue;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public ArrayList<Alias> getAliases() {
		return aliases;
	}

	public void setAliases(ArrayList<Alias> aliases) {
		this.aliases = aliases;
	}
	
	/**
	 * Writes the fields in the order recTypeInfo declares them. It needs panelValue, event and
	 * aliases to be non-null, because each is dereferenced here.
	 */
	public void serialize(final RecordOutput out, final String tag)
		throws IOException 
	{
		out.startRecord(this, tag);
		out.writeInt(source, "source");
		panelValue.serialize(out, "panelValue");
		event.serialize(out, "event");
		out.startVector(aliases, "aliases");
		int len = aliases.size();
		for (int vidx = 0; vidx<len; vidx++) {
			Alias rec = aliases.get(vidx);
			// Each element is written under the same tag that both deserialize paths read back.
			rec.serialize(out, "_rio_e1");
		}
		out.endVector(aliases, "aliases");
		out.endRecord(this, tag);
	}
	
	/**
	 * Reads fields in exactly the order serialize writes them. It replaces all four fields with
	 * fresh objects.
	 */
	private void deserializeWithoutFilter(final RecordInput in, final String tag)
		throws IOException 
	{
		in.startRecord(tag);
		source=in.readInt("source");
		panelValue=new PanelValue();
		panelValue.deserialize(in, "panelValue");
		event=new Event();
		event.deserialize(in, "event");
		{
			Index vidx = in.startVector("aliases");
			aliases=new ArrayList<Alias>();
			while (!vidx.done()) {
				Alias alias = new Alias();
				alias.deserialize(in, "_rio_e1");
				aliases.add(alias);
				vidx.incr();
			}
			in.endVector("aliases");
		}
		in.endRecord(tag);
		
	}

	/**
	 * On the filtered path, fields are read in the filter's order. A local field that the filter
	 * lacks keeps whatever value it held before.
	 */
	@Override
	public void deserialize(final RecordInput in, final String tag) 
		throws IOException 
	{
		if (null == rtiFilter) {
			deserializeWithoutFilter(in, tag);
			return;
		}
		// if we're here, we need to read based on version info
		in.startRecord(tag);
		setupRtiFields();
		for (int i=0; i<rtiFilter.getFieldTypeInfos().size(); i++) {
			if (1 == rtiFilterFields[i]) {
			source=in.readInt("source");
			}
			else if (2 == rtiFilterFields[i]) {
			panelValue=new PanelValue();
			panelValue.deserialize(in, "panelValue");
			}
			else if (3 == rtiFilterFields[i]) {
			event=new Event();
			event.deserialize(in, "event");
			}
			else if (4 == rtiFilterFields[i]) {
				{
					Index vidx = in.startVector("aliases");
					aliases=new ArrayList<Alias>();
					while (!vidx.done()) {
						Alias alias = new Alias();
						alias.deserialize(in, "_rio_e1");
						aliases.add(alias);
						vidx.incr();
					}
					in.endVector("aliases");
				}
			}
			else {
				// A filter field with index 0 has no local counterpart, so its bytes are consumed
				// by its declared type and discarded to keep the stream aligned.
				ArrayList<FieldTypeInfo> typeInfos = (ArrayList<FieldTypeInfo>)(rtiFilter.getFieldTypeInfos());
				org.apache.hadoop.record.meta.Utils.skip(in, typeInfos.get(i).getFieldID(), typeInfos.get(i).getTypeID());
			}
		}
		in.endRecord(tag);
	}

	/**
	 * Orders records by source first, then panelValue, then event, then the aliases one element at
	 * a time. When one alias list is a prefix of the other, the shorter list sorts first, because
	 * len1 - len2 is negative.
	 */
	@Override
	public int compareTo(final Object pPeerObj) 
		throws ClassCastException 
	{
		if (!(pPeerObj instanceof EventPanelPayload)) {
			throw new ClassCastException("Comparing different types of records.");
		}
		EventPanelPayload peer = (EventPanelPayload) pPeerObj;
		int ret = 0;
		ret = (source == peer.source) ? 0 :((source<peer.source)?-1:1);
		if (ret !=0) {
			return ret;
		}
		ret = panelValue.compareTo(peer.panelValue);
		if (ret != 0) return ret;
		ret = event.compareTo(peer.event);
		if (ret != 0) return ret;
		{
			int len1 = aliases.size();
			int len2 = peer.aliases.size();
			for (int vidx = 0; vidx<len1 && vidx<len2; vidx++) {
				Alias lhs = aliases.get(vidx);
				Alias rhs = peer.aliases.get(vidx);
				ret = lhs.compareTo(rhs);
				if (ret != 0) return ret;
			}
			ret = (len1 - len2);
		}
		if (ret != 0) {
			return ret;
		}
		
		return ret;
	}

	/**
	 * Uses the same field order as compareTo. The alias lists are compared with List.equals, which
	 * matches elements pairwise.
	 */
	@Override
	public boolean equals(final Object peerObj) {
		if (!(peerObj instanceof EventPanelPayload)) {
			return false;
		}
		if (peerObj == this) {
			return true;
		}
		EventPanelPayload peer = (EventPanelPayload) peerObj;
		boolean ret = false;
		ret = (source==peer.source);
		if (!ret) return ret;
		ret = panelValue.equals(peer.panelValue);
		if (!ret) return ret;
		ret = event.equals(peer.event);
		if (!ret) return ret;
		ret = aliases.equals(peer.aliases);
		if (!ret) return ret;
		
		return ret;
	}

	/**
	 * The nested records are cloned through their own clone methods. ArrayList.clone copies only
	 * the list, so the clone shares its Alias elements with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		EventPanelPayload clone = new EventPanelPayload();
		clone.source = source;
		clone.panelValue = (PanelValue) panelValue.clone();
		clone.event = (Event) event.clone();
		clone.aliases = (ArrayList) aliases.clone();
		return clone;
	}

	/**
	 * Folds each field's hash in with the multiplier 37, starting from 17, in the same order that
	 * equals checks the fields.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		int ret;
		ret = (int)source;
		result = 37*result + ret;
		ret = panelValue.hashCode();
		result = 37*result + ret;
		ret = event.hashCode();
		result = 37*result + ret;
		ret = aliases.hashCode();
		result = 37*result + ret;
		
		return result;
	}
	
	public static String signature()
	{
		return "LEventPanelPayload(iLPanelValue(ss)LEvent(illlllllliils[s]siiisillldll)[LAlias(si)])";
	}
	
	public static class Comparator extends RecordComparator
	{
		public Comparator()
		{
			super(EventPanelPayload.class);
		}

		/**
		 * Returns how many bytes one serialized record takes up, starting at s. It steps over the
		 * source vint, the nested PanelValue and Event, then the alias count vint and that many
		 * Alias records. An IOException from reading a vint is rethrown unchecked.
		 */
		public static int slurpRaw(final byte[] b, int s, int l) 
		{
			int os;
			try {
				
				os = s;
				int i=org.apache.hadoop.record.Utils.readVInt(b, s);
				int z=org.apache.hadoop.record.Utils.getVIntSize(i);
				s+=z; l-=z;
				
				z = PanelValue.Comparator.slurpRaw(b, s, l);
				s+=z; l-=z;
				
				z = Event.Comparator.slurpRaw(b, s, l);
				s+=z; l-=z;
				
				int vi1=org.apache.hadoop.record.Utils.readVInt(b, s);
				int vz1=org.apache.hadoop.record.Utils.getVIntSize(vi1);
				s+=vz1; l-=vz1;
				for (int vidx1=0; vidx1<vi1; vidx1++) {
					z = Alias.Comparator.slurpRaw(b, s, l);
					s+=z; l-=z;
				}
				
				return (s - os);
			} 
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Returns -1 when the first record sorts lower and 0 when it sorts higher. When the
		 * records are equal it returns the positive number of bytes consumed. Each nested
		 * compareRaw follows the same convention.
		 */
		public static int compareRaw(
						final byte[] b1, 
						int s1, 
						int l1, 
						final byte[] b2, 
						int s2, 
						int l2)
		{
			int ret = 0;
			try {
				
				int os1 = s1;
				int id1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
				int id2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
				if (id1 != id2) {
					// The difference id1 - id2 is only used for its sign. When the first source is
					// larger, the result is 0, which means "greater" here.
					return (id1 - id2 < 0) ? -1 : 0;
				}
				
				int z1 = org.apache.hadoop.record.Utils.getVIntSize(id1);
				int z2 = org.apache.hadoop.record.Utils.getVIntSize(id2);
				s1+=z1; s2+=z2; l1-=z1; l2-=z2;
				
				ret = PanelValue.Comparator.compareRaw(b1, s1, l1, b2, s2, l2);
				if (ret <= 0) {
					return ret;
				}
				// A positive result means the nested records matched byte for byte, so both
				// offsets advance by the same length.
				s1+=ret; s2+=ret; l1-=ret; l2-=ret;
				
				ret = Event.Comparator.compareRaw(b1, s1, l1, b2, s2, l2);
				if (ret <= 0) {
					return ret;
				}
				s1+=ret; s2+=ret; l1-=ret; l2-=ret;
				
				int vi11=org.apache.hadoop.record.Utils.readVInt(b1, s1);
				int vi21=org.apache.hadoop.record.Utils.readVInt(b2, s2);
				int vz11=org.apache.hadoop.record.Utils.getVIntSize(vi11);
				int vz21=org.apache.hadoop.record.Utils.getVIntSize(vi21);
				s1+=vz11; s2+=vz21; l1-=vz11; l2-=vz21;
				for (int vidx1=0; vidx1<vi11 && vidx1<vi21; vidx1++) {
					ret = Alias.Comparator.compareRaw(b1, s1, l1, b2, s2, l2);
					if (ret <= 0) {
						return ret;
					}
					s1+=ret; s2+=ret; l1-=ret; l2-=ret;
				}
				// After the common prefix of aliases matched, the record with fewer aliases sorts
				// first.
				if (vi11 != vi21) {
					return (vi11<vi21)?-1:0;
				}
				
				return (s1 - os1);
				
			} 
			catch(IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public int compare(
					final byte[] b1, 
					final int s1,
					final int l1,
					final byte[] b2,
					final int s2, 
					final int l2) 
		{
			int ret = compareRaw(b1,s1,l1,b2,s2,l2);
			// Turns the compareRaw convention into the standard one. For example, -1 stays -1, 0
			// (first greater) becomes 1, and a byte count such as 42 (equal) becomes 0.
			return (ret == -1) ? -1 : ((ret == 0)? 1 : 0);
		}	
	}
}
