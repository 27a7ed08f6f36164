/*
 * Writes and reads the Hadoop SequenceFiles that the userevent driver tests feed in and check, and
 * builds the records that go into them. write takes alternating keys and values. read turns every
 * part file under an output folder into one sorted text line per record, so a test compares plain
 * strings whatever the part-file or record order. values, panel, event and metric assemble the
 * records that the lifetime test writes as input.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;

/** SequenceFiles of the user event store, written and read back by the userevent tests. */
class EventFiles {
    /**
     * SequenceFile output with Gzip needs native Hadoop, missing here: after "--" ToolRunner hands the
     * argument on to the Tool, which applies it over its Gzip default.
     */
    static final String CODEC = "-Dmapreduce.output.fileoutputformat.compress.codec=org.apache.hadoop.io.compress.DefaultCodec";

    /** Writes pairs of key and value into one SequenceFile. */
    static void write(File file, Writable... keysAndValues) throws IOException {
        // The key and value classes are taken from the first pair, so every later key and value
        // must be of those same classes. An empty or odd-length array fails with
        // ArrayIndexOutOfBoundsException, either here or in the loop at i + 1.
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(file.getPath())),
                SequenceFile.Writer.keyClass(keysAndValues[0].getClass()),
                SequenceFile.Writer.valueClass(keysAndValues[1].getClass()))) {
            for (int i = 0; i < keysAndValues.length; i += 2)
                writer.append(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** One line a sid of the part files under dir: "sid [urn@grid] event [day:time:imps:clicks:revenue]...", sorted. */
    static List<String> read(File dir) throws IOException {
        List<String> lines = new ArrayList<String>();
        // dir must exist, because listFiles returns null for a missing folder. Any file whose name
        // does not start with part- is skipped.
        for (File file : dir.listFiles()) {
            if (!file.getName().startsWith("part-"))
                continue;
            try (SequenceFile.Reader reader = new SequenceFile.Reader(new Configuration(),
                    SequenceFile.Reader.file(new Path(file.getPath())))) {
                // One key and one value are reused for every record. next overwrites them, and
                // each record is turned into a string before the next read.
                SidKey key = new SidKey();
                EventPanelValues value = new EventPanelValues();
                while (reader.next(key, value))
                    lines.add(key.getSid() + " " + format(value));
            }
        }
        // Sorting removes any dependence on listing order, reducer count or record order within
        // the files.
        Collections.sort(lines);
        return lines;
    }

    /**
     * Produces "[urn@grid, ...] event event ...", with each event written as its ten ids joined by
     * "/" and followed by its metric list. For example, one panel urn1 on gridA prints
     * "[urn1@gridA]", and no panels prints "[]".
     */
    private static String format(EventPanelValues value) {
        List<String> panels = new ArrayList<String>();
        for (PanelValue panel : value.getPanels())
            panels.add(panel.getURN() + "@" + panel.getPanelGridName());
        // Panels and events are sorted as strings, so their stored order does not matter. Metrics
        // keep the order of the event's metric list, and the expected lines depend on that order.
        Collections.sort(panels);
        List<String> events = new ArrayList<String>();
        for (Event e : value.getEvents()) {
            List<String> metrics = new ArrayList<String>();
            for (EventMetric m : e.getMetricList())
                metrics.add(m.getDay() + ":" + m.getImpressionTime() + ":" + m.getImpressions() + ":" + m.getClicks() + ":" + m.getRevenue());
            events.add(e.getAdSystemId() + "/" + e.getAccountId() + "/" + e.getOrderId() + "/" + e.getLineId() + "/"
                    + e.getAdId() + "/" + e.getAgeGroupId() + "/" + e.getGenderId() + "/" + e.getDeviceTypeId() + "/"
                    + e.getPublisherId() + "/" + e.getSegmentId() + " " + metrics);
        }
        Collections.sort(events);
        // List.toString supplies the brackets and the ", " separators seen in the expected lines.
        return panels + " " + String.join(" ", events);
    }

    /**
     * Hands fresh ArrayLists to the setters rather than the caller's lists, which may be
     * fixed-size or immutable ones such as asList or emptyList.
     */
    static EventPanelValues values(List<PanelValue> panels, Event... events) {
        EventPanelValues values = new EventPanelValues();
        values.setPanels(new ArrayList<PanelValue>(panels));
        values.setEvents(new ArrayList<Event>(java.util.Arrays.asList(events)));
        return values;
    }

    static PanelValue panel(String urn, String gridName) {
        PanelValue panel = Constructors.newPanelValue();
        panel.setURN(urn);
        panel.setPanelGridName(gridName);
        return panel;
    }

    /**
     * Only the ad system, fixed at 2, and the order id are set, and the lifetime test's expected
     * lines print -1 for every other id. Metrics are appended in argument order.
     */
    static Event event(long orderId, EventMetric... metrics) {
        Event event = Constructors.newEvent();
        event.setAdSystemId(2);
        event.setOrderId(orderId);
        for (EventMetric metric : metrics)
            event.getMetricList().add(metric);
        return event;
    }

    /**
     * Clicks and revenue are left as the constructor gives them, and the expected lines show them
     * as 0 and 0.0.
     */
    static EventMetric metric(int day, long time, long impressions) {
        EventMetric metric = Constructors.newEventMetric();
        metric.setDay(day);
        metric.setImpressionTime(time);
        metric.setImpressions(impressions);
        return metric;
    }
}
