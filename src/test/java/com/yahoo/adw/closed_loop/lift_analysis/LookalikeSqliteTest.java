/*
 * Builds one small warehouse, runs each lookalike SQLite job for date 20170116, and reads the file
 * it writes through the matching cache reader. The class setup loads two partitions of each table,
 * 20170116 and 20170115. Each test can then check that only rows of the requested date reach the
 * file. Both tests share one LocalHive and temporary folder but write to separate subfolders, so
 * neither depends on the other having run.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;
import com.yahoo.adw.closed_loop.mr.LiftCohort;
import com.yahoo.adw.closed_loop.mr.LookalikeOrderIndexValue;
import com.yahoo.adw.closed_loop.mr.OrderInfo;
import com.yahoo.adw.closed_loop.mr.TimeRange;
import com.yahoo.adw.closed_loop.sqlite.LookalikeCohortCache;
import com.yahoo.adw.closed_loop.sqlite.LookalikeOrderCache;

/** LookalikeOrderSqlite and LookalikeCohortSqlite over one warehouse: each file as its cache loads it. */
public class LookalikeSqliteTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Filled once by loadTables and then only read by both tests.
     */
    static LocalHive hive;

    @BeforeClass
    public static void loadTables() throws Exception {
        hive = new LocalHive(tmp.getRoot());
        // Order 103 sits alone in the dt=20170115 partition, so the tests can expect it to be
        // missing from the 20170116 output.
        hive.load("clp_lookalike_order_details", "dt='20170116'",
                row(2, 101, "20170101", "20170301", 30, "Partner A", "gridPA", "gridA"),
                row(1, 102, "20161201", "20161231", 16, "Partner B", "gridPB", "gridB"))
            .load("clp_lookalike_order_details", "dt='20170115'",
                row(2, 103, "20170101", "20170201", 7, "Partner A", "gridPA", "gridA"))
            .load("clp_lookalike_cohort_details", "dt='20170116'",
                row(2, 101, "gridA", 1483228800000L, 1484524800000L, "seed", 7),
                row(2, 101, "gridA", 1483228800000L, 1484524800000L, "lookalike", 8),
                row(1, 102, "gridB", 1480550400000L, 1483142400000L, "seed", 9))
            .load("clp_lookalike_cohort_details", "dt='20170115'",
                row(2, 103, "gridA", 1483228800000L, 1484524800000L, "seed", 10))
            .hive();
    }

    @Test
    public void orderFileHoldsTheDaysOrders() throws Exception {
        File out = new File(tmp.getRoot(), "order");
        // clp.date picks the partition to read; the output folder is where the job leaves
        // LookalikeOrder.db.
        hive.run(LookalikeOrderSqlite.class, "-Dclp.database=default", "-Dclp.date=20170116",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // The reader opens the job's SQLite file by path, the same way the cache loads it.
        LookalikeOrderCache.OrderDetail orders = new LookalikeOrderCache.OrderDetail(new File(out, "LookalikeOrder.db").getPath());
        assertEquals(new OrderInfo("20170101", "20170301", 30), orders.getOrderInfo(2, 101L));
        assertEquals(new OrderInfo("20161201", "20161231", 16), orders.getOrderInfo(1, 102L));
        // Order 103 has the same ad system and dates as 101 but a different partition, so null
        // here means the date filter excluded it, not a key mismatch.
        assertNull("other partition", orders.getOrderInfo(2, 103L));
    }

    @Test
    public void cohortFileHoldsTheDaysCohortsWithTheirIndex() throws Exception {
        File out = new File(tmp.getRoot(), "cohort");
        hive.run(LookalikeCohortSqlite.class, "-Dclp.database=default", "-Dclp.date=20170116",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        // LookalikeCohort.db holds one index per cohort and cohort kind.
        LookalikeCohortCache.Index index = new LookalikeCohortCache.Index(new File(out, "LookalikeCohort.db").getPath());
        LiftCohort a = cohort(2, 101L, "gridA", 1483228800000L, 1484524800000L);
        // Order 101 has a seed row with 7 and a lookalike row with 8 under the same cohort, so the
        // kind argument alone selects between them.
        assertEquals(new LookalikeOrderIndexValue(7L), index.getIndex(a, LookalikeCohortCache.Index.SEED_COHORT));
        assertEquals(new LookalikeOrderIndexValue(8L), index.getIndex(a, LookalikeCohortCache.Index.LOOKALIKE_COHORT));
        LiftCohort b = cohort(1, 102L, "gridB", 1480550400000L, 1483142400000L);
        assertEquals(new LookalikeOrderIndexValue(9L), index.getIndex(b, LookalikeCohortCache.Index.SEED_COHORT));
        // Order 102 was loaded with a seed row only, so its lookalike lookup gives null rather
        // than some default index.
        assertNull(index.getIndex(b, LookalikeCohortCache.Index.LOOKALIKE_COHORT));
        assertNull("other partition", index.getIndex(cohort(2, 103L, "gridA", 1483228800000L, 1484524800000L), "seed"));
    }

    /**
     * Builds the lookup key from the same fields the cohort rows carry: ad system, order, grid and
     * the start and end of the lift time.
     */
    static LiftCohort cohort(int adSystemId, long orderId, String grid, long startTs, long endTs) {
        return LiftCohort.newBuilder().setAdSystemId(adSystemId).setOrderId(orderId).setPanelGridName(grid)
                .setLiftTime(new TimeRange(startTs, endTs)).build();
    }
}
