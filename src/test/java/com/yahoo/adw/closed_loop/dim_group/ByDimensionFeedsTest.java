/*
 * Sets up one local warehouse that both tests share. Hive loads the panel and measurement tables,
 * the sqlite Driver builds ClosedLoop.db from them, and a SequenceFile lifetime store of four
 * users is written by hand. Each test then runs one feed job in its own JVM with the shared args.
 * It reads back that job's dt=20170101 partition, keyed by the dimension columns. The static hive
 * and args are set only in the @BeforeClass method, so both tests need it to have run, and both
 * jobs write under the same temporary folder.
 */
package com.yahoo.adw.closed_loop.dim_group;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.sqlite.Driver;

/**
 * Both dim_group jobs on one lifetime store: users s1 and s2 are in panel gridA, which measures
 * YAMP order 101; s3 is in gridX only, which measures nothing. Each user has one event on line 11
 * of order 101 with day-1 metrics (impressions, clicks, revenue); s4, in gridA, has one on line 0
 * (no line), which counts once on the order rows.
 */
public class ByDimensionFeedsTest {
    /**
     * A class rule, so that one folder lasts across both tests and keeps what the setup wrote
     * there.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once by the setup method and read by both tests.
     */
    static LocalHive hive;
    /**
     * Shared job arguments: they point the feed jobs at the hand-written lifetime store and at the
     * ClosedLoop.db built by the Driver.
     */
    static String[] args;

    @BeforeClass
    public static void lifetimeStoreAndClosedLoopDb() throws Exception {
        hive = new LocalHive(tmp.getRoot());
        // One panel row whose grid is gridA, and one measurement of order 101 in partition
        // dt='20170101'; hive() first creates every table and then runs both loads in one CLI
        // call.
        hive.load("panel_meta", null, row("Partner A", "extA", "Panel A", "gridA", true))
            .load("clp_partner_measurement", "dt='20170101'", row(101, "Partner A", "Active", "YAMP", "m1", "Cohort Conversion"))
            .hive();
        File out = new File(tmp.getRoot(), "sqlite");
        // Writes its SQLite output under the sqlite folder, where ClosedLoop.db is later read
        // from.
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        File store = new File(tmp.getRoot(), "lifetime");
        // The store is a single part-00000 SequenceFile of SidKey to EventPanelValues, found
        // through clp.user_event_path.
        try (SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(new File(store, "part-00000").getPath())),
                SequenceFile.Writer.keyClass(SidKey.class), SequenceFile.Writer.valueClass(EventPanelValues.class))) {
            writer.append(new SidKey("s1"), user("urn1", "gridA", 2, 1, 0.5));
            writer.append(new SidKey("s2"), user("urn2", "gridA", 3, 0, 1.0));
            writer.append(new SidKey("s3"), user("urn3", "gridX", 4, 2, 2.0));
            EventPanelValues lineZero = user("urn4", "gridA", 3, 1, 0.5);
            lineZero.getEvents().get(0).setLineId(0L);
            writer.append(new SidKey("s4"), lineZero);
        }
        // With one reduce task the job writes a single output file; LocalHive.lines would still
        // read every file if there were more.
        args = new String[] {"-Dclp.database=default", "-Dclp.date=20170101", "-Dmapreduce.reduce.tasks=1",
                "-Dclp.user_event_path=" + store, "-Dclp.closed_loop_db=" + new File(out, "ClosedLoop.db")};
    }

    static EventPanelValues user(String urn, String grid, long impressions, long clicks, double revenue) {
        PanelValue panel = Constructors.newPanelValue();
        panel.setURN(urn);
        panel.setPanelGridName(grid);
        EventMetric metric = Constructors.newEventMetric();
        metric.setImpressions(impressions);
        metric.setClicks(clicks);
        metric.setRevenue(revenue);
        Event event = Constructors.newEvent();
        event.setAdSystemId(1);
        event.setOrderId(101L);
        event.setLineId(11L);
        event.setAdId(0L);
        event.setAgeGroupId(0);
        event.setGenderId(0);
        event.setDeviceTypeId(0);
        event.setPublisherId(0L);
        event.setSegmentId(0L);
        event.getMetricList().add(metric);
        return new EventPanelValues(new ArrayList<PanelValue>(Arrays.asList(panel)), new ArrayList<Event>(Arrays.asList(event)));
    }

    /** The rows of a table's partition, by their dimension columns (the first 11). */
    static TreeMap<String, List<String>> rows(String table) throws Exception {
        // A TreeMap keeps the keys in string order, which is the order the tests compare against;
        // a later line with the same 11 dimensions would replace an earlier one.
        TreeMap<String, List<String>> rows = new TreeMap<String, List<String>>();
        for (String line : LocalHive.lines(new File(tmp.getRoot(), "warehouse/" + table + "/dt=20170101"))) {
            // split drops trailing empty strings, so a line whose last fields are empty yields a
            // shorter value list.
            List<String> fields = Arrays.asList(line.split("\001"));
            // The key is the first 11 fields joined by commas; the value is every field after
            // them.
            rows.put(String.join(",", fields.subList(0, 11)), fields.subList(11, fields.size()));
        }
        return rows;
    }

    /**
     * Sums each panel user's metrics under every dimension row, split into users of a measured
     * panel and users outside one.
     */
    @Test
    public void metricsByDimension() throws Exception {
        hive.run(MetricsByDimensionFeed.class, args);
        // The checks below pick rows by their comma-joined dimension key, as built by rows().
        TreeMap<String, List<String>> rows = rows("clp_dimension_metrics");
        // dimensions: ad_system_id,order_id,recency,line_id,ad_id,exchange_id,age_group,gender_id,frequency,device_type_id,segment_id
        assertEquals(Arrays.asList("1,101,1,-1,-1,0,0,0,0,0,0", "1,101,1,-1,0,-1,0,0,0,0,0", "1,101,1,-1,0,0,0,0,0,0,0",
                "1,101,1,0,0,0,0,0,0,0,0", "1,101,1,11,-1,0,0,0,0,0,0", "1,101,1,11,0,-1,0,0,0,0,0",
                "1,101,1,11,0,0,0,0,0,0,0", "1,101,1,11,0,0,0,0,2,0,0", "1,101,1,11,0,0,0,0,3,0,0",
                "1,101,1,11,0,0,0,0,4,0,0"), new ArrayList<String>(rows.keySet()));
        // count (distinct panel users), then matched and unmatched impressions, clicks, revenue
        assertEquals(Arrays.asList("3", "8", "2", "2.0", "4", "2", "2.0"), rows.get("1,101,1,0,0,0,0,0,0,0,0").subList(1, 8));
        // Line -1 holds only s4, the line-0 user: one user, with impressions 3, clicks 1 and
        // revenue 0.5 from its single event.
        assertEquals(Arrays.asList("1", "3", "1", "0.5", "0", "0", "0.0"), rows.get("1,101,1,-1,0,0,0,0,0,0,0").subList(1, 8));
        assertEquals(Arrays.asList("1", "2", "1", "0.5", "0", "0", "0.0"), rows.get("1,101,1,11,0,0,0,0,2,0,0").subList(1, 8));
        // The frequency-4 row comes only from s3 in gridX, so its matched values are zero and its
        // unmatched values are s3's 4, 2 and 2.0.
        assertEquals(Arrays.asList("0", "0", "0", "0.0", "4", "2", "2.0"), rows.get("1,101,1,11,0,0,0,0,4,0,0").subList(1, 8));
    }

    /**
     * Lists the URNs of panel users under each dimension row, instead of summing their metrics.
     */
    @Test
    public void usersByDimension() throws Exception {
        hive.run(UsersByDimensionFeed.class, args);
        // Same keys as the metrics table, except the frequency-4 row.
        TreeMap<String, List<String>> rows = rows("clp_dimension_users");
        // s3 is in no measured panel: no frequency-4 row and no urn3
        assertEquals(Arrays.asList("1,101,1,-1,-1,0,0,0,0,0,0", "1,101,1,-1,0,-1,0,0,0,0,0", "1,101,1,-1,0,0,0,0,0,0,0",
                "1,101,1,0,0,0,0,0,0,0,0", "1,101,1,11,-1,0,0,0,0,0,0", "1,101,1,11,0,-1,0,0,0,0,0",
                "1,101,1,11,0,0,0,0,0,0,0", "1,101,1,11,0,0,0,0,2,0,0", "1,101,1,11,0,0,0,0,3,0,0"),
                new ArrayList<String>(rows.keySet()));
        // The first field after the dimensions is an array; it is split on \002, the separator
        // that LocalHive.items uses, and sorted so that the check does not depend on item order.
        List<String> users = new ArrayList<String>(Arrays.asList(rows.get("1,101,1,0,0,0,0,0,0,0,0").get(0).split("\002")));
        users.sort(null);
        assertEquals(Arrays.asList("urn1", "urn2", "urn4"), users);
        // The whole value list is just urn2, so this row has no other field after the dimensions.
        assertEquals(Arrays.asList("urn2"), rows.get("1,101,1,11,0,0,0,0,3,0,0"));
    }
}
