/*
 * Runs the legacy outbound jobs in sequence over one shared warehouse, each test using what the
 * one before left behind. DimGroupIndexer numbers the feed's (dimgrp_id, bucket) segments and
 * counts their users. OutboundLookup keeps the segments at or above a threshold in a SQLite file.
 * OutboundPartnerFeed writes user and index lines per partner and merchant, and OrderFiles moves
 * and renumbers those files. Because the tests share state, their order is set by the a_ to d_
 * name prefixes under NAME_ASCENDING.
 */
package com.yahoo.adw.closed_loop.outbound;

import static com.yahoo.adw.closed_loop.LocalHive.lines;
import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.sqlite.OutboundLookup;
import com.yahoo.adw.closed_loop.sqlite.OutboundLookupCache;

/**
 * The legacy outbound chain, one test per job in run order, each on the output of the one before:
 * DimGroupIndexer, OutboundLookup, OutboundPartnerFeed, OrderFiles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OutboundPartnerFeedTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Loaded once; later tests read tables and folders that earlier tests wrote into it.
     */
    static LocalHive hive;
    /**
     * Options every job takes; args appends job-specific ones after them.
     */
    static final String[] KEYS = {"-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101"};

    @BeforeClass
    public static void load() throws Exception {
        // u7's dimgrp_id "bad" appears in none of the expected outputs below.
        hive = new LocalHive(tmp.getRoot());
        // p_val, ext_partner, dimgrp_id, bucket
        hive.load("clp_outbound_feed", "dt='20170101'",
                row("u1", "extA", "1_100", 0), row("u2", "extA", "1_100", 0), row("u3", "extA", "1_100", 1),
                row("u4", "extB", "2_200", 0), row("u5", "extB", "2_200", 0), row("u6", "extB", "1_100", 0),
                row("u7", "extA", "bad", 0))
            .load("clp_measurement_panel", "dt='20170101'",
                row(1, "extA", 100, "m1"), row(1, "extB", 100, "m3"), row(2, "extB", 200, "m2"))
            .hive();
    }

    /**
     * Copies KEYS into a longer array and appends the extras; args("x") gives the three KEYS
     * followed by "x".
     */
    static String[] args(String... more) {
        String[] all = Arrays.copyOf(KEYS, KEYS.length + more.length);
        System.arraycopy(more, 0, all, KEYS.length, more.length);
        return all;
    }

    @Test
    public void a_dimGroupIndexerCountsAndNumbersSegments() throws Exception {
        // Rows are (dimgrp_id, bucket, index, count): 1_100/0 holds u1, u2 and u6 for a count of
        // 3. 1_100/1 holds u3 for 1, and 2_200/0 holds u4 and u5 for 2, with indexes 1 to 3 in
        // that sorted order.
        hive.run(DimGroupIndexer.class, KEYS);
        assertEquals(Arrays.asList(row("1_100", 0, 1, 3), row("1_100", 1, 2, 1), row("2_200", 0, 3, 2)),
                lines(new File(tmp.getRoot(), "warehouse/clp_dimgroup_index/dt=20170101")));
    }

    @Test
    public void b_outboundLookupDropsSegmentsUnderThreshold() throws Exception {
        // With a threshold of 2, the segment counted 1 is dropped while counts 3 and 2 are kept,
        // so a count equal to the threshold passes.
        hive.run(OutboundLookup.class, args("-Dclp.segment_threshold=2",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + new File(tmp.getRoot(), "lookup")));
        String db = new File(tmp.getRoot(), "lookup/OutboundLookup.db").getPath();
        OutboundLookupCache.DimGroupIndex index = new OutboundLookupCache.DimGroupIndex(db);
        assertEquals(Integer.valueOf(1), index.getIndex("1_100", 0));
        assertNull("count 1 under threshold 2", index.getIndex("1_100", 1));
        assertEquals(Integer.valueOf(3), index.getIndex("2_200", 0));
        // The same database also holds the merchant lookup, keyed by the three leading columns of
        // clp_measurement_panel.
        OutboundLookupCache.MeasurementPanel panel = new OutboundLookupCache.MeasurementPanel(db);
        assertEquals("m1", panel.getMerchantId(1, "extA", 100L));
        assertEquals("m3", panel.getMerchantId(1, "extB", 100L));
        assertEquals("m2", panel.getMerchantId(2, "extB", 200L));
    }

    @Test
    public void c_outboundPartnerFeedWritesUrnIndexPerPartnerAndMerchant() throws Exception {
        File feed = new File(tmp.getRoot(), "feed");
        // Uses the lookup file from the previous test and one reducer, so each merchant gets a
        // single -r-00000 part.
        hive.run(OutboundPartnerFeed.class, args("-Dmapreduce.reduce.tasks=1",
                "-Dclp.outbound_lookup_db=" + new File(tmp.getRoot(), "lookup/OutboundLookup.db"),
                "-Dmapreduce.output.fileoutputformat.outputdir=" + feed));
        // u3's segment was dropped by the threshold, so extA gets only u1 and u2 with index 1.
        assertEquals(Arrays.asList("u1,1", "u2,1"), lines(new File(feed, "extA/qry_20170101_m1-r-00000.bz2")));
        assertEquals(Arrays.asList("u4,3", "u5,3"), lines(new File(feed, "extB/qry_20170101_m2-r-00000.bz2")));
        // u6 is on extB with dimgrp 1_100, which maps to merchant m3 rather than m1.
        assertEquals(Arrays.asList("u6,1"), lines(new File(feed, "extB/qry_20170101_m3-r-00000.bz2")));
        // Five lines in all: u1, u2, u4, u5 and u6, with nothing for u3 or u7.
        assertEquals(5, lines(feed).size());
    }

    @Test
    public void d_orderFilesNumbersEachPartnersFiles() throws Exception {
        // OrderFiles keeps no static state and does not exit, so its main runs in this JVM.
        File feed = new File(tmp.getRoot(), "feed"), ordered = new File(tmp.getRoot(), "ordered");
        OrderFiles.main(new String[] {"-sourceRoot", feed.getPath(), "-targetRoot", ordered.getPath()});
        // Renamed files end in _n_total, numbering each partner's files: extA has one, so m1
        // becomes _1_1.
        assertArrayEquals(new String[] {"_SUCCESS", "qry_20170101_m1_1_1.bz2"}, names(new File(ordered, "extA")));
        assertArrayEquals(new String[] {"_SUCCESS", "qry_20170101_m2_1_2.bz2", "qry_20170101_m3_2_2.bz2"},
                names(new File(ordered, "extB")));
        // The content moves unchanged, and the empty feed folder shows the files were moved rather
        // than copied.
        assertEquals(Arrays.asList("u6,1"), lines(new File(ordered, "extB/qry_20170101_m3_2_2.bz2")));
        assertEquals(0, lines(feed).size());
    }

    static String[] names(File dir) {
        // Names starting with a dot are skipped and the rest sorted, so the arrays compare in a
        // fixed order.
        String[] names = dir.list((d, name) -> !name.startsWith("."));
        Arrays.sort(names);
        return names;
    }
}
