/*
 * Runs the lift-analysis user aggregation end to end on a local Hive. Driver builds ClosedLoop.db
 * and LookalikeOrderSqlite builds LookalikeOrder.db, then a per-user lifetime SequenceFile is
 * written by hand as the job's input. UserEventAggregation is run against both databases. Its
 * "all" output is expected to list, per due cohort, each user with an impression in the lift time;
 * "matched" lists only those with a URN on the order's grid. The helpers build the SequenceFile
 * values and flatten the Avro output into sorted strings, so file and record order do not matter.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.DateUtils;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;
import com.yahoo.adw.closed_loop.sqlite.Driver;

public class UserEventAggregationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesTheUsersOfEachDueCohortAndPublishesTheCount() throws Exception {
        // A fresh warehouse per test, since the rule gives each test its own folder.
        LocalHive hive = new LocalHive(tmp.getRoot());
        hive.load("panel_meta", null, row("Partner A", "extA", "Panel A", "gridA", true))
            .load("clp_partner_measurement", "dt='20170116'",
                row(101, "Partner A", "Active", "GEMINI", "m1", "Cohort Conversion"),
                row(102, "Partner A", "Active", "GEMINI", "m1", "Cohort Conversion"),
                row(103, "Partner A", "Active", "GEMINI", "m1", "Cohort Conversion"))
            .load("clp_lookalike_order_details", "dt='20170116'",
                // running, 15 days after its start: due from start to run date
                row(2, 101, "20170101", "20170301", 30, "Partner A", "gridPA", "gridA"),
                // ended 16 days ago with a lookback of 16: the whole campaign is due
                row(2, 102, "20161201", "20161231", 16, "Partner A", "gridPA", "gridA"),
                // 14 days after its start: not due
                row(2, 103, "20170102", "20170301", 30, "Partner A", "gridPA", "gridA"))
            .hive();
        File closedLoop = new File(tmp.getRoot(), "closed_loop");
        // Builds ClosedLoop.db from panel_meta and clp_partner_measurement; the aggregation reads
        // it through clp.closed_loop_db.
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170116",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + closedLoop);
        File lookalikeOrder = new File(tmp.getRoot(), "lookalike_order");
        hive.run(LookalikeOrderSqlite.class, "-Dclp.database=default", "-Dclp.date=20170116",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + lookalikeOrder);

        // Input is written directly as the SequenceFile the job reads, keyed by SidKey with
        // EventPanelValues values.
        File lifetime = new File(tmp.getRoot(), "lifetime");
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(new File(lifetime, "part-r-00000").getPath())),
                SequenceFile.Writer.keyClass(SidKey.class), SequenceFile.Writer.valueClass(EventPanelValues.class))) {
            // u1 has impressions on all three orders and panels on gridA and gridX. It is expected
            // under 101 and 102 but not 103, which is not due, and only its gridA URN appears in
            // matched.
            writer.append(new SidKey("u1"), user(panels("urnA1", "gridA", "urnX1", "gridX"),
                    event(101, "20170110"), event(102, "20161215"), event(103, "20170110")));
            // u2's order-101 impression on 20161215 is before 101 starts on 20170101, so u2
            // appears only under 102, whose campaign covers 20161220.
            writer.append(new SidKey("u2"), user(panels("urnA2", "gridA"), event(101, "20161215"), event(102, "20161220")));
            // u3 has no panel URNs, so it shows in the "all" output of order 101 with URN ALL but
            // not in matched.
            writer.append(new SidKey("u3"), user(panels(), event(101, "20170105")));
            // Its event and gridA panel fit order 101, yet the assertions expect this sid in
            // neither output.
            writer.append(new SidKey("--u4"), user(panels("urnA4", "gridA"), event(101, "20170110")));
        }

        File out = new File(tmp.getRoot(), "out");
        File properties = new File(tmp.getRoot(), "action.properties");
        // The job writes its published properties to the file this JVM option names; the test
        // reads output_count back from it.
        hive.jvmOptions.add("-Doozie.action.output.properties=" + properties.getAbsolutePath());
        hive.run(UserEventAggregation.class, "-Dclp.date=20170116", "-Dmapreduce.reduce.tasks=1",
                "-Dclp.closed_loop_db=" + new File(closedLoop, "ClosedLoop.db").getAbsolutePath(),
                "-Dclp.lookalike_order_db=" + new File(lookalikeOrder, "LookalikeOrder.db").getAbsolutePath(),
                "-Dmapreduce.input.fileinputformat.inputdir=" + lifetime,
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // Lift time of a running order: from its start date to the run date, as millisecond values
        // from DateUtils.
        String during = DateUtils.yyyymmdd2ms("20170101") + "-" + DateUtils.yyyymmdd2ms("20170116");
        // Lift time of an ended order: its whole campaign, 20161201 to 20161231.
        String full = DateUtils.yyyymmdd2ms("20161201") + "-" + DateUtils.yyyymmdd2ms("20161231");
        assertEquals(Arrays.asList("2/101/ALL/" + during + " [u1=ALL, u3=ALL]", "2/102/ALL/" + full + " [u1=ALL, u2=ALL]"),
                liftRecords(new File(out, "all")));
        assertEquals(Arrays.asList("2/101/gridA/" + during + " [u1=urnA1]", "2/102/gridA/" + full + " [u1=urnA1, u2=urnA2]"),
                liftRecords(new File(out, "matched")));
        Properties published = new Properties();
        try (InputStream in = new FileInputStream(properties)) {
            published.load(in);
        }
        // The count is read back as a string from the properties file.
        assertEquals("4", published.getProperty("output_count"));
    }

    /**
     * Wraps a user's panels and impression events into the value type of the lifetime file.
     */
    static EventPanelValues user(ArrayList<PanelValue> panels, Event... events) {
        return new EventPanelValues(panels, new ArrayList<Event>(Arrays.asList(events)));
    }

    /**
     * Arguments come in URN, grid pairs, so "urnA1", "gridA" gives one PanelValue; an odd count
     * throws ArrayIndexOutOfBoundsException on the missing grid.
     */
    static ArrayList<PanelValue> panels(String... urnGrids) {
        ArrayList<PanelValue> panels = new ArrayList<PanelValue>();
        for (int i = 0; i < urnGrids.length; i += 2)
            panels.add(new PanelValue(urnGrids[i], urnGrids[i + 1]));
        return panels;
    }

    /**
     * Each event is on ad system 2 with one metric of one impression.
     */
    static Event event(long orderId, String impressionDate) {
        Event event = Constructors.newEvent();
        event.setAdSystemId(2);
        event.setOrderId(orderId);
        EventMetric metric = Constructors.newEventMetric();
        // 3600000 ms is one hour, so the impression falls one hour past the value DateUtils gives
        // for that date.
        metric.setImpressionTime(DateUtils.yyyymmdd2ms(impressionDate) + 3600000L);
        metric.setImpressions(1L);
        event.getMetricList().add(metric);
        return event;
    }

    /** Each LiftRecord of the Avro files under a folder as "adSystem/order/panel/start-end [sid=URN, ...]", sorted. */
    static List<String> liftRecords(File dir) throws Exception {
        List<String> records = new ArrayList<String>();
        // dataFiles fills a TreeSet, so files are read in sorted order.
        for (File file : LocalHive.dataFiles(dir, new TreeSet<File>())) {
            try (DataFileReader<LiftRecord> reader = new DataFileReader<LiftRecord>(file, new SpecificDatumReader<LiftRecord>(LiftRecord.class))) {
                for (LiftRecord record : reader) {
                    // A TreeSet sorts each record's sids, making the printed list independent of
                    // the order the job wrote them.
                    TreeSet<String> sids = new TreeSet<String>();
                    for (SidURNRecord sid : record.getSids())
                        sids.add(sid.getSid() + "=" + sid.getURN());
                    records.add(record.getCohort().getAdSystemId() + "/" + record.getCohort().getOrderId() + "/"
                            + record.getCohort().getPanelGridName() + "/" + record.getCohort().getLiftTime().getStartTs()
                            + "-" + record.getCohort().getLiftTime().getEndTs() + " " + sids);
                }
            }
        }
        // A null comparator sorts the strings in natural order, so the expected list is sorted
        // too.
        records.sort(null);
        return records;
    }
}
