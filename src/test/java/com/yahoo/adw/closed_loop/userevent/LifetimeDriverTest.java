/*
 * Checks how LifetimeDriver merges one day of user events into the lifetime store and ages that
 * store. Each test writes lifetime and daily SequenceFiles under the temporary root through
 * EventFiles. run then points the driver at those folders with a chosen retention and returns the
 * output folder for EventFiles.read. The expected lines show lifetime metrics moved one day older,
 * daily metrics kept at day 1, and panels taken from the daily record.
 */
package com.yahoo.adw.closed_loop.userevent;

import static com.yahoo.adw.closed_loop.userevent.EventFiles.event;
import static com.yahoo.adw.closed_loop.userevent.EventFiles.metric;
import static com.yahoo.adw.closed_loop.userevent.EventFiles.panel;
import static com.yahoo.adw.closed_loop.userevent.EventFiles.values;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.mr.SidKey;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LifetimeDriverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test creates the daily and lifetime folders named here before calling. The retention is
     * passed as a whole argument so each test can choose its own value.
     */
    private File run(String retention) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        new LocalHive(tmp.getRoot()).run(LifetimeDriver.class, "-Dclp.date=20170102", "-Dmapreduce.reduce.tasks=1", retention,
                "-Dclp.daily_events_path=" + new File(tmp.getRoot(), "daily"),
                "-Dclp.lifetime_events_path=" + new File(tmp.getRoot(), "lifetime"),
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out, "--", EventFiles.CODEC);
        return out;
    }

    @Test
    public void mergesTheDayIntoTheAgedLifetimeStore() throws Exception {
        // The empty sid is an ordinary key here: it is carried through to the output and sorts
        // before every other line.
        EventFiles.write(new File(tmp.newFolder("lifetime"), "part-r-00000"),
                new SidKey(""), values(emptyList(), event(104, metric(1, 1000, 7))),
                new SidKey("u1"), values(emptyList(), event(101, metric(1, 1000, 5))));
        EventFiles.write(new File(tmp.newFolder("daily"), "part-r-00000"),
                new SidKey(""), values(asList(panel("urn0", "gridA")), event(104, metric(1, 2000, 8))),
                new SidKey("u1"), values(asList(panel("urn1", "gridA")), event(101, metric(1, 2000, 3))),
                new SidKey("u2"), values(asList(panel("urn2", "gridA")), event(102, metric(1, 2000, 4))));

        // For u1, the lifetime metric at day 1, time 1000, 5 impressions comes out as day 2, while
        // the daily metric at day 1, time 2000, 3 impressions stays at day 1. u2 exists only in
        // the daily file and keeps its single metric. A retention of 150 keeps all of them.
        assertEquals(asList(
                " [urn0@gridA] 2/-1/104/-1/-1/-1/-1/-1/-1/-1 [1:2000:8:0:0.0, 2:1000:7:0:0.0]",
                "u1 [urn1@gridA] 2/-1/101/-1/-1/-1/-1/-1/-1/-1 [1:2000:3:0:0.0, 2:1000:5:0:0.0]",
                "u2 [urn2@gridA] 2/-1/102/-1/-1/-1/-1/-1/-1/-1 [1:2000:4:0:0.0]"),
                EventFiles.read(run("-Dclp.lifetime_events_retention=150")));
    }

    @Test
    public void dropsMetricsAgedPastTheRetention() throws Exception {
        // An empty daily folder gives the driver a day with no events, so only ageing and
        // retention act on the lifetime records.
        tmp.newFolder("daily");
        EventFiles.write(new File(tmp.newFolder("lifetime"), "part-r-00000"),
                new SidKey("u1"), values(emptyList(),
                        event(101, metric(1, 1000, 5), metric(2, 500, 6)), event(103, metric(2, 500, 1))),
                new SidKey("u3"), values(emptyList(), event(101, metric(2, 500, 2))));

        // With retention 2, u1's day-1 metric becomes day 2 and stays, while its day-2 metrics
        // would become day 3 and go. Event 103 is then left with no metrics and is dropped, and u3
        // loses its only metric and disappears entirely.
        assertEquals(asList("u1 [] 2/-1/101/-1/-1/-1/-1/-1/-1/-1 [2:1000:5:0:0.0]"),
                EventFiles.read(run("-Dclp.lifetime_events_retention=2")));
    }
}
