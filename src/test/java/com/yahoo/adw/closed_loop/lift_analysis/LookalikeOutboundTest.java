/*
 * Builds ClosedLoop.db with the sqlite Driver from loaded Hive tables, and writes a
 * LookalikeCohort.db by hand that maps each order and sid type to a cohort index. It then writes
 * seed and lookalike SidCohorts Avro inputs and runs LookalikeOutbound for partner extA. The
 * expected output is one bz2 file for measurement m1, holding URN and index lines.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static com.yahoo.adw.closed_loop.lift_analysis.LookalikePanelUsersTest.avro;
import static com.yahoo.adw.closed_loop.lift_analysis.LookalikePanelUsersTest.cohort;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.mr.CohortURNRecord;
import com.yahoo.adw.closed_loop.mr.SidCohorts;
import com.yahoo.adw.closed_loop.sqlite.Driver;

public class LookalikeOutboundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Uses cohort from LookalikePanelUsersTest: ad system 1, gridA, and the same two times that
     * the cohort rows of LookalikeCohort.db carry.
     */
    static CohortURNRecord record(long orderId, int score, String urn) {
        return new CohortURNRecord(cohort(orderId), score, urn);
    }

    @Test
    public void writesSeedAndBestLookalikesOfCohortsAboveThreshold() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // The panel row ties partner A to ext partner extA and grid gridA; orders 101 and 102 get
        // measurement ids m1 and m2.
        hive.load("panel_meta", null, row("Partner A", "extA", "Panel A", "gridA", true))
            .load("clp_partner_measurement", "dt='20170101'",
                row(101, "Partner A", "Active", "YAMP", "m1", "Cohort Conversion"),
                row(102, "Partner A", "Active", "YAMP", "m2", "Cohort Conversion"))
            .load("adw_partner_measurement", "dt='20170101'", row(201, "Nielsen Catalina", "ACTIVE", "APT", "m4", "Cohort Conversion"))
            .load("apt_d_device", null, row("7", "phone", "/mobile/phone"))
            .load("d_demand", null, row(101, 11, 21, 31))
            .hive();
        File db = new File(tmp.getRoot(), "db");
        // Writes ClosedLoop.db under db, which the job later reads through clp.closed_loop_db.
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + db);

        File cohortDb = new File(tmp.getRoot(), "LookalikeCohort.db");
        // The cohort database is made by hand: one table of cohort details, and the try block
        // closes the connection so the file is complete before the job opens it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + cohortDb)) {
            // The index column is named _index because index is a SQL keyword; SqliteRecordWriter
            // applies the same leading-underscore rule to its own tables.
            c.createStatement().execute("create table clp_lookalike_cohort_details (ad_system_id int, order_id bigint, "
                    + "panel_gridname text, lift_start_ts bigint, lift_end_ts bigint, sid_type text, _index bigint)");
            // Every row shares ad system 1, gridA and the lift window; only the order, sid type
            // and index are bound.
            PreparedStatement insert = c.prepareStatement("insert into clp_lookalike_cohort_details values (1, ?, 'gridA', 1483228800000, 1490918400000, ?, ?)");
            // Each array holds order, sid type and index, bound in that order to the three
            // placeholders: 101 seed is 11, 101 lookalike is 12, 102 seed is 21, 102 lookalike is
            // 22.
            for (Object[] r : new Object[][] {{101, "seed", 11}, {101, "lookalike", 12}, {102, "seed", 21}, {102, "lookalike", 22}}) {
                for (int i = 0; i < 3; i++)
                    insert.setObject(i + 1, r[i]);
                insert.executeUpdate();
            }
        }
        File in = new File(tmp.getRoot(), "in");
        // Seeds: u1 is in orders 101 and 102 with urnA, and u2 is in 101 with urnB; seed scores
        // are 0.
        avro(new File(in, "seed/seed.avro"),
                new SidCohorts("u1", Arrays.asList(record(101, 0, "urnA"), record(102, 0, "urnA"))),
                new SidCohorts("u2", Arrays.asList(record(101, 0, "urnB"))));
        // Lookalikes of 101 score 5 (urnC), 1 (urnE) and 3 (urnD); u3 is also the one lookalike of
        // 102, with score 4.
        avro(new File(in, "lookalike/la.avro"),
                new SidCohorts("u3", Arrays.asList(record(101, 5, "urnC"), record(102, 4, "urnF"))),
                new SidCohorts("u4", Arrays.asList(record(101, 1, "urnE"))),
                new SidCohorts("u5", Arrays.asList(record(101, 3, "urnD"))));
        File out = new File(tmp.getRoot(), "out");
        // clp.date is 20170102, while ClosedLoop.db was built for 20170101; both dates appear in
        // the output file name.
        hive.run(LookalikeOutbound.class, "-Dclp.date=20170102", "-Dclp.partners=extA", "-Dclp.segment_threshold=2",
                "-Dmapreduce.reduce.tasks=1",
                "-Dclp.closed_loop_db=" + new File(db, "ClosedLoop.db").getAbsolutePath(),
                "-Dclp.lookalike_cohort_db=" + cohortDb.getAbsolutePath(),
                "-Dclp.seed_sid_data_path=" + new File(in, "seed"),
                "-Dclp.lookalike_sid_data_path=" + new File(in, "lookalike"),
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // Order 102 has one seed and one lookalike, under the threshold of 2: no file for m2.
        // Order 101 keeps its 2 seeds and its 2 best-scored lookalikes (as many as seeds).
        List<String> files = new ArrayList<String>();
        // dataFiles skips names starting with a dot or underscore, so markers and checksum files
        // don't count as output.
        for (File f : LocalHive.dataFiles(out, new TreeSet<File>()))
            files.add(out.toPath().relativize(f.toPath()).toString());
        // One file under extA, whose name carries the job date, the Driver date and order 101's
        // measurement id m1.
        assertEquals(Arrays.asList("extA/qry_20170102_20170101_m1-r-00000.bz2"), files);
        // lines picks the bz2 codec from the file name and decompresses the lines.
        List<String> lines = LocalHive.lines(out);
        Collections.sort(lines);
        // Each line is a URN and the index of its cohort and sid type: urnE, with the lowest
        // lookalike score of 101, is left out.
        assertEquals(Arrays.asList("urnA,11", "urnB,11", "urnC,12", "urnD,12"), lines);
    }
}
