/*
 * Writes LiftRecord Avro files by hand, with the users of one cohort split across files, and runs
 * InPanelUserTP in its own JVM. The check is that each cohort comes out as one record. With
 * clp.lookalike.max_sid_count at 3, order 101's four users are cut to three, and order 102's two
 * are kept whole.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumWriter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;

public class InPanelUserTPTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void regroupsEachCohortAndCapsIt() throws Exception {
        File in = new File(tmp.getRoot(), "matched");
        in.mkdirs();
        // Order 101 has s1 and s2 here, and s3 and s4 in the next file, so regrouping has to merge
        // records across both inputs.
        write(new File(in, "part-r-00000.avro"), record(101, "s1", "s2"), record(102, "s5"));
        write(new File(in, "part-r-00001.avro"), record(101, "s3"), record(101, "s4"), record(102, "s6"));

        File out = new File(tmp.getRoot(), "out");
        // Only this job runs; no Hive tables are needed, so LocalHive serves just to start the JVM
        // in the temporary folder.
        new LocalHive(tmp.getRoot()).run(InPanelUserTP.class, "-Dclp.date=20170116", "-Dmapreduce.reduce.tasks=1",
                "-Dclp.lookalike.max_sid_count=3",
                "-Dmapreduce.input.fileinputformat.inputdir=" + in,
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // The message of the size check is the whole record list, so a failure shows what was
        // written.
        List<String> records = UserEventAggregationTest.liftRecords(out);
        assertEquals(records.toString(), 2, records.size());
        String capped = records.get(0);
        // The regex accepts any three of s1 to s4, each paired with its own urn- URN, since the
        // test does not fix which user the cap drops.
        assertTrue(capped, capped.matches("2/101/gridA/100-200 \\[(s[1-4]=urn-s[1-4], ){2}s[1-4]=urn-s[1-4]\\]"));
        assertEquals("2/102/gridA/100-200 [s5=urn-s5, s6=urn-s6]", records.get(1));
    }

    /**
     * Builds one record of the given order's cohort, with each sid paired with the URN urn-
     * followed by that sid.
     */
    static LiftRecord record(long orderId, String... sids) {
        List<SidURNRecord> records = new ArrayList<SidURNRecord>();
        for (String sid : sids)
            records.add(new SidURNRecord(sid, "urn-" + sid));
        return LiftRecord.newBuilder().setCohort(LookalikeSqliteTest.cohort(2, orderId, "gridA", 100L, 200L))
                .setSids(records).build();
    }

    /**
     * Writes the records into one Avro container file with LiftRecord's schema; the try block
     * closes the writer, which finishes the file.
     */
    static void write(File file, LiftRecord... records) throws Exception {
        try (DataFileWriter<LiftRecord> writer = new DataFileWriter<LiftRecord>(new SpecificDatumWriter<LiftRecord>(LiftRecord.class))) {
            writer.create(LiftRecord.getClassSchema(), file);
            for (LiftRecord record : Arrays.asList(records))
                writer.append(record);
        }
    }
}
