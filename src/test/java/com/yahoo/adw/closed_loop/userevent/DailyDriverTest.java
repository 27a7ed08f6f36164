/*
 * Runs DailyDriver for 20170101 over the dsp, curveball and APT aggregate tables and checks the
 * per-user event lines read back from its output. closedLoopDb must come after the test queues its
 * own rows, since it adds the shared tables and then runs them all with hive() before building
 * ClosedLoop.db. The expected lines show several effects. Events of orders without a setup are
 * dropped, and rows of one key are summed. Only extA panel ids are attached, and only the APT
 * partition for the run day is read.
 */
package com.yahoo.adw.closed_loop.userevent;

import static com.yahoo.adw.closed_loop.LocalHive.items;
import static com.yahoo.adw.closed_loop.LocalHive.row;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.sqlite.Driver;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DailyDriverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loads dsp_agg and panel_id_mapping with the rows queued before, then makes ClosedLoop.db with setups
     * for order 101 on YAMP, 102 on GEMINI and 103 on APT (panel gridA of extA); returns its path.
     */
    static String closedLoopDb(LocalHive hive) throws Exception {
        // Order 109 in dsp_agg has no setup here, and its 9, 9, 9.0 row is missing from the
        // expected output.
        hive.load("panel_meta", null, row("Partner A", "extA", "Panel A", "gridA", true))
            .load("clp_partner_measurement", "dt='20170101'",
                row(101, "Partner A", "Active", "YAMP", "m1", "Cohort Conversion"),
                row(102, "Partner A", "Active", "GEMINI", "m2", "Cohort Conversion"),
                row(103, "Partner A", "Active", "APT", "m3", "Cohort Conversion"))
            .load("apt_d_device", null, row("7", "tablet", "Device/Mobile/Tablets"))
            .load("panel_id_mapping", "ext_partner='extA'", row("u1", "urn1", "gridA"), row("u3", "urn3", "gridA"))
            .load("panel_id_mapping", "ext_partner='extB'", row("u2", "urnB", "gridB"))
            .load("dsp_agg", "hour_id='2017010105'",
                row("u1", "bt1", 11, 101, 21, 31, 30, 1, 2, 41, "51", 1483232400000L, 5, 1, 0.5),
                row(null, "u2", 11, 101, 21, 31, 30, 1, 2, 41, "51", 1483232400000L, 2, 0, 0.25),
                row("u1", null, 11, 101, 21, 31, 30, 1, 2, 41, "51", 1483232400000L, 3, 0, 0.5),
                row("u1", null, 11, 109, 21, 31, 30, 1, 2, 41, "51", 1483232400000L, 9, 9, 9.0));
        // Runs every queued load, the caller's included, before Driver reads the tables.
        hive.hive();
        File out = new File(hive.dir, "db");
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);
        return new File(out, "ClosedLoop.db").getAbsolutePath();
    }

    @Test
    public void joinsTheDaysAggregatesWithThePanelIds() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // u2's row is on order 109, which has no setup, and it is absent from the expected output.
        hive.load("curveball_agg", "dt='20170101'",
                row("u1", 102, 22, 32, "7", items("61", "62"), 5115095, 3.0, 10, 2, 40, "F"),
                row("u2", 109, 22, 32, "7", items("61"), 5115095, 3.0, 10, 2, 40, "F"))
            .load("apt_agg", "dt='201701010100'", row("u2", "13", "103", "23", "33", "20", "2006501", "7", "43", 4, 1, 2.5),
                row("u4", "13", "103", "23", "33", "20", null, "7", "43", 4, 1, 2.5))
            .load("panel_id_mapping", "ext_partner='extA'", row("u4", null, "gridA"))
            .load("apt_agg", "dt='201701020100'", row("u2", "13", "103", "23", "33", "20", "2006501", "7", "43", 9, 9, 9.0));
        // Called after the test's loads so they run in the same hive() pass.
        String db = closedLoopDb(hive);
        File out = new File(tmp.getRoot(), "daily");
        // Only extA is listed in clp.partners, so u2's extB mapping is not attached and u2 prints
        // with [].
        hive.run(DailyDriver.class, "-Dclp.source_database=default", "-Dclp.date=20170101", "-Dclp.partners=extA",
                "-Dclp.dsp_agg_table=dsp_agg", "-Dclp.curveball_agg_table=curveball_agg", "-Dclp.apt_agg_table=apt_agg",
                "-Dclp.closed_loop_db=" + db, "-Dmapreduce.reduce.tasks=1",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out, "--", EventFiles.CODEC);

        assertEquals(asList(
                "u1 [urn1@gridA] 1/11/101/21/31/2/1/2/41/51 [1:1483232400000:8:1:1.0]"
                        + " 2/102/102/22/32/3/2/3/2/61 [1:1483228800000:5:1:1.5]"
                        + " 2/102/102/22/32/3/2/3/2/62 [1:1483228800000:5:1:1.5]",
                "u2 [] 1/11/101/21/31/2/1/2/41/51 [1:1483232400000:2:0:0.25]"
                        + " 3/13/103/23/33/1/1/3/43/-1 [1:1483228800000:4:1:2.5]",
                "u4 [@gridA] 3/13/103/23/33/1/-1/3/43/-1 [1:1483228800000:4:1:2.5]"),
                EventFiles.read(out));
    }
}
