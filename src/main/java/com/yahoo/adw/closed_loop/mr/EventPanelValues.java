/*
 * Holds two lists, panel values and events, as a Hadoop record that is written and read as two
 * consecutive vectors. The static block registers this layout and a byte-level Comparator.
 * setTypeFilter installs a static filter shared by all instances and passes its nested parts to
 * PanelValue and Event. deserialize then uses setupRtiFields to read fields in the filter's order
 * and skip unknown ones. compareTo, equals and hashCode each walk panels first and then events.
 */
package com.yahoo.adw.closed_loop.mr;

public class EventPanelValues extends org.apache.hadoop.record.Record {
	/**
	 * The field order added below (panels, then events) fixes positions 1 and 2, which deserialize
	 * tests against after setupRtiFields maps filter fields.
	 */
	private static final org.apache.hadoop.record.meta.RecordTypeInfo recTypeInfo = new org.apache.hadoop.record.meta.RecordTypeInfo(
			"EventPanelValues");
	/**
	 * Both filter fields are static, so a filter set for one instance governs deserialization for
	 * every instance in the JVM.
	 */
	private static org.apache.hadoop.record.meta.RecordTypeInfo typeFilter;
	private static int[] typeFilterFields;
	private java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue> panels;
	private java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event> events;
	static {
		recTypeInfo
				.addField(
						"panels",
						new org.apache.hadoop.record.meta.VectorTypeID(
								new org.apache.hadoop.record.meta.StructTypeID(
										com.yahoo.adw.closed_loop.mr.PanelValue
												.getTypeInfo())));
		recTypeInfo
				.addField(
						"events",
						new org.apache.hadoop.record.meta.VectorTypeID(
								new org.apache.hadoop.record.meta.StructTypeID(
										com.yahoo.adw.closed_loop.mr.Event
												.getTypeInfo())));
		// Registering here means loading the class is enough to make Comparator available for
		// comparisons on serialized bytes.
		org.apache.hadoop.record.RecordComparator.define(
				EventPanelValues.class, new Comparator());
	}

	public EventPanelValues() {
	}

	/**
	 * The lists are stored as given, not copied. Serialize, compareTo, equals, hashCode and clone
	 * all dereference both lists, so both must be set, as the no-arg constructor leaves them null.
	 */
	public EventPanelValues(
			final java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue> panels,
			final java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event> events) {
		this.panels = panels;
		this.events = events;
	}

	public static org.apache.hadoop.record.meta.RecordTypeInfo getTypeInfo() {
		return recTypeInfo;
	}

	public static void setTypeFilter(
			org.apache.hadoop.record.meta.RecordTypeInfo rti) {
		// A null argument is ignored and leaves any earlier filter in place.
		if (null == rti)
			return;
		typeFilter = rti;
		// Clearing the cached mapping forces setupRtiFields to rebuild it for the new filter on
		// the next deserialize.
		typeFilterFields = null;
		PanelValue.setTypeFilter(rti.getNestedStructTypeInfo("PanelValue"));
		Event.setTypeFilter(rti.getNestedStructTypeInfo("Event"));
	}

	// Maps each filter field to its 1-based position in this record's fields, or 0 if absent.
	private static void setupRtiFields() {
		if (null == typeFilter)
			return;
		if (null != typeFilterFields)
			return;
		// Example: a filter listing fields [events, extra] yields typeFilterFields [2, 0].
		typeFilterFields = new int[typeFilter.getFieldTypeInfos().size()];
		for (int i = 0; i < typeFilterFields.length; i++) {
			typeFilterFields[i] = 0;
		}
		java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> it = typeFilter
				.getFieldTypeInfos().iterator();
		int i = 0;
		while (it.hasNext()) {
			org.apache.hadoop.record.meta.FieldTypeInfo tInfo = it.next();
			int j = 1;
			java.util.Iterator<org.apache.hadoop.record.meta.FieldTypeInfo> it1 = recTypeInfo
					.getFieldTypeInfos().iterator();
			while (it1.hasNext()) {
				org.apache.hadoop.record.meta.FieldTypeInfo tInfo1 = it1.next();
				// Fields match by FieldTypeInfo equality. j starts at 1 so that 0 can mean "no
				// match".
				if (tInfo1.equals(tInfo)) {
					typeFilterFields[i] = j;
					break;
				}
				j++;
			}
			i++;
		}
	}

	public java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue> getPanels() {
		return panels;
	}

	public void setPanels(
			final java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue> panels) {
		this.panels = panels;
	}

	public java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event> getEvents() {
		return events;
	}

	public void setEvents(
			final java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event> events) {
		this.events = events;
	}

	public void serialize(final org.apache.hadoop.record.RecordOutput out,
			final String tag) throws java.io.IOException {
		// The write order (record start, panels vector, events vector, record end) is the layout
		// that deserializeWithoutFilter and the Comparator read back.
		out.startRecord(this, tag);
		out.startVector(panels, "panels");
		// A null list throws NullPointerException here, after startRecord has already been
		// written.
		int len1 = panels.size();
		for (int vidx1 = 0; vidx1 < len1; vidx1++) {
			com.yahoo.adw.closed_loop.mr.PanelValue e1 = panels.get(vidx1);
			e1.serialize(out, "_rio_e1");
		}
		out.endVector(panels, "panels");
		out.startVector(events, "events");
		int len2 = events.size();
		for (int vidx2 = 0; vidx2 < len2; vidx2++) {
			com.yahoo.adw.closed_loop.mr.Event e2 = events.get(vidx2);
			e2.serialize(out, "_rio_e1");
		}
		out.endVector(events, "events");
		out.endRecord(this, tag);
	}

	private void deserializeWithoutFilter(
			final org.apache.hadoop.record.RecordInput in, final String tag)
			throws java.io.IOException {
		in.startRecord(tag);
		{
			org.apache.hadoop.record.Index vidx1 = in.startVector("panels");
			// A fresh list replaces any earlier contents rather than appending to them.
			panels = new java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue>();
			for (; !vidx1.done(); vidx1.incr()) {
				com.yahoo.adw.closed_loop.mr.PanelValue e1 = new com.yahoo.adw.closed_loop.mr.PanelValue();
				e1.deserialize(in, "_rio_e1");
				panels.add(e1);
			}
			in.endVector("panels");
		}
		{
			org.apache.hadoop.record.Index vidx2 = in.startVector("events");
			events = new java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event>();
			for (; !vidx2.done(); vidx2.incr()) {
				com.yahoo.adw.closed_loop.mr.Event e2 = new com.yahoo.adw.closed_loop.mr.Event();
				e2.deserialize(in, "_rio_e1");
				events.add(e2);
			}
			in.endVector("events");
		}
		in.endRecord(tag);
	}

	public void deserialize(final org.apache.hadoop.record.RecordInput in,
			final String tag) throws java.io.IOException {
		if (null == typeFilter) {
			// Without a filter, the stream is assumed to have exactly this class's layout.
			deserializeWithoutFilter(in, tag);
			return;
		}
		in.startRecord(tag);
		// The mapping is built only on the first filtered read after setTypeFilter. Later calls
		// return at once.
		setupRtiFields();
		// The loop follows the filter's field order, which is the writer's order, not this class's
		// order.
		for (int idx = 0; idx < typeFilter.getFieldTypeInfos().size(); idx++) {
			if (1 == typeFilterFields[idx]) {
				{
					org.apache.hadoop.record.Index vidx1 = in
							.startVector("panels");
					panels = new java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue>();
					for (; !vidx1.done(); vidx1.incr()) {
						com.yahoo.adw.closed_loop.mr.PanelValue e1 = new com.yahoo.adw.closed_loop.mr.PanelValue();
						e1.deserialize(in, "_rio_e1");
						panels.add(e1);
					}
					in.endVector("panels");
				}
			} else if (2 == typeFilterFields[idx]) {
				{
					org.apache.hadoop.record.Index vidx2 = in
							.startVector("events");
					events = new java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event>();
					for (; !vidx2.done(); vidx2.incr()) {
						com.yahoo.adw.closed_loop.mr.Event e2 = new com.yahoo.adw.closed_loop.mr.Event();
						e2.deserialize(in, "_rio_e1");
						events.add(e2);
					}
					in.endVector("events");
				}
			} else {
				// An unmatched field is consumed with Utils.skip using the writer's type ID, so
				// the stream stays aligned for the fields after it. Example: with filter [events,
				// extra], idx 0 reads events and idx 1 skips. Panels keeps whatever it held
				// before, which is null on a new instance.
				java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo> typeInfos = (java.util.ArrayList<org.apache.hadoop.record.meta.FieldTypeInfo>) typeFilter
						.getFieldTypeInfos();
				org.apache.hadoop.record.meta.Utils.skip(in, typeInfos.get(idx).getFieldID(),
						typeInfos.get(idx).getTypeID());
			}
		}
		in.endRecord(tag);
	}

	/**
	 * Ordering is lexicographic: panels element by element, where the first nonzero result wins,
	 * then the shorter list sorts first. Events follow in the same way. Example: panels of sizes 2
	 * and 3 with equal first elements give 2 - 3 = -1.
	 */
	public int compareTo(final Object peer_) throws ClassCastException {
		if (!(peer_ instanceof EventPanelValues)) {
			throw new ClassCastException(
					"Comparing different types of records.");
		}
		EventPanelValues peer = (EventPanelValues) peer_;
		int ret = 0;
		{
			int len1 = panels.size();
			int len2 = peer.panels.size();
			for (int vidx1 = 0; vidx1 < len1 && vidx1 < len2; vidx1++) {
				com.yahoo.adw.closed_loop.mr.PanelValue e1 = panels.get(vidx1);
				com.yahoo.adw.closed_loop.mr.PanelValue e2 = peer.panels
						.get(vidx1);
				ret = e1.compareTo(e2);
				if (ret != 0) {
					return ret;
				}
			}
			ret = (len1 - len2);
		}
		if (ret != 0) {
			return ret;
		}
		{
			int len1 = events.size();
			int len2 = peer.events.size();
			for (int vidx1 = 0; vidx1 < len1 && vidx1 < len2; vidx1++) {
				com.yahoo.adw.closed_loop.mr.Event e1 = events.get(vidx1);
				com.yahoo.adw.closed_loop.mr.Event e2 = peer.events.get(vidx1);
				ret = e1.compareTo(e2);
				if (ret != 0) {
					return ret;
				}
			}
			ret = (len1 - len2);
		}
		if (ret != 0) {
			return ret;
		}
		return ret;
	}

	/**
	 * List.equals compares element by element in order, so the same items in a different order are
	 * unequal.
	 */
	public boolean equals(final Object peer_) {
		if (!(peer_ instanceof EventPanelValues)) {
			return false;
		}
		if (peer_ == this) {
			return true;
		}
		EventPanelValues peer = (EventPanelValues) peer_;
		boolean ret = false;
		ret = panels.equals(peer.panels);
		if (!ret)
			return ret;
		ret = events.equals(peer.events);
		if (!ret)
			return ret;
		return ret;
	}

	/**
	 * ArrayList.clone is shallow, so the copy has new lists that share the same PanelValue and
	 * Event objects.
	 */
	public Object clone() throws CloneNotSupportedException {
		EventPanelValues other = new EventPanelValues();
		other.panels = (java.util.ArrayList<com.yahoo.adw.closed_loop.mr.PanelValue>) panels
				.clone();
		other.events = (java.util.ArrayList<com.yahoo.adw.closed_loop.mr.Event>) events
				.clone();
		return other;
	}

	/**
	 * This combines the two lists' hash codes with the 17/37 scheme. Since equals also relies on
	 * the lists, equal records hash alike.
	 */
	public int hashCode() {
		int result = 17;
		int ret;
		ret = panels.hashCode();
		result = 37 * result + ret;
		ret = events.hashCode();
		result = 37 * result + ret;
		return result;
	}

	public static String signature() {
		return "LEventPanelValues("
				+ "[LPanelValue(ss)]"
				+ "[LEvent("
				+ "illlliiill"
				+ "[LEventMetric(illld)])" + "])";
	}

	public static class Comparator extends
			org.apache.hadoop.record.RecordComparator {
		public Comparator() {
			super(EventPanelValues.class);
		}

		/**
		 * Reads a vint element count and moves s past it by getVIntSize. Each PanelValue element
		 * is then consumed by PanelValue.Comparator.slurpRaw, adding each returned r1 to s. Events
		 * follow the same pattern. The checked IOException is wrapped because callers such as
		 * compare cannot throw it.
		 */
		static public int slurpRaw(byte[] b, int s, int l) {
			try {
				int os = s;
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
					for (int idx1 = 0; idx1 < i; idx1++) {
						int r1 = com.yahoo.adw.closed_loop.mr.PanelValue.Comparator
								.slurpRaw(b, s, l);
						s += r1;
						l -= r1;
					}
				}
				{
					int i = org.apache.hadoop.record.Utils.readVInt(b, s);
					int z = org.apache.hadoop.record.Utils.getVIntSize(i);
					s += z;
					l -= z;
					for (int idx1 = 0; idx1 < i; idx1++) {
						int r1 = com.yahoo.adw.closed_loop.mr.Event.Comparator
								.slurpRaw(b, s, l);
						s += r1;
						l -= r1;
					}
				}
				return (os - s);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Walks both buffers in step. It reads each side's count, advances each cursor by its own
		 * vint size, and then compares elements pairwise through the nested compareRaw, moving
		 * both cursors by the same r1. When counts differ after the common prefix, it returns -1
		 * if the first side has fewer elements and 0 otherwise.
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
					for (int idx1 = 0; idx1 < i1 && idx1 < i2; idx1++) {
						int r1 = com.yahoo.adw.closed_loop.mr.PanelValue.Comparator
								.compareRaw(b1, s1, l1, b2, s2, l2);
						if (r1 <= 0) {
							return r1;
						}
						s1 += r1;
						s2 += r1;
						l1 -= r1;
						l2 -= r1;
					}
					if (i1 != i2) {
						// Example: counts 1 and 3 return -1. Counts 3 and 1 return 0.
						return (i1 < i2) ? -1 : 0;
					}
				}
				{
					int i1 = org.apache.hadoop.record.Utils.readVInt(b1, s1);
					int i2 = org.apache.hadoop.record.Utils.readVInt(b2, s2);
					int z1 = org.apache.hadoop.record.Utils.getVIntSize(i1);
					int z2 = org.apache.hadoop.record.Utils.getVIntSize(i2);
					s1 += z1;
					s2 += z2;
					l1 -= z1;
					l2 -= z2;
					for (int idx1 = 0; idx1 < i1 && idx1 < i2; idx1++) {
						int r1 = com.yahoo.adw.closed_loop.mr.Event.Comparator
								.compareRaw(b1, s1, l1, b2, s2, l2);
						if (r1 <= 0) {
							return r1;
						}
						s1 += r1;
						s2 += r1;
						l1 -= r1;
						l2 -= r1;
					}
					if (i1 != i2) {
						return (i1 < i2) ? -1 : 0;
					}
				}
				return (os1 - s1);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}

		// compareRaw yields -1 for less, 0 for greater, and a non-positive offset when equal
		public int compare(byte[] b1, int s1, int l1, byte[] b2, int s2, int l2) {
			// Example: a compareRaw result of -1 stays -1, 0 becomes 1, and an offset such as -7
			// becomes 0.
			int ret = compareRaw(b1, s1, l1, b2, s2, l2);
			return (ret == -1) ? -1 : ((ret == 0) ? 1 : 0);
		}
	}

}
