/*
 * Loads panel id mappings into Hive, writes lookalike, TP-exposed and any-exposed Avro inputs, and
 * runs LookalikePanelUsers for extA. The test then checks the seed and lookalike SidCohorts it
 * writes. The static helpers cohort and avro are also used by LookalikeOutboundTest.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.mr.CohortURNRecord;
import com.yahoo.adw.closed_loop.mr.LiftCohort;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.SidCohorts;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;
import com.yahoo.adw.closed_loop.mr.TimeRange;
import com.yahoo.adw.closed_loop.mr.UserExpansionPayload;

public class LookalikePanelUsersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static LiftCohort cohort(long orderId) {
        // Ad system 1, gridA, and a fixed window whose start is 2017-01-01 UTC in epoch
        // milliseconds.
        return new LiftCohort(1, orderId, "gridA", new TimeRange(1483228800000L, 1490918400000L));
    }

    /** The cohort of an order whose lift window runs between two days counted from 2017-01-01. */
    static LiftCohort cohort(long orderId, long startDay, long endDay) {
        // A day is 86400000 ms, so cohort(101, 60, 75) runs from 1488412800000 to 1489708800000. A
        // different day pair gives a different cohort of the same order.
        return new LiftCohort(1, orderId, "gridA", new TimeRange(1483228800000L + startDay * 86400000L, 1483228800000L + endDay * 86400000L));
    }

    static LiftRecord exposed(String sid, LiftCohort cohort) {
        // One exposed user of the cohort, whose URN x does not matter here.
        return new LiftRecord(cohort, Arrays.asList(new SidURNRecord(sid, "x")));
    }

    @SafeVarargs
    static <T extends SpecificRecord> File avro(File file, T... records) throws IOException {
        file.getParentFile().mkdirs();
        try (DataFileWriter<T> writer = new DataFileWriter<T>(new SpecificDatumWriter<T>(records[0].getSchema()))) {
            writer.create(records[0].getSchema(), file);
            for (T record : records)
                writer.append(record);
        }
        return file;
    }

    /** Every SidCohorts of a folder, one "sid order/score/URN ..." line each. */
    static TreeSet<String> sidCohorts(File dir) throws IOException {
        TreeSet<String> found = new TreeSet<String>();
        for (File file : LocalHive.dataFiles(dir, new TreeSet<File>())) {
            // Every data file under the folder is read as SidCohorts.
            try (DataFileReader<SidCohorts> reader = new DataFileReader<SidCohorts>(file, new SpecificDatumReader<SidCohorts>(SidCohorts.class))) {
                for (SidCohorts sc : reader) {
                    TreeSet<String> cohorts = new TreeSet<String>();
                    // Each entry becomes order/score/URN, and the TreeSet sorts the entries so
                    // that one sid's line does not depend on input order.
                    for (CohortURNRecord r : sc.getCohortURNs())
                        cohorts.add(r.getCohort().getOrderId() + "/" + r.getScore() + "/" + r.getURN());
                    // The outer TreeSet sorts the lines and would merge two identical ones.
                    found.add(sc.getSid() + " " + String.join(" ", cohorts));
                }
            }
        }
        return found;
    }

    @Test
    public void joinsPanelLookalikeAndExposedUsers() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // s1, s2, s3 and s6 are in extA's panel on gridA; s5 is mapped only under extZ.
        hive.load("panel_id_mapping", "ext_partner='extA'",
                row("s1", "urn1", "gridA"), row("s2", "urn2", "gridA"), row("s3", "urn3", "gridA"), row("s6", "urn6", "gridA"))
            .load("panel_id_mapping", "ext_partner='extZ'", row("s5", "urn5", "gridA"))
            .hive();
        File in = new File(tmp.getRoot(), "in");
        // Order 101 with score 5 lists s1, s2 and s5; order 102 with score 3 lists s1 and s3. The
        // cohort of 101's days 60 to 75, with score 4, lists s6 alone.
        avro(new File(in, "lookalike/la.avro"),
                new UserExpansionPayload(cohort(101), 5, Arrays.asList("s1", "s2", "s5")),
                new UserExpansionPayload(cohort(102), 3, Arrays.asList("s1", "s3")),
                new UserExpansionPayload(cohort(101, 60, 75), 4, Arrays.asList("s6")));
        // s3 is TP-exposed to 101, under the URN tpUrn3 that the seed output carries.
        avro(new File(in, "tp/tp.avro"),
                new LiftRecord(cohort(101), Arrays.asList(new SidURNRecord("s3", "tpUrn3"))));
        // s2 and s3 are exposed to 101's fixed-window cohort. Among the s6 entries, only one has
        // both order 101 and the days 60 to 75 window; the others differ in order, in window, or
        // in both.
        avro(new File(in, "any/any.avro"),
                new LiftRecord(cohort(101), Arrays.asList(new SidURNRecord("s2", "x"), new SidURNRecord("s3", "x"))),
                // windows whose times lie far apart, and orders far apart, among them s6's of 101 days 60-75
                exposed("s6", cohort(101, 90, 120)), exposed("s6", cohort(101, 90, 180)),
                exposed("s6", cohort(3000000101L, 30, 120)), exposed("s6", cohort(3000000101L, 60, 90)),
                exposed("s6", cohort(3000000101L, 60, 120)), exposed("s6", cohort(101, 30, 120)),
                exposed("s6", cohort(101, 60, 75)), exposed("s6", cohort(101, 0, 60)));
        File out = new File(tmp.getRoot(), "out");
        // The three inputs are given as separate paths, and the job writes seed and lookalike
        // folders under out.
        hive.run(LookalikePanelUsers.class, "-Dclp.source_database=default", "-Dclp.date=20170101",
                "-Dclp.partners=extA", "-Dmapreduce.reduce.tasks=1",
                "-Dclp.lookalike_sid_data_path=" + new File(in, "lookalike"),
                "-Dclp.tp_exposed_sid_data_path=" + new File(in, "tp"),
                "-Dclp.any_exposed_sid_data_path=" + new File(in, "any"),
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // s3 is a seed of 101 (TP URN, score 0); s2, exposed to 101, is left out of 101's
        // lookalikes, as s6 is of 101's days 60-75; s5 is in no panel of extA; each lookalike score
        // counts once.
        assertEquals(Arrays.asList("s3 101/0/tpUrn3"), List.copyOf(sidCohorts(new File(out, "seed"))));
        // s1 is a lookalike of both 101 and 102 and comes out as one line. Its URN urn1 comes from
        // the panel mapping, not from the lookalike input.
        assertEquals(Arrays.asList("s1 101/5/urn1 102/3/urn1", "s3 102/3/urn3"),
                List.copyOf(sidCohorts(new File(out, "lookalike"))));
    }
}
