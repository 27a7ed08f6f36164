/*
 * Runs a daily MapReduce job that merges exposure-report user events into the same
 * SidKey/EventPanelPayload stream produced from the dsp_agg table and the panel-ID table. run
 * validates the required keys and registers three inputs on HDogMultipleInputFormat: dsp_agg
 * filtered by run date, panel IDs filtered by partners, and the exposure-report event files under
 * clp.exposureReportDailyEventsPath, read by the nested EventMapper. EventMapper converts each
 * exposure-report Event into a closed-loop Event and keeps only orders that have a measurement
 * setup in the cache opened from clp.closed_loop_db. Events that carry targeted segments are
 * fanned out into one record per segment. UserEventReducer combines all three streams per sid into
 * block-gzip sequence files.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.HDogMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelPayload;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;
import com.yahoo.adw.exposure_report.Event;
import com.yahoo.adw.exposure_report.UserId;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyEventConverter extends Configured implements Tool {

    private static final Logger log = LoggerFactory.getLogger(DailyEventConverter.class);

    public static final String DEFAULT_JOB_NAME = "DailyEventConverter";

    public static final String MAPPER_GROUP = "DailyEventConverter.Mapper";

    public static final String REDUCER_GROUP = "DailyEventConverter.Reducer";

    /**
     * Turns one user's exposure-report EventPanelValues into zero or more closed-loop Event
     * records keyed by that user's id. setup must run before map because measurementOrder stays
     * null until then; Hadoop guarantees this order within a task.
     */
    public static class EventMapper extends
        Mapper<UserId, com.yahoo.adw.exposure_report.EventPanelValues, SidKey, EventPanelPayload> {

        private PanelMetaCache.MeasurementOrder measurementOrder = null;
        /**
         * Counter group name for this mapper's counters.
         */
        private String COUNTER_GROUP = "EventMapper";
        private PanelMetaCache.LineCreative2AdId lineCreative2AdId = null;

        @Override
        public void map(UserId key, com.yahoo.adw.exposure_report.EventPanelValues value,
            Context context) throws IOException, InterruptedException {

            context.getCounter(COUNTER_GROUP, "Input Records").increment(1);

            // A single key and a single payload serve every write for this user, which relies on
            // context.write serializing them at the moment of the call.
            SidKey clpKey = new SidKey();
            clpKey.setSid(key.getUserId());

            EventPanelPayload payload = new EventPanelPayload();
            payload.setSource(ClosedLoopConstants.MAPPER_TYPE_EVENT);
            payload.setPanelValue(Constructors.newPanelValue());

            for (Event erEvent : value.getEvents()) {

                // Events whose order and ad system have no measurement setup are counted and
                // dropped before any conversion work.
                if (!measurementOrder.setupExists(erEvent.getOrderId(), erEvent.getAdSystemId())) {
                    context.getCounter(COUNTER_GROUP, "order_id not in panel").increment(1);
                    continue;
                }

                com.yahoo.adw.closed_loop.mr.Event clpEvent =
                    Constructors.newEvent();
                clpEvent.setAdSystemId(erEvent.getAdSystemId());
                clpEvent.setAccountId(erEvent.getOrderId());
                clpEvent.setOrderId(erEvent.getOrderId());
                clpEvent.setLineId(erEvent.getLineId());
                if (erEvent.getAdSystemId() == 1) {
                    continue; // ad system 1 is not handled yet
                } else {
                    clpEvent.setAdId(erEvent.getCreativeId());
                }

                // complete the rest of the event and publish
                clpEvent.setAgeGroupId(
                    PanelMetaCache.AgeGroup.getAgeGroup(erEvent.getAge())
                        .getAgeGroupId());
                // The gender string is matched case-sensitively, so any value other than exactly
                // "Male" or "Female" becomes -1. A null gender would throw NullPointerException
                // from the switch.
                switch (erEvent.getGender()) {
                    case "Male":
                        clpEvent.setGenderId(1);
                        break;
                    case "Female":
                        clpEvent.setGenderId(2);
                        break;
                    default:
                        clpEvent.setGenderId(-1);
                        break;
                }
                // For ad system 2, a publisher id of 1 is kept and every other id collapses to 2;
                // for example, 1 stays 1 while 5 and 0 both become 2. Other ad systems pass the id
                // through unchanged.
                if (erEvent.getAdSystemId() == 2) {
                    clpEvent.setPublisherId(
                        erEvent.getPublisherId() == 1L ? 1L : 2L);
                } else {
                    clpEvent.setPublisherId(erEvent.getPublisherId());
                }
                // A device type of 0 is stored as -1, the same value used for unknown elsewhere.
                clpEvent.setDeviceTypeId(
                    erEvent.getDeviceTypeId() == 0 ? -1 : erEvent.getDeviceTypeId());

                EventMetric eventMetric = Constructors.newEventMetric();
                eventMetric.setImpressionTime(erEvent.getFirstSeenTimestamp());
                eventMetric.setImpressions(erEvent.getImpressions());
                eventMetric.setClicks(erEvent.getClicks());
                eventMetric.setRevenue(erEvent.getAdvertiserCost());

                // Each event gets a fresh one-element metric list, so the clones made below share
                // this list instance.
                ArrayList<EventMetric> eventMetricList = new ArrayList<>();
                eventMetricList.add(eventMetric);
                clpEvent.setMetricList(eventMetricList);

                // Each targeted segment that parses as a long yields a cloned event with that
                // segment id. Segments that fail to parse, and failed clones, are silently
                // skipped. For example, segments ["12", "x", "7"] produce two records, with
                // segment ids 12 and 7; if none parse, the event produces no record.
                if (erEvent.getTargetedSegments().size() > 0) {
                    // if have segments, then one segment per record and we
                    // have to produce one record per segment.

                    for (String segmentStr : erEvent.getTargetedSegments()) {
                        try {
                            Long segmentId = Long.parseLong(segmentStr);
                            com.yahoo.adw.closed_loop.mr.Event newEvent =
                                (com.yahoo.adw.closed_loop.mr.Event) clpEvent.clone();
                            newEvent.setSegmentId(segmentId);
                            payload.setEvent(newEvent);
                            context.write(clpKey, payload);
                        } catch (CloneNotSupportedException | NumberFormatException cnse) {
                            // ignore for now
                        }
                    }
                } else {
                    // With no segments, the event is written once with whatever segment id
                    // Constructors.newEvent gave it.
                    payload.setEvent(clpEvent);
                    context.write(clpKey, payload);
                }
            }
        }

        @Override
        public void setup(Mapper<UserId, com.yahoo.adw.exposure_report.EventPanelValues, SidKey, EventPanelPayload>.Context context)
            throws IOException, InterruptedException {

            Configuration conf = context.getConfiguration();
            // The measurement-order cache is opened once per task from the clp.closed_loop_db
            // setting and then consulted for every event.
            measurementOrder = new PanelMetaCache.MeasurementOrder(conf.get("clp.closed_loop_db"));
        }

    }

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        // Enable compression on M/R Output.
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec",
            "org.apache.hadoop.io.compress.GzipCodec");

        // Tokens to be used inside containers
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary",
                System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }

        for (String arg : args) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // The run date, source database and partner list are all required; a missing one aborts
        // before the job is built.
        String runDate = conf.get("clp.date");
        if (runDate == null) {
            throw new RuntimeException(
                "clp.date is not set!. -Dclp.date=YYYYMMDD");
        }

        String databaseName = conf.get("clp.source_database");
        if (databaseName == null) {
            throw new RuntimeException("clp.source_database is not set!");
        }

        String partners = conf.get("clp.partners");
        if (partners == null) {
            throw new RuntimeException(
                "clp.partners is not set!. -Dclp.partners=ARGUS,VISA");
        }

        Job job =
            Job.getInstance(
                conf,
                conf.get(MRJobConfig.JOB_NAME, DEFAULT_JOB_NAME));

        job.setJarByClass(DailyEventConverter.class);

        // mapper
        String exposureReportDailyEventsPath = conf.get("clp.exposureReportDailyEventsPath");

        // dsp_agg
        String dspAggTable = conf.get("clp.dsp_agg_table");
        // This job requires the dsp_agg table name explicitly, because it is passed straight into
        // the input registration.
        if (dspAggTable == null) {
            throw new RuntimeException("clp.dsp_agg_table is not set!. -Dclp.dsp_agg_table=dsp_agg");
        }
        // The dsp_agg rows are limited to the run date's hour partitions, 00 through 23.
        HDogMultipleInputFormat.addInput(job, databaseName, dspAggTable,
            DspAggMapper.getTableFilter(runDate), DspAggMapper.getTableColumns(),
            DspAggMapper.class);

        // UID
        HDogMultipleInputFormat.addInput(
            job, databaseName, PanelIdMapper.getTableName(),
            PanelIdMapper.getTableFilter(partners),
            PanelIdMapper.getTableColumns(), PanelIdMapper.class);

        // ExposureReport User Event
        HDogMultipleInputFormat.addInput(job, new Path(exposureReportDailyEventsPath),
            EventMapper.class);

        // HDogMultipleInputFormat dispatches each split to the mapper registered with it, so the
        // three mappers above must all emit the same map output types declared next.
        job.setInputFormatClass(HDogMultipleInputFormat.class);

        job.setMapOutputKeyClass(SidKey.class);
        job.setMapOutputValueClass(EventPanelPayload.class);

        // The reducer count defaults to 128 when mapreduce.reduce.tasks is absent.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));

        job.setReducerClass(UserEventReducer.class);

        job.setOutputKeyClass(SidKey.class);
        job.setOutputValueClass(EventPanelValues.class);

        // Don't create empty output files
        job.setOutputFormatClass(LazyOutputFormat.class);
        // Output files are created only by reducers that write at least one record.
        LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);

        // The job is submitted before waiting so the tracking URL can be printed; a failed job
        // throws, so run returns only 0.
        job.submit();
        System.out.println("ClosedLoop DailyEventConverter Job tracking URL: " + job.getTrackingURL());
        boolean status = job.waitForCompletion(true);
        if (!status) {
            throw new Exception(job.getJobName() + " Status: " + job.isSuccessful());
        } else {
            System.out.println("Job history URL: " + job.getHistoryUrl());
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        int result = ToolRunner.run(new DailyEventConverter(), args);
        System.exit(result);
    }
}
