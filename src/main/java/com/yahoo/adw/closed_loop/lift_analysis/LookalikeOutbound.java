/*
 * Builds a MapReduce job that gathers seed and lookalike audience URNs per campaign and writes
 * each URN with its lookalike index into a subdirectory named by partner, run date, lift start
 * date and merchant. Two mappers share one base class: each reads Avro SidCohorts records,
 * resolves partner and merchant through the closed loop database and the index through the
 * lookalike cohort database, then emits a campaign key tagged 0 for seed or 1 for lookalike, with
 * the URN as value. The partitioner sends each merchant to one reducer. The reducer caches a
 * campaign's URNs across consecutive keys and flushes them when the campaign changes and again at
 * cleanup. run checks the required settings, wires both input paths to their mappers and waits for
 * the job.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.DateUtils;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.CohortURNRecord;
import com.yahoo.adw.closed_loop.mr.LACampaignScore;
import com.yahoo.adw.closed_loop.mr.LookalikeOrderIndexValue;
import com.yahoo.adw.closed_loop.mr.MeasurementPartnerValue;
import com.yahoo.adw.closed_loop.mr.SidCohorts;
import com.yahoo.adw.closed_loop.sqlite.LookalikeCohortCache;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroKeyInputFormat;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapReduce job whose input are SidCohorts records holding both the seed and lookalike audiences.
 * 
 * The output is a series of files grouped by the combination of
 *      ExtPartner, run date, Lift Start Date, Merchant ID.
 * Each line holds the URN and its lookalike index.
 * Campaigns whose seed or lookalike audience has fewer users than the configured threshold are skipped.
 */

public class LookalikeOutbound extends Configured implements Tool {
    private static final Logger log = LoggerFactory.getLogger(LookalikeOutbound.class);

    /**
     * Shared map logic; subclasses only choose the counter group, the cohort type used for the
     * index lookup and the sort hint placed in every key.
     */
    public static abstract class CohortMapper
            extends Mapper<AvroKey<SidCohorts>, NullWritable, LACampaignScore, Text> {
        private static final Logger log = LoggerFactory.getLogger(CohortMapper.class);

        /**
         * These three are filled in by the subclass setup after super.setup returns, so they are
         * ready before the first map call.
         */
        protected String counterGroup;
        protected String cohortType;
        protected int orderHint;

        // partner filter and meta db caches
        private HashSet<String> validPartners = null;
        /**
         * Looked up per record by ad system id and order id to obtain the external partner and
         * merchant id placed in the key.
         */
        private PanelMetaCache.MeasurementOrder measurementOrder;
        /**
         * Resolves a cohort plus cohortType ("seed" or "lookalike") to its lookalike index; a null
         * answer drops the record.
         */
        private LookalikeCohortCache.Index cohortIndex;

        /**
         * Opens both database caches from the paths in clp.closed_loop_db and
         * clp.lookalike_cohort_db, then builds the optional partner filter.
         */
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // get the closed loop database
            String clpDB = context.getConfiguration().get("clp.closed_loop_db");
            measurementOrder = new PanelMetaCache.MeasurementOrder(clpDB);
            // get the lookalike_cohort database
            String cohortDB = context.getConfiguration().get("clp.lookalike_cohort_db");
            cohortIndex = new LookalikeCohortCache.Index(cohortDB);
            
            // set up the validPartners
            String partners = context.getConfiguration().get("clp.partners");
            // Without clp.partners the filter stays null and map accepts every partner; the caches
            // are built before this return, so they are usable either way.
            if (partners == null) return;
            // Entries are split on commas only and not trimmed, so a partner must be written
            // exactly as the lookup returns it.
            String partnerList[] = partners.split(",");
            validPartners = new HashSet<String>();
            for (int i = 0; i < partnerList.length; i++) {
                log.info("Valid partner: " + partnerList[i]);
                validPartners.add(partnerList[i]);
            }
        }

        /**
         * Emits one key/URN pair per cohort record that passes the partner filter and has an
         * index; each skipped record bumps a counter in this mapper's group.
         */
        @Override
        public void map(AvroKey<SidCohorts> key, NullWritable value, Context context)
                throws IOException, InterruptedException
        {
            SidCohorts sidCohorts = key.datum();
            // A null or empty cohort list yields no output at all for the record.
            if (sidCohorts.getCohortURNs() == null || sidCohorts.getCohortURNs().isEmpty()) {
                context.getCounter(counterGroup, "EmptyCohortList").increment(1);
                return;
            }
            for (CohortURNRecord record: sidCohorts.getCohortURNs()) {
                // A fresh key per record carries the campaign fields copied from the record plus
                // the hint that tells the reducer seed (0) from lookalike (1).
                LACampaignScore outputKey = Constructors.newLACampaignScoreFrom(record);
                outputKey.setSortOrderHint(orderHint);
                MeasurementPartnerValue partnerValue = measurementOrder.getMeasurementPartnerValue(record.getCohort().getAdSystemId(),
                                                                                                   record.getCohort().getOrderId());
                // The partner is resolved before the filter check, so every record costs one
                // lookup even when it is then rejected.
                if (validPartners != null && (! validPartners.contains(partnerValue.getExtPartner()))) {
                    context.getCounter(counterGroup, "InvalidPartners").increment(1);
                    continue;
                }
                LookalikeOrderIndexValue indexValue = cohortIndex.getIndex(record.getCohort(),
                                                                           cohortType);
                if (indexValue == null) {
                    context.getCounter(counterGroup, "InvalidIndex").increment(1);
                    continue;
                }
                // The index travels in the key, not the value; the reducer takes it from the key
                // for every URN under that key.
                outputKey.setMerchantId(partnerValue.getMerchantId());
                outputKey.setExtPartner(partnerValue.getExtPartner());
                outputKey.setIndex(indexValue.getIndex());
                context.write(outputKey, new Text(record.getURN()));
                context.getCounter(counterGroup, "ValidRecord").increment(1);
            } // end of for loop for records
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    /**
     * Tag 0 makes the reducer treat this input's URNs as the seed audience.
     */
    public static class SeedSidMapper
            extends CohortMapper {
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            counterGroup = "SeedSidMapper";
            cohortType = "seed";
            orderHint = 0;
        }
    }

    /**
     * Tag 1 makes the reducer cap, dedupe and exclude this input's URNs against the seed set.
     */
    public static class LookalikeSidMapper
            extends CohortMapper {
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            counterGroup = "LookalikeSidMapper";
            cohortType = "lookalike";
            orderHint = 1;
        }
    }

    /**
     * Routes by merchant id only, so every campaign of a merchant, seed and lookalike alike, lands
     * on the same reducer.
     */
    public static class LookalikeOutboundPartitioner
            extends  Partitioner<LACampaignScore, Text> implements Configurable 
    {
        private Configuration configuration;
        @Override
        public int getPartition(LACampaignScore key, Text value, int numPartitions) {
            // Masking the sign bit keeps the result non-negative: a hashCode of -1 becomes
            // 2147483647, which modulo 128 gives partition 127.
            return (key.getMerchantId().hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
        
        public void setConf(Configuration configuration) {
            this.configuration = configuration;
        }
        
        public Configuration getConf() {
            return this.configuration;
        }
    }

    /**
     * Relies on keys of one campaign arriving consecutively, with seed keys (hint 0) before
     * lookalike keys (hint 1); the lookalike cap and seed exclusion both read the seed map.
     */
    public static class Reducer
            extends org.apache.hadoop.mapreduce.Reducer<LACampaignScore, Text, Text, Text> {

        public final static String COUNTER_GROUP = "OutboundReducer";
        public final static long DEFAULT_COHORT_SIZE_THRESHOLD = ClosedLoopConstants.DEFAULT_SEGMENT_THRESHOLD;
        
        /**
         * Holds the campaign fields of the most recent key, so a later key can be recognised as
         * the same campaign or a new one.
         */
        private CampaignContext oldContext;

        private MultipleOutputs mos = null;

        /**
         * Both the seed and the lookalike set must reach this many URNs, read from
         * clp.segment_threshold, or the campaign is dropped.
         */
        private long cohortSizeThreshold;
        // in the following two hashmap:
        // the key is to prevent the same user
        // the value is its own lookalike index
        private Map<String, Long> seedURNMap;
        /**
         * Keyed by URN so each URN is kept once; the value is the index taken from the key it
         * arrived under.
         */
        private Map<String, Long> lookalikeURNMap;
        private String runDate;
        
        @Override
        public void setup(Context context)
                throws IOException, InterruptedException {
            super.setup(context);
            // Keeps a MultipleOutputs handed in through setMos before setup; otherwise one is
            // created from the context.
            mos = (mos == null) ? new MultipleOutputs(context) : mos;
            oldContext = new CampaignContext();
            seedURNMap = new HashMap<String, Long>();
            lookalikeURNMap = new HashMap<String, Long>();

            cohortSizeThreshold = context.getConfiguration().getLong("clp.segment_threshold",
                                                                     DEFAULT_COHORT_SIZE_THRESHOLD);
            // run refuses to start without clp.date, so this value is set for every reducer.
            runDate = context.getConfiguration().get("clp.date");
        }

        /**
         * Flushes the cached sets of the campaign described by oldContext; callers clear the maps
         * afterwards.
         */
        private void writeOutCachedURNs(Context context, CampaignContext oldContext)
                throws IOException, InterruptedException {
            context.getCounter(COUNTER_GROUP, "BuckWriteOfUsers").increment(1);
            // With a threshold of 100, 150 seed URNs and 90 lookalike URNs write nothing for the
            // campaign; the counter above still counts the attempt.
            if (seedURNMap.size() < cohortSizeThreshold || 
                lookalikeURNMap.size() < cohortSizeThreshold) {
                // we don't write any cohort if it has less than cohort_size_threshold users.
                context.getCounter(COUNTER_GROUP, "FewerThanMinimumCohortSizeRequest").increment(1);
                return;
            }
            String startDate = DateUtils.ms2yyyymmdd(oldContext.getLiftStartTs(), 8);
            // With partner P, run date R, start date S and merchant M this gives "P/qry_R_S_M";
            // all campaigns sharing those four values write under the same base path.
            String partitionDir = oldContext.getExtPartner() +
                                  "/qry_" + runDate +
                                  "_" + startDate +
                                  "_" + oldContext.getMerchantId();

            // write out the seed audience
            for (Map.Entry<String, Long> entry: seedURNMap.entrySet()) {
                // Each line is the URN and its index, joined by the comma separator that run
                // configures.
                mos.write(new Text(entry.getKey()), new Text(Long.toString(entry.getValue())),
                          partitionDir);
            }

            // write out the lookalike audience
            for (Map.Entry<String, Long> entry: lookalikeURNMap.entrySet()) {
                mos.write(new Text(entry.getKey()), new Text(Long.toString(entry.getValue())),
                          partitionDir);
            }
        }
        @Override
        public void reduce(LACampaignScore key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException
        {
            // A key differing in any campaign field closes the previous campaign: its cache is
            // written, the new fields are copied and both maps start empty.
            if (!oldContext.equals(key)) {
                writeOutCachedURNs(context, oldContext);
                oldContext.set(key);
                seedURNMap.clear();
                lookalikeURNMap.clear();
            }
            for (Text value: values) {
                String URN = value.toString();
                // Seed URNs are only deduplicated; a URN first seen under one index keeps that
                // index.
                if (key.getSortOrderHint() == 0) {
                    // no double count on URN
                    if (seedURNMap.containsKey(URN)) {
                        context.getCounter(COUNTER_GROUP, "DuplicateURNInSeedGroup").increment(1);
                        continue;
                    }
                    context.getCounter(COUNTER_GROUP, "SeedCampaigns").increment(1);
                    seedURNMap.put(URN, key.getIndex());
                } else {
                    // sort order = 1  (cause we need the seed ID first in order to join the URNS)
                    if (lookalikeURNMap.size() >= seedURNMap.size()) {
                        // Once the lookalike set is as large as the seed set, the rest of this
                        // key's values are skipped; with 3 seed URNs at most 3 lookalike URNs are
                        // kept, and later lookalike keys of the campaign stop at their first
                        // value.
                        context.getCounter(COUNTER_GROUP, "ExceedSeedSizeLimit").increment(1);
                        return;
                    }
                    // A URN already in the seed audience is left out of the lookalike audience.
                    if (seedURNMap.containsKey(URN)) {
                        context.getCounter(COUNTER_GROUP, "URNFoundInSeedGroup").increment(1);
                        continue;
                    }
                    if (lookalikeURNMap.containsKey(URN)) {
                        context.getCounter(COUNTER_GROUP, "DuplicateURNInLookalikeGroup").increment(1);
                        continue;
                    }
                    lookalikeURNMap.put(URN, key.getIndex());
                    context.getCounter(COUNTER_GROUP, "LookalikeCampaigns").increment(1);
                }
            }
        }

        /**
         * The final campaign never sees a following key, so it is flushed here, before mos is
         * closed.
         */
        @Override
        public void cleanup(Context context)
            throws IOException, InterruptedException
        {
            // Write out last batch of data when finish reduce.
            writeOutCachedURNs(context, oldContext);
            super.cleanup(context);
            mos.close();
        }

        /**
         * Lets a caller supply the MultipleOutputs before setup, which then keeps it instead of
         * creating its own.
         */
        public void setMos(MultipleOutputs mos) {
            this.mos = mos;
        }

        public MultipleOutputs getMos() {
            return this.mos;
        }
        
        /**
         * Extends the key type so it can hold a copy of the campaign fields; set copies them
         * without the index or sort hint.
         */
        private class CampaignContext extends LACampaignScore {
            public void set(LACampaignScore otherCampaign) {
                this.setAdSystemId(otherCampaign.getAdSystemId());
                this.setOrderId(otherCampaign.getOrderId());
                this.setPanelGridName(otherCampaign.getPanelGridName());
                this.setLiftStartTs(otherCampaign.getLiftStartTs());
                this.setLiftEndTs(otherCampaign.getLiftEndTs());
                this.setMerchantId(otherCampaign.getMerchantId());
                this.setExtPartner(otherCampaign.getExtPartner());
            }

            /**
             * This overloads rather than overrides equals and is chosen because reduce passes a
             * LACampaignScore. It ignores index and sort hint, so keys of one campaign that differ
             * only in those count as the same campaign.
             */
            public boolean equals(LACampaignScore otherCampaign) {
                if (otherCampaign.getAdSystemId() != this.getAdSystemId() ||
                    otherCampaign.getOrderId() != this.getOrderId() ||
                    !otherCampaign.getPanelGridName().equals(this.getPanelGridName()) ||
                    otherCampaign.getLiftStartTs() != this.getLiftStartTs() ||
                    otherCampaign.getLiftEndTs() != this.getLiftEndTs() ||
                    !otherCampaign.getMerchantId().equals(this.getMerchantId()) ||
                    !otherCampaign.getExtPartner().equals(this.getExtPartner())) return false;
                return true;
            }

            @Override
            public String toString() {
                // Joins the seven campaign fields with "--" in the same order as set copies them.
                StringBuilder sb = new StringBuilder();
                sb.append(this.getAdSystemId() + "--");
                sb.append(this.getOrderId() + "--");
                sb.append(this.getPanelGridName() + "--");
                sb.append(this.getLiftStartTs() + "--");
                sb.append(this.getLiftEndTs() + "--");
                sb.append(this.getMerchantId() + "--");
                sb.append(this.getExtPartner());
                return sb.toString();
            }
        }
    }

    /**
     * Sets output and classpath defaults first, then lets each argument update the configuration,
     * so an argument can override those defaults.
     */
    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // Makes TextOutputFormat join URN and index with a comma instead of a tab.
        conf.set("mapreduce.output.textoutputformat.separator", ",");
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec",
                "org.apache.hadoop.io.compress.BZip2Codec");
        // Puts the job's own jars ahead of the cluster's classes on the task classpath.
        conf.setBoolean("mapreduce.job.user.classpath.first", true);
        // When the launcher exposes a token file, the job reuses those credentials.
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary",
                    System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }
        for (String arg: args) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "LookalikeOutbound"));
        job.setJarByClass(LookalikeOutbound.class);

        job.setReducerClass(Reducer.class);
        job.setMapOutputKeyClass(LACampaignScore.class);
        job.setMapOutputValueClass(Text.class);

        job.setPartitionerClass(LookalikeOutboundPartitioner.class);
        // Falls back to 128 reducers when mapreduce.reduce.tasks is not set.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 4 * 32));

        // Missing required settings stop the run here, before any input is added or the job is
        // submitted.
        if (conf.get("clp.date") == null) {
            throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
        }
        if (conf.get("clp.closed_loop_db") == null) {
            throw new RuntimeException("clp.closed_loop_db is not set!. -Dclp.closed_loop_db=<NAME>.db");
        }

        if (conf.get("clp.lookalike_cohort_db") == null) {
            throw new RuntimeException("clp.lookalike_cohort_db is not set!. -Dclp.lookalike_cohort_db=<NAME>.db");
        }

        final String LOOKALIKE_SID_PATH = "clp.lookalike_sid_data_path";
        final String SEED_SID_PATH = "clp.seed_sid_data_path";
        String lookalikeSidPath = conf.get(LOOKALIKE_SID_PATH);
        if (lookalikeSidPath == null) {
            throw new RuntimeException(LOOKALIKE_SID_PATH + " is not set!. -D" +
                                       LOOKALIKE_SID_PATH + "=/projects/...");
        }
        String seedSidPath = conf.get(SEED_SID_PATH);
        if (seedSidPath == null) {
            throw new RuntimeException(SEED_SID_PATH + " is not set!. -D" +
                                       SEED_SID_PATH + "=/projects/...");
        }
        // configure the two mappers:
        MultipleInputs.addInputPath(job, new Path(seedSidPath),
                                    AvroKeyInputFormat.class,
                                    SeedSidMapper.class);
        // Each input path is bound to its own mapper, and that binding alone fixes the seed or
        // lookalike tag of its records.
        MultipleInputs.addInputPath(job, new Path(lookalikeSidPath),
                                    AvroKeyInputFormat.class,
                                    LookalikeSidMapper.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // The reducer writes only through MultipleOutputs, and LazyOutputFormat creates a default
        // part file only on a first write, so no empty part files appear.
        job.setOutputFormatClass(LazyOutputFormat.class);
        // set the LazyOutputFormat
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

        // Submitting first makes the tracking URL available; waitForCompletion then only monitors
        // the running job and prints progress.
        job.submit();
        System.out.println("Job tracking URL: " + job.getTrackingURL());
        boolean status = job.waitForCompletion(true);
        if (status) {
            System.out.println("Job history URL: " + job.getHistoryUrl());
            return 0;
        }
        // A failed job ends in an exception rather than a non-zero return code.
        throw new RuntimeException(job.getJobName() + " status: " + job.isSuccessful());
    }

    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(new LookalikeOutbound(), args);
        System.exit(exitCode);
    }
}
