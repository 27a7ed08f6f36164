/*
 * Checks which partner setups Driver copies into ClosedLoop.db, using rows built to hit each case.
 * Cases are an inactive status, a partner whose panel has closed loop off, a non-Nielsen Catalina
 * adw row and an unparsable device id. The assertions then query the database through
 * PanelMetaCache readers. These pair YAMP with ad system 1, GEMINI with 2 and APT with 3.
 */
package com.yahoo.adw.closed_loop.sqlite;

import static com.yahoo.adw.closed_loop.LocalHive.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.yahoo.adw.closed_loop.LocalHive;

public class DriverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsClosedLoopDbFromActiveSetups() throws Exception {
        LocalHive hive = new LocalHive(tmp.getRoot());
        // Partner B's panel has closed loop set to false, so its setup, order 104, is expected to
        // be left out despite status "true".
        hive.load("panel_meta", null,
                row("Partner A", "extA", "Panel A", "gridA", true),
                row("Partner B", "extB", "Panel B", "gridB", false),
                row("Nielsen Catalina", "extN", "Panel N", "gridN", true))
            .load("clp_partner_measurement", "dt='20170101'",
                row(101, "Partner A", "Active", "YAMP", "m1", "Cohort Conversion"),
                row(102, "Partner A", "paused", "GEMINI", "m2", "Cohort Conversion"),
                row(103, "Partner A", "TRUE", "GEMINI", "m3", "Reach"),
                row(104, "Partner B", "true", "GEMINI", "m5", "Cohort Conversion"))
            .load("adw_partner_measurement", "dt='20170101'",
                row(201, "Nielsen Catalina", "ACTIVE", "APT", "m4", "Cohort Conversion"),
                row(202, "Partner A", "ACTIVE", "APT", "m6", "Cohort Conversion"))
            .load("apt_d_device", null, row("7", "phone", "/mobile/phone"), row("x", "bad", "/bad"))
            .load("d_demand", null, row(101, 11, 21, 31))
            .hive();
        File out = new File(tmp.getRoot(), "out");
        hive.run(Driver.class, "-Dclp.source_database=default", "-Dclp.database=default", "-Dclp.date=20170101",
                "-Dmapreduce.output.fileoutputformat.outputdir=" + out);

        String db = new File(out, "ClosedLoop.db").getPath();
        PanelMetaCache.MeasurementOrder orders = new PanelMetaCache.MeasurementOrder(db);
        assertTrue(orders.panelExists(101L, 1, "gridA"));
        assertFalse(orders.setupExists(102L, 2));
        assertFalse(orders.setupExists(103L, 2));
        assertFalse("panel without closed loop", orders.setupExists(104L, 2));
        assertEquals("m4", orders.getMerchantId(3, "extN", 201L));
        assertFalse("only Nielsen Catalina rows of adw_partner_measurement", orders.setupExists(202L, 3));
        assertEquals("/mobile/phone", new PanelMetaCache.AptDeviceType(db).getDevicePath(7L));
        // The d_demand row (101, 11, 21, 31) is looked up by its second and fourth columns and
        // returns the third, 21.
        assertEquals(21L, new PanelMetaCache.LineCreative2AdId(db).getAdId(11L, 31L));
    }
}
