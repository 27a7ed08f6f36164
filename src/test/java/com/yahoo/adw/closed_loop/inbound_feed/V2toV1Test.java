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

public class V2toV1Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aggregatesRecencyRowsIntoOneV1Line() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // Fields are the 11 dimensions, then 14 values; the first two rows have recency 1 and 3.
        hive.load("clp_report", "dt='20170101'",
                row(1, 100, 1, 200, 0, 0, 0, 0, 0, 0, 0, 100, 2, 1.0, 50, 1, 0.5, 1, 2, 20.0, 1, 1, 4, 40.0, 2),
                row(1, 100, 3, 200, 0, 0, 0, 0, 0, 0, 0, 300, 4, 3.0, 150, 3, 1.5, 1, 2, 10.0, 3, 1, 4, 20.0, 2),
                row(2, 100, 1, 0, 0, 0, 0, 0, 0, 1, 0, 10, 0, 0.0, 0, 0, 0.0, 0, 0, 0.0, 0, 0, 0, 0.0, 0))
            .hive();
        File out = new File(tmp.getRoot(), "out");
        hive.run(V2toV1.class, "-Dclp.database=default", "-Dclp.date=20170101", "-Dmapreduce.reduce.tasks=1",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        List<String> lines = LocalHive.lines(out);
        Collections.sort(lines);
        // Sorting makes the check independent of the order in which the lines were written.
        assertEquals(Arrays.asList(
                "1_100_200,600,400,10,6.0,4.0,0,60.0,8,7.5,0.5,0.06666666666666667,2.0,30.0,4,7.5,1.0,0.13333333333333333,2.5,4,4,Yahoo,20170101",
                "2_100_D_5199421,10,10,0,0.0,0.0,0,0.0,0,0.0,0.0,0.0,0.0,0.0,0,0.0,0.0,0.0,0.0,0,0,Yahoo,20170101"), lines);
    }
}
