/*
 * Checks that MRUtils.UpdateConfiguration, given a -D argument, keeps every equals sign after the
 * first in the value, and stores a key written with a client. prefix without that prefix.
 */
package com.yahoo.adw.closed_loop.common;

import static org.junit.Assert.assertEquals;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class MRUtilsTest {
    @Test
    public void valueKeepsItsEqualsSigns() {
        // Passing false loads no default resources, so the only keys present are the two that are
        // set here.
        Configuration conf = new Configuration(false);
        MRUtils.UpdateConfiguration(conf, "-Dclp.measurementPartitionFilter=dt='20170101'");
        MRUtils.UpdateConfiguration(conf, "-Dclient.mapreduce.map.java.opts=-Xmx2g -Dfile.encoding=UTF-8");
        assertEquals("dt='20170101'", conf.get("clp.measurementPartitionFilter"));
        assertEquals("-Xmx2g -Dfile.encoding=UTF-8", conf.get("mapreduce.map.java.opts"));
    }
}
