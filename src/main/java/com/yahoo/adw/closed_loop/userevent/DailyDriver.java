/*
 * Builds and runs the daily user-event MapReduce job from a Hadoop Tool entry point. run folds the
 * command-line arguments into the configuration and requires the source database, run date and
 * partner list. It then registers four HCatalog inputs on HCatMultipleInputFormat, each with its
 * own mapper: the dsp_agg, curveball_agg and apt_agg tables filtered by run date, and the panel-ID
 * table filtered by partners. Every mapper emits SidKey keys with EventPanelPayload values, which
 * UserEventReducer turns into SidKey/EventPanelValues pairs written as block-gzip sequence files.
 * The job runs synchronously, and a failed run surfaces as an exception.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.EventPanelPayload;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.SidKey;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyDriver extends Configured implements Tool {
    /** Logging */
    private static final Logger log = LoggerFactory.getLogger(DailyDriver.class);

    public static final String DEFAULT_JOB_NAME = "DailyEvent";

    @Override
    public int run(String[] args) throws Exception {

        Configuration conf = getConf();

        // Compression is set on conf before Job.getInstance, which copies the configuration, so
        // settings made on conf after that point would not reach the job.
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec",
            "org.apache.hadoop.io.compress.GzipCodec");

        // Tokens to be used inside containers
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary",
                System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }

        // Arguments are applied after the compression defaults and before the required-key checks
        // below, so keys they set can satisfy those checks.
        for (String arg : args) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // Each of the three required keys stops the run before any job is built when it is absent.
        String databaseName = conf.get("clp.source_database");
        if (databaseName == null) {
            throw new RuntimeException(
                "clp.source_database is not set!");
        }
        String runDate = conf.get("clp.date");
        if (runDate == null) {
            throw new RuntimeException(
                "clp.date is not set!. -Dclp.date=YYYYMMDD");
        }
        String partners = conf.get("clp.partners");
        if (partners == null) {
            throw new RuntimeException(
                "clp.partners is not set!. -Dclp.partners=ARGUS,VISA");
        }

        Job job = Job.getInstance(conf, conf
            .get(MRJobConfig.JOB_NAME, DEFAULT_JOB_NAME));

        job.setJarByClass(DailyDriver.class);

        // mapper
        // dsp_agg
        HCatMultipleInputFormat.addInput(job, databaseName,
            conf.get("clp.dsp_agg_table"),
            DspAggMapper.getTableFilter(runDate),
            DspAggMapper.getTableColumns(), DspAggMapper.class);
        // curveball_agg
        HCatMultipleInputFormat.addInput(job, databaseName,
            conf.get("clp.curveball_agg_table"),
            CurveballSegmentAggMapper.getTableFilter(runDate),
            CurveballSegmentAggMapper.getTableColumns(),
            CurveballSegmentAggMapper.class);
        // apt
        HCatMultipleInputFormat.addInput(job, databaseName,
            conf.get("clp.apt_agg_table"),
            AptAggMapper.getTableFilter(runDate),
            AptAggMapper.getTableColumns(), AptAggMapper.class);

        // UID
        System.err.println("---> filter: "
            + PanelIdMapper.getTableFilter(partners));
        // The panel-ID filter is built from the partner list alone and does not depend on runDate.
        HCatMultipleInputFormat.addInput(job, databaseName,
            PanelIdMapper.getTableName(),
            PanelIdMapper.getTableFilter(partners),
            PanelIdMapper.getTableColumns(), PanelIdMapper.class);

        job.setInputFormatClass(HCatMultipleInputFormat.class);

        job.setMapOutputKeyClass(SidKey.class);
        job.setMapOutputValueClass(EventPanelPayload.class);

        // The reducer count comes from mapreduce.reduce.tasks and defaults to 128 when that key is
        // absent.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));

        job.setReducerClass(UserEventReducer.class);

        job.setOutputKeyClass(SidKey.class);
        job.setOutputValueClass(EventPanelValues.class);

        // Don't create empty output files
        job.setOutputFormatClass(LazyOutputFormat.class);
        // LazyOutputFormat wraps SequenceFileOutputFormat and opens a file only on a reducer's
        // first write, so a reducer that receives no keys leaves no part file.
        LazyOutputFormat.setOutputFormatClass(job,
            SequenceFileOutputFormat.class);

        // submit is called first so that the tracking URL exists to print; waitForCompletion then
        // only monitors the already-submitted job, printing progress because verbose is true.
        job.submit();
        System.out
            .println("ClosedLoop DailyEvents Job tracking URL: " + job.getTrackingURL());
        boolean status = job.waitForCompletion(true);
        // A failed job throws instead of returning non-zero, so run returns 0 only on success and
        // otherwise the exception propagates out of main.
        if (!status) {
            throw new Exception(job.getJobName() + " Status: "
                + job.isSuccessful());
        } else {
            System.out.println("Job history URL: " + job.getHistoryUrl());
        }

        return 0;
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner parses generic Hadoop options such as -D into the configuration before
        // calling run with the remaining arguments.
        int result = ToolRunner.run(new DailyDriver(), args);
        System.exit(result);
    }

}
