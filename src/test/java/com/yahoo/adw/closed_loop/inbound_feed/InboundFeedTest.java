/*
 * Loads dimension metrics and partner inbound rows into a local warehouse, runs InboundFeed for
 * ARGUS, and checks the Hive report partition and the CSV output. Rows are joined on the cohort
 * index, the twelfth field of a metrics row. Inbound rows from another partner's partition, or
 * with an index that has no metrics row, do not appear in the output.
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

public class InboundFeedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsPartnerCpAndCnpWithDimensionMetricsPerIndex() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // The indexes are 11, 12 and 13; the six values after the 5 are the metrics that pass into
        // the report.
        hive.load("clp_dimension_metrics", "dt='20170101'",
                row(1, 100, 3, 200, 0, 0, 0, 0, 0, 0, 0, 11, 5, 1000, 10, 2.5, 500, 5, 1.5),
                row(1, 100, 1, 0, 300, 0, 0, 0, 0, 0, 0, 12, 5, 2000, 20, 4.0, 100, 1, 0.5),
                row(1, 100, 2, 0, 0, 0, 0, 0, 0, 0, 0, 13, 5, 3000, 30, 6.0, 300, 3, 1.0))
            .load("clp_partner_inbound", "dt='20170101', ext_partner='ARGUS'",
                row(11, "CP", 1, 4, 40.5, 2),
                row(11, "CNP", 2, 6, 60.25, 3),
                row(12, "cp", 0, 1, 9.5, 1),
                row(14, "CP", 1, 7, 70.0, 7))
            .load("clp_partner_inbound", "dt='20170101', ext_partner='OTHER'",
                row(12, "CNP", 1, 8, 80.0, 8))
            .hive();
        File csv = new File(tmp.getRoot(), "csv");
        hive.run(InboundFeed.class, "-Dclp.database=default", "-Dclp.date=20170101", "-Dclp.ext_partner=ARGUS",
                "-Dmapreduce.reduce.tasks=1", "-Dclp.clp_report_csv_path=" + new File(csv, "report"));

        List<String> rows = LocalHive.lines(new File(tmp.getRoot(), "warehouse/clp_partner_report/dt=20170101/ext_partner=ARGUS"));
        Collections.sort(rows);
        // Index 13 has no inbound row and index 14 has no metrics row, so only indexes 11 and 12
        // appear. The report rows drop the index and the 5 after it.
        assertEquals(Arrays.asList(
                row(1, 100, 1, 0, 300, 0, 0, 0, 0, 0, 0, 2000, 20, 4.0, 100, 1, 0.5, 0, 1, 9.5, 1, 0, 0, 0.0, 0),
                row(1, 100, 3, 200, 0, 0, 0, 0, 0, 0, 0, 1000, 10, 2.5, 500, 5, 1.5, 1, 4, 40.5, 2, 2, 6, 60.25, 3)), rows);
        List<String> lines = LocalHive.lines(csv);
        Collections.sort(lines);
        // In the CSV, dimension columns after the third are blank where they are zero: 200 and 300
        // stay, and the 0s become empty.
        assertEquals(Arrays.asList(
                "1,100,1,,300,,,,,,,2000,20,4.0,100,1,0.5,0,1,9.5,1,1,0,0,0.0,0,0,Yahoo,20170101",
                "1,100,3,200,,,,,,,,1000,10,2.5,500,5,1.5,1,4,40.5,2,6,2,6,60.25,3,9,Yahoo,20170101"), lines);
    }
}
