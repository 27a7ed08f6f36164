/*
 * Builds ClosedLoop.db once from partner setups, then runs OutboundPartnerFeedV2 and
 * OutboundPartnerFeedVisa on the same dimension rows with a segment threshold of 3. Both jobs use
 * two reducers, so each test gathers lines across part files and sorts or groups them before
 * comparing. V2 output is grouped by file name with the part suffix removed. Visa output is
 * flattened to one string per JSON line.
 */
package com.yahoo.adw.closed_loop.outbound;

import static com.yahoo.adw.closed_loop.LocalHive.items;
import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.sqlite.Driver;

/**
 * Both partner feeds on one day of dimension rows: merchant m1 (order 101) has a line row over the
 * threshold (index 10), a segment row of that line under it (index 16) and an order row under it
 * (index 12); merchant m2 (order 102) has an order row over it (index 14). Each row has its users in
 * clp_dimension_users; those of rows under the threshold go out under no index.
 */
public class OutboundPartnerFeedV2VisaTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by both tests; db holds the path of the ClosedLoop.db built in setup.
     */
    static LocalHive hive;
    static String db;

    @BeforeClass
    public static void dimensionRowsAndClosedLoopDb() throws Exception {
        hive = new LocalHive(tmp.getRoot());
        hive.load("panel_meta", null, row("Partner A", "extA", "Panel A", "gridA", true))
            .load("clp_partner_measurement", "dt='20170101'",
                row(101, "Partner A", "Active", "YAMP", "m1", "Cohort Conversion"),
                row(102, "Partner A", "Active", "YAMP", "m2", "Cohort Conversion"))
            .load("clp_dimension_metrics", "dt='20170101'",
                row(1, 101, 1, 11, 0, 0, 0, 0, 0, 0, 0, 10, 5, 5, 0, 0.0, 0, 0, 0.0),
                row(1, 101, 1, 11, 0, 0, 0, 0, 0, 0, 77, 16, 1, 1, 0, 0.0, 0, 0, 0.0),
                row(1, 101, 1, 0, 0, 0, 0, 0, 0, 0, 0, 12, 2, 2, 0, 0.0, 0, 0, 0.0),
                row(1, 102, 1, 0, 0, 0, 0, 0, 0, 0, 0, 14, 4, 4, 0, 0.0, 0, 0, 0.0))
            .load("clp_dimension_users", "dt='20170101'",
                row(1, 101, 1, 11, 0, 0, 0, 0, 0, 0, 0, items("u1", "u2")),
                row(1, 101, 1, 11, 0, 0, 0, 0, 0, 0, 77, items("u5")),
                row(1, 101, 1, 0, 0, 0, 0, 0, 0, 0, 0, items("u3")),
                row(1, 102, 1, 0, 0, 0, 0, 0, 0, 0, 0, items("u4")))
            .hive();
        // Driver turns the partner setups into ClosedLoop.db, which both feed jobs read through
        // clp.closed_loop_db.
        File out = new File(tmp.getRoot(), "sqlite");
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);
        db = new File(out, "ClosedLoop.db").getPath();
    }

    /**
     * Each job writes into a folder named after its class, so the two tests do not share output.
     */
    static File run(Class<?> job) throws Exception {
        File out = new File(tmp.getRoot(), job.getSimpleName());
        hive.run(job, "-Dclp.database=default", "-Dclp.date=20170101", "-Dclp.segment_threshold=3",
                "-Dmapreduce.reduce.tasks=2", "-Dclp.closed_loop_db=" + db,
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);
        return out;
    }

    @Test
    public void v2WritesUserIndexLinesPerPartnerAndMerchant() throws Exception {
        File out = run(OutboundPartnerFeedV2.class);
        TreeMap<String, List<String>> files = new TreeMap<String, List<String>>();
        for (File file : LocalHive.dataFiles(out, new TreeSet<File>())) {
            // Strips the reducer suffix so parts of one logical file merge, turning
            // "extA/qry_20170101_20161231_m1-r-00001" into "extA/qry_20170101_20161231_m1".
            String name = out.toPath().relativize(file.toPath()).toString().replaceAll("-r-.*", "");
            files.computeIfAbsent(name, k -> new ArrayList<String>()).addAll(LocalHive.lines(file));
        }
        TreeMap<String, List<String>> expected = new TreeMap<String, List<String>>();
        // Only the rows over the threshold, indexes 10 and 14, produce lines; users u3 and u5 of
        // the rows under it are absent.
        expected.put("extA/qry_20170101_20161231_m1", Arrays.asList("u1,10", "u2,10"));
        expected.put("extA/qry_20170101_20161231_m2", Arrays.asList("u4,14"));
        assertEquals(expected, files);
    }

    @Test
    public void visaWritesJsonLinePerUserRow() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (String line : LocalHive.lines(run(OutboundPartnerFeedVisa.class))) {
            // Each output line is parsed as one JSON object, and the chosen fields are joined with
            // spaces.
            JSONObject js = new JSONObject(line);
            rows.add(js.get("vmid") + " " + js.get("segmentId") + " " + js.get("partnerUserId") + " "
                    + js.get("batchDt") + " " + js.get("partnerId") + " " + js.get("startTransactionId"));
        }
        // Sorting removes the order effect of the two reducers.
        rows.sort(null);
        assertEquals(Arrays.asList("m1 10 [\"u1\",\"u2\"] 20170104 VVMYAHOOCL 20170101",
                "m2 14 [\"u4\"] 20170104 VVMYAHOOCL 20170101"), rows);
    }
}
