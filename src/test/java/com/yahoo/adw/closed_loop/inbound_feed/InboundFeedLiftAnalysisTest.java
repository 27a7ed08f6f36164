/*
 * Loads lookalike cohort details, ARGUS partner inbound rows and outbound users into a local
 * warehouse, then runs InboundFeedLiftAnalysis. The test then reads both the Hive lift report
 * partition and the CSV copy. Each cohort index links a cohort to its partner CP and CNP rows and
 * to its outbound users.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;

public class InboundFeedLiftAnalysisTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsCohortsPartnerResultsAndOutboundUserCounts() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // The two timestamps are the epoch milliseconds of 2017-01-01 and 2017-02-01 at midnight
        // UTC, which are the start and end strings checked below. The last field is the cohort
        // index, which ties these rows to the inbound and outbound rows.
        hive.load("clp_lookalike_cohort_details", "dt='20170101'",
                row(1, 100, "gridP", 1483228800000L, 1485907200000L, "seed", 21),
                row(1, 100, "gridP", 1483228800000L, 1485907200000L, "lookalike", 22),
                row(2, 200, "gridQ", 1483228800000L, 1485907200000L, "seed", 23))
            .load("clp_partner_inbound", "dt='20170101', ext_partner='ARGUS'",
                row(21, "CP", 1, 4, 40.5, 2),
                row(21, "CNP", 2, 6, 60.25, 3),
                row(22, "CNP", 0, 1, 9.5, 1))
            .load("clp_outbound", "dt='20170101', ext_partner='ARGUS'",
                row("u1", 21), row("u2", 21), row("u3", 22), row("u4", 23))
            .hive();
        File csv = new File(tmp.getRoot(), "csv");
        // The job's JVM runs in UTC, so the millisecond times format as the expected start and end
        // strings whatever the zone of the host.
        hive.jvmOptions.add("-Duser.timezone=UTC");
        hive.run(InboundFeedLiftAnalysis.class, "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dclp.ext_partner=ARGUS", "-Dmapreduce.reduce.tasks=1",
                "-Dclp.clp_lift_report_csv_path=" + new File(csv, "lift"));

        String start = "2017-01-01 00:00:00", end = "2017-02-01 00:00:00";
        List<String> rows = LocalHive.lines(new File(tmp.getRoot(), "warehouse/clp_partner_lift_report/dt=20170101/ext_partner=ARGUS"));
        Collections.sort(rows);
        // The seed row of index 21 carries its CP values 1, 4, 40.5, 2, then its CNP values 2, 6,
        // 60.25, 3, then 2 outbound users (u1, u2). The lookalike row of index 22 has no CP row,
        // so it shows zeros, then its CNP values, then 1 user. Index 23 has an outbound user but
        // no inbound row, and gets no output row.
        assertEquals(Arrays.asList(
                row(1, 100, start, end, -1, "lookalike", "", "", "gridP", 0, 0, 0.0, 0, 0, 1, 9.5, 1, 1),
                row(1, 100, start, end, -1, "seed", "", "", "gridP", 1, 4, 40.5, 2, 2, 6, 60.25, 3, 2)), rows);
        List<String> lines = LocalHive.lines(csv);
        Collections.sort(lines);
        // The CSV lines hold the same fields joined by commas, followed by Yahoo and the run date.
        assertEquals(Arrays.asList(
                "1,100," + start + "," + end + ",-1,lookalike,,,gridP,0,0,0.0,0,0,1,9.5,1,1,Yahoo,20170101",
                "1,100," + start + "," + end + ",-1,seed,,,gridP,1,4,40.5,2,2,6,60.25,3,2,Yahoo,20170101"), lines);
    }
}
