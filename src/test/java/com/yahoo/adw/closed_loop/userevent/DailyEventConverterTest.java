/*
 * Runs DailyEventConverter through a local Hive against one SequenceFile of exposure-report events
 * plus the database that closedLoopDb prepares, then checks the merged per-sid output. The event
 * and values helpers build the input records. EventFiles writes them before the run and reads the
 * part files back, sorted, after it. The expected u2 line and the first u1 event appear nowhere in
 * the exposure file, so they reach the output from the tables the run reads.
 */
package com.yahoo.adw.closed_loop.userevent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.exposure_report.Event;
import com.yahoo.adw.exposure_report.EventPanelValues;
import com.yahoo.adw.exposure_report.PanelValue;
import com.yahoo.adw.exposure_report.UserId;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DailyEventConverterTest {
    /**
     * TemporaryFolder gives each test a fresh root, which holds the Hive files, the input and the
     * output, and is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Event event(int adSystemId, long orderId, long publisherId, String gender, int age, int device,
            long impressions, long time, String... segments) {
        Event event = new Event();
        event.setAdSystemId(adSystemId);
        event.setOrderId(orderId);
        event.setLineId(orderId - 80);
        event.setCreativeId(orderId - 70);
        event.setPublisherId(publisherId);
        event.setGender(gender);
        event.setAge(age);
        event.setDeviceTypeId(device);
        event.setImpressions(impressions);
        event.setClicks(1);
        event.setAdvertiserCost(1.5);
        event.setFirstSeenTimestamp(time);
        event.setTargetedSegments(new ArrayList<String>(asList(segments)));
        event.setF12_ustring("");
        event.setF18_ustring("");
        return event;
    }

    private static EventPanelValues values(Event... events) {
        return new EventPanelValues(new ArrayList<PanelValue>(), new ArrayList<Event>(asList(events)));
    }

    @Test
    public void mergesExposureReportEventsWithTheDspAggregate() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        String db = DailyDriverTest.closedLoopDb(hive);
        // The name follows the part-file pattern, and only its parent folder is handed to the run
        // as exposureReportDailyEventsPath.
        File exposures = new File(tmp.newFolder("exposure"), "part-r-00000");
        // Keys and values alternate: u1 carries three events and u4 carries one.
        EventFiles.write(exposures,
                new UserId("u1"), values(event(2, 102, 7, "Female", 40, 0, 6, 1483230000000L, "61", "x"),
                        event(1, 101, 41, "Male", 30, 2, 9, 1483230000000L),
                        event(3, 999, 43, "Male", 20, 3, 9, 1483230000000L)),
                new UserId("u4"), values(event(3, 103, 43, "Male", 20, 3, 4, 1483231000000L)));
        File out = new File(tmp.getRoot(), "daily");
        // One reduce task puts all output into a single part file. The argument after "--" reaches
        // the Tool itself, as EventFiles.CODEC explains.
        hive.run(DailyEventConverter.class, "-Dclp.source_database=default", "-Dclp.date=20170101",
                "-Dclp.partners=extA", "-Dclp.dsp_agg_table=dsp_agg", "-Dclp.closed_loop_db=" + db,
                "-Dclp.exposureReportDailyEventsPath=" + exposures.getParent(), "-Dmapreduce.reduce.tasks=1",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out, "--", EventFiles.CODEC);

        // Metrics read day:impressionTime:impressions:clicks:revenue. For u4, the first-seen time
        // 1483231000000 and the 4 impressions pass through unchanged, and with no segments given
        // the last event field is -1. The order-999 event written for u1 has no line here.
        assertEquals(asList(
                "u1 [urn1@gridA] 1/11/101/21/31/2/1/2/41/51 [1:1483232400000:8:1:1.0]"
                        + " 2/102/102/22/32/3/2/-1/2/61 [1:1483230000000:6:1:1.5]",
                "u2 [] 1/11/101/21/31/2/1/2/41/51 [1:1483232400000:2:0:0.25]",
                "u4 [] 3/103/103/23/33/1/1/3/43/-1 [1:1483231000000:4:1:1.5]"),
                EventFiles.read(out));
    }
}
