/*
 * Joins four sid-keyed inputs in one MapReduce job to split panel users into seed and lookalike
 * cohort lists. Each mapper turns its input into CohortURNPayload values keyed by sid and tags
 * them with its own MAPPER_SOURCE number: panel table rows are 0, lookalike sid lists with scores
 * are 1, sids exposed in any cohort are 2, and target-exposed sids with URNs are 3. The reducer
 * collects all payloads for one sid, drops the sid if no panel row reached it, and writes at most
 * one seed record and one lookalike record through named Avro outputs. run reads the required
 * clp.* settings, binds each input to its mapper, and blocks until the job finishes.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import com.yahoo.adw.closed_loop.HDogMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.CohortKey;
import com.yahoo.adw.closed_loop.mr.CohortURNPayload;
import com.yahoo.adw.closed_loop.mr.CohortURNRecord;
import com.yahoo.adw.closed_loop.mr.LiftCohort;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.SidCohorts;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;
import com.yahoo.adw.closed_loop.mr.UserExpansionPayload;
import com.yahoo.adw.closed_loop.userevent.PanelIdExtractor;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroValue;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.avro.mapreduce.AvroMultipleOutputs;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LookalikePanelUsers extends Configured implements Tool {
    private static final Logger log = LoggerFactory.getLogger(LookalikePanelUsers.class);

    /**
     * Feeds the reducer's exclusion set: a lookalike cohort is not emitted for a sid that appears
     * here with a matching exposed cohort.
     */
    public static class AnyExposedSidMapper extends Mapper<AvroKey<LiftRecord>, NullWritable, SidKey, AvroValue<CohortURNPayload>> {
        public static final String COUNTER_GROUP = AnyExposedSidMapper.class.getSimpleName();
        /**
         * The reducer dispatches on this number, so the four mappers' MAPPER_SOURCE values must
         * stay distinct.
         */
        public static final int MAPPER_SOURCE = 2;

        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        public void map(AvroKey<LiftRecord> key, NullWritable value, Context context) throws IOException, InterruptedException {
            LiftRecord lr = key.datum();
            // A record with a null or empty sid list yields no output and is only counted.
            if (lr.getSids() == null || lr.getSids().isEmpty()) {
                context.getCounter(COUNTER_GROUP, "EmptyRawIdList").increment(1L);
                return;
            }

            SidKey outKey = new SidKey();
            // Nothing in the payload depends on the sid, so one payload is built and written once
            // per sid.
            CohortURNPayload outValue = CohortURNPayload.newBuilder().setSource(MAPPER_SOURCE).setCohort(lr.getCohort()).setURN("ALL").build();
            for (SidURNRecord sur : lr.getSids()) {
                outKey.setSid(sur.getSid());
                // outKey is mutated on the next iteration; this relies on Hadoop serializing each
                // map output key at write time.
                context.write(outKey, new AvroValue<>(outValue));
                context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1L);
            }
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    /**
     * Emits one scored payload per sid in the lookalike list; the reducer sums these scores per
     * cohort.
     */
    public static class LookalikeSidMapper extends Mapper<AvroKey<UserExpansionPayload>, NullWritable, SidKey, AvroValue<CohortURNPayload>> {
        public static final String COUNTER_GROUP = LookalikeSidMapper.class.getSimpleName();
        public static final int MAPPER_SOURCE = 1;

        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        public void map(AvroKey<UserExpansionPayload> key, NullWritable value, Context context) throws IOException, InterruptedException {
            UserExpansionPayload uep = key.datum();
            if (uep.getSids() == null || uep.getSids().isEmpty()) {
                context.getCounter(COUNTER_GROUP, "EmptySidList").increment(1L);
                return;
            }

            SidKey outKey = new SidKey();
            // No URN is set here; for lookalike cohorts the reducer takes the URN from the sid's
            // panel row instead.
            CohortURNPayload outValue = CohortURNPayload.newBuilder().setSource(MAPPER_SOURCE).setCohort(uep.getCohort()).setScore(uep.getScore()).build();
            for (String sid : uep.getSids()) {
                outKey.setSid(sid);
                context.write(outKey, new AvroValue<>(outValue));
                context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1L);
            }
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }
    
    /**
     * Reads HCatalog panel rows; only sids that appear here can produce output in the reducer.
     */
    public static class PanelIdMapper extends Mapper<WritableComparable, HCatRecord, SidKey, AvroValue<CohortURNPayload>> {
        public static final String COUNTER_GROUP = PanelIdMapper.class.getSimpleName();
        public static final int MAPPER_SOURCE = 0;
        private PanelIdExtractor extractor;

        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // The extractor is created once per task and reused for every row.
            this.extractor = new PanelIdExtractor(context);
        }

        @Override
        public void map(WritableComparable key, HCatRecord value, Context context) throws IOException, InterruptedException {
            // extract returns false for a row it cannot use; such rows are counted and skipped,
            // and the getters below are read only after a successful extract.
            if (!this.extractor.extract(value)) {
                context.getCounter(COUNTER_GROUP, "InvalidRecord").increment(1L);
                return;
            }

            SidKey outKey = new SidKey(this.extractor.getSid());
            // The cohort carries only the panel grid name, which the reducer uses as the key for
            // this sid's URN.
            CohortURNPayload outValue = CohortURNPayload.newBuilder()
                    .setSource(MAPPER_SOURCE)
                    .setURN(this.extractor.getURN())
                    .setCohort(LiftCohort.newBuilder().setPanelGridName(this.extractor.getPanelGridName()).build())
                    .build();
            context.write(outKey, new AvroValue<>(outValue));
            context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1L);
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    /**
     * Marks seed sids; unlike AnyExposedSidMapper, it keeps each sid's own URN from its
     * SidURNRecord.
     */
    public static class TPExposedSidMapper extends Mapper<AvroKey<LiftRecord>, NullWritable, SidKey, AvroValue<CohortURNPayload>> {
        public static final String COUNTER_GROUP = TPExposedSidMapper.class.getSimpleName();
        public static final int MAPPER_SOURCE = 3;

        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        public void map(AvroKey<LiftRecord> key, NullWritable value, Context context) throws IOException, InterruptedException {
            LiftRecord lr = key.datum();
            if (lr.getSids() == null || lr.getSids().isEmpty()) {
                context.getCounter(COUNTER_GROUP, "EmptyRawIdList").increment(1L);
                return;
            }
            // The builder is shared across the loop and only the URN changes between builds, so
            // every payload carries the same cohort.
            CohortURNPayload.Builder building = CohortURNPayload.newBuilder().setSource(MAPPER_SOURCE).setCohort(lr.getCohort());
            SidKey outKey = new SidKey();
            for (SidURNRecord sur : lr.getSids()) {
                outKey.setSid(sur.getSid());
                context.write(outKey, new AvroValue<CohortURNPayload>(building.setURN(sur.getURN()).build()));
                context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1L);
            }
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    /**
     * Groups all tagged payloads for one sid and decides, per cohort, whether the sid is a seed, a
     * lookalike, or neither.
     */
    public static class Reducer extends org.apache.hadoop.mapreduce.Reducer<SidKey, AvroValue<CohortURNPayload>, AvroKey<SidCohorts>, NullWritable> {
        public static final String COUNTER_GROUP = "PanelLookupReducer";
        /**
         * All output goes through these named outputs under the base paths "seed/part" and
         * "lookalike/part", not through context.write.
         */
        private AvroMultipleOutputs avroMos;

        /**
         * Accumulated score, seed flag and URN of a cohort for one sid
         */
        private class ScoreSeed {
            /**
             * Score is an int, so the compound assignment in addScore narrows after each addition:
             * starting at 2, adding 0.7 gives 2 and adding 1.5 gives 3.
             */
            int score;
            boolean seed;
            String URN;

            public void addScore(double score_) {
                this.score += score_;
            }

            public int getScore() {
                return score;
            }

            public boolean isSeed() {
                return seed;
            }

            public String getURN() {
                return URN;
            }

            public void setScore(int score) {
                this.score = score;
            }

            public void setSeed(boolean seed) {
                this.seed = seed;
            }

            public void setURN(String URN) {
                this.URN = URN;
            }

            /**
             * Names the constructor parameters for bean tooling; the reducer calls the constructor
             * directly.
             */
            @ConstructorProperties({"score", "seed", "URN"})
            public ScoreSeed(int score, boolean seed, String URN) {
                this.score = score;
                this.seed = seed;
                this.URN = URN;
            }
        }
        
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            this.avroMos = new AvroMultipleOutputs(context);
        }

        @Override
        public void reduce(SidKey key, Iterable<AvroValue<CohortURNPayload>> values, Context context) throws IOException, InterruptedException {
            // Maps panel grid name to this sid's URN in that panel; putIfAbsent keeps the first
            // URN seen for each panel.
            HashMap<String, String> panelUrnMap = new HashMap();
            // Holds one entry per cohort that came from lookalike or target-exposed input, with
            // summed scores and the seed flag.
            HashMap<CohortKey, ScoreSeed> campaignPanelScoreMap = new HashMap();
            // Equality here uses only ad system id, order id, and lift start and end; the panel
            // grid name and any other fields are ignored. An exposure recorded under panel A
            // therefore also excludes a lookalike cohort with the same order and window under
            // panel B.
            TreeSet<CohortKey> exposedCohortSet = new TreeSet(new Comparator<CohortKey>() {
                @Override
                public int compare(CohortKey o1, CohortKey o2) {
                    int diff = Integer.compare(o1.getAdSystemId(), o2.getAdSystemId());
                    if (diff != 0) return diff;
                    diff = Long.compare(o1.getOrderId(), o2.getOrderId());
                    if (diff != 0) return diff;
                    diff = Long.compare(o1.getLiftStartTs(), o2.getLiftStartTs());
                    if (diff != 0) return diff;
                    return Long.compare(o1.getLiftEndTs(), o2.getLiftEndTs());

                }
            });
            for (AvroValue<CohortURNPayload> value : values) {
                CohortURNPayload datum = value.datum();
                if (datum.getSource() == PanelIdMapper.MAPPER_SOURCE) {
                    // Panel rows never go through Constructors.newCohortKeyFrom; they only fill
                    // the URN lookup.
                    panelUrnMap.putIfAbsent(datum.getCohort().getPanelGridName(), datum.getURN());
                } else {
                    CohortKey cohortKey = Constructors.newCohortKeyFrom(datum);
                    if (datum.getSource() == LookalikeSidMapper.MAPPER_SOURCE) {
                        // Lookalike payloads add to a non-seed entry with score 0, so three
                        // payloads scored 1, 2 and 3 for one cohort sum to 6.
                        campaignPanelScoreMap.putIfAbsent(cohortKey, new ScoreSeed(0, false, ""));
                        campaignPanelScoreMap.get(cohortKey).addScore(datum.getScore());
                    } else if (datum.getSource() == TPExposedSidMapper.MAPPER_SOURCE) {
                        // The entry is marked seed whether or not a lookalike payload created it
                        // first, and the URN is overwritten by the latest target-exposed payload.
                        // For example, lookalike score 3 followed by URNs u1 and then u2 leaves
                        // score 3, seed true, URN u2.
                        campaignPanelScoreMap.putIfAbsent(cohortKey, new ScoreSeed(0, true, datum.getURN()));
                        campaignPanelScoreMap.get(cohortKey).setSeed(true);
                        campaignPanelScoreMap.get(cohortKey).setURN(datum.getURN());
                    } else if (datum.getSource() == AnyExposedSidMapper.MAPPER_SOURCE) {
                        // Any-exposed payloads never create score entries; they only block
                        // lookalike output below.
                        exposedCohortSet.add(cohortKey);
                    }
                }
            }

            // A sid with no panel row is dropped entirely, even if it has seed or lookalike
            // cohorts.
            if (panelUrnMap.isEmpty()) {
                context.getCounter(COUNTER_GROUP, "NotInAnyPanel").increment(1L);
                return;
            }
            // Both builders start with empty lists so the cohort records can be appended in place
            // through getCohortURNs.
            SidCohorts.Builder la_sidCohorts = SidCohorts.newBuilder().setSid(key.getSid()).setCohortURNs(new ArrayList<CohortURNRecord>());
            SidCohorts.Builder seed_sidCohorts = SidCohorts.newBuilder().setSid(key.getSid()).setCohortURNs(new ArrayList<CohortURNRecord>());
            // Seed status takes precedence: a seed cohort goes only to the seed list, with its
            // target-exposed URN and any accumulated lookalike score. A non-seed cohort goes to
            // the lookalike list only if it is not in the exposed set and the sid has a URN for
            // its panel grid name. A cohort that meets neither condition is dropped.
            for (Map.Entry<CohortKey, ScoreSeed> campaignPanelScore : campaignPanelScoreMap.entrySet()) {
                CohortURNRecord.Builder recordBuilder = CohortURNRecord.newBuilder()
                        .setCohort(Constructors.newLiftCohortFrom(campaignPanelScore.getKey()))
                        .setScore(campaignPanelScore.getValue().getScore());
                if (campaignPanelScore.getValue().isSeed()) {
                    recordBuilder.setURN(campaignPanelScore.getValue().getURN());
                    seed_sidCohorts.getCohortURNs().add(recordBuilder.build());
                } else if (!exposedCohortSet.contains(campaignPanelScore.getKey()) && panelUrnMap.containsKey(campaignPanelScore.getKey().getPanelGridName())) {
                    // Lookalike records get the URN of the sid's row in the cohort's panel, not a
                    // URN from the lookalike input.
                    recordBuilder.setURN(panelUrnMap.get(campaignPanelScore.getKey().getPanelGridName()));
                    la_sidCohorts.getCohortURNs().add(recordBuilder.build());
                }
            }
            // At most one record per output per sid, so these counters count sids rather than
            // cohorts.
            if (seed_sidCohorts.getCohortURNs().size() > 0) {
                avroMos.write(new AvroKey(seed_sidCohorts.build()), NullWritable.get(), "seed/part");
                context.getCounter(COUNTER_GROUP, "SeedRecord").increment(1L);
            }
            if (la_sidCohorts.getCohortURNs().size() > 0) {
                avroMos.write(new AvroKey(la_sidCohorts.build()), NullWritable.get(), "lookalike/part");
                context.getCounter(COUNTER_GROUP, "LookAlikeRecord").increment(1L);
            }
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
            // Closing the multiple outputs flushes and closes the named Avro files.
            this.avroMos.close();
        }
    }

    @Override
    public int run(String[] strings) throws Exception {
        final Configuration conf = getConf();
        // Output is gzip-compressed at block level, and user jars take precedence on the task
        // classpath.
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");
        conf.setBoolean("mapreduce.job.user.classpath.first", true);
        // When launched with a delegation token file, the job is pointed at it for its
        // credentials.
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }
        // Each argument is applied to the configuration before any clp.* value is read, so
        // arguments can supply the required keys below.
        for (String arg : strings) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // The job name comes from the configuration if set, otherwise it defaults to the class
        // name.
        final Job job = Job.getInstance(conf, conf.get(MRJobConfig.JOB_NAME, "LookalikePanelUsers"));
        job.setJarByClass(LookalikePanelUsers.class);
        job.setReducerClass(Reducer.class);
        job.setMapOutputKeyClass(SidKey.class);
        job.setMapOutputValueClass(AvroValue.class);
        // AvroValue needs its schema registered so map output values can be serialized for the
        // shuffle.
        AvroJob.setMapOutputValueSchema(job, CohortURNPayload.getClassSchema());
        // The default is 128 reduce tasks unless mapreduce.reduce.tasks is set.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));

        // Every required key is checked before the job is built, so a missing key fails at launch
        // rather than inside tasks.
        String panelDatabase = conf.get("clp.source_database");
        if (panelDatabase == null) {
            throw new RuntimeException("clp.source_database is not set!");
        }
        String runDate = conf.get("clp.date");
        if (runDate == null) {
            throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
        }
        String partners = conf.get("clp.partners");
        if (partners == null) {
            throw new RuntimeException("clp.partners is not set!. -Dclp.partners=PARTNER_A,PARTNER_B");
        }

        final String LOOKALIKE_SID_PATH = "clp.lookalike_sid_data_path";
        final String TP_EXPOSES_SID_PATH = "clp.tp_exposed_sid_data_path";
        final String ANY_EXPOSES_SID_PATH = "clp.any_exposed_sid_data_path";

        String lookalikeSidPath = conf.get(LOOKALIKE_SID_PATH);
        if (lookalikeSidPath == null) {
            throw new RuntimeException(LOOKALIKE_SID_PATH + " is not set!. -D" + LOOKALIKE_SID_PATH + "=/projects/...");
        }
        String tpExposedSidPath = conf.get(TP_EXPOSES_SID_PATH);
        if (tpExposedSidPath == null) {
            throw new RuntimeException(TP_EXPOSES_SID_PATH + " is not set!. -D" + TP_EXPOSES_SID_PATH + "=/projects/...");
        }
        String anyExposedSidPath = conf.get(ANY_EXPOSES_SID_PATH);
        if (anyExposedSidPath == null) {
            throw new RuntimeException(ANY_EXPOSES_SID_PATH + " is not set!. -D" + ANY_EXPOSES_SID_PATH + "=/projects/...");
        }

        // The panel table is filtered by the partners list; its rows reach PanelIdMapper as
        // HCatRecords.
        HDogMultipleInputFormat.addInput(job,
                panelDatabase,
                PanelIdExtractor.getTableName(),
                PanelIdExtractor.getTableFilter(partners),
                PanelIdExtractor.PanelIdFeedView.getNameList(),
                PanelIdMapper.class);
        HDogMultipleInputFormat.addAvroInput(job, new Path(lookalikeSidPath), LookalikeSidMapper.class);
        HDogMultipleInputFormat.addAvroInput(job, new Path(tpExposedSidPath), TPExposedSidMapper.class);
        HDogMultipleInputFormat.addAvroInput(job, new Path(anyExposedSidPath), AnyExposedSidMapper.class);
        // The multiple-input format routes each input path to its own mapper, so no single mapper
        // class is set on the job.
        job.setInputFormatClass(HDogMultipleInputFormat.class);

        // LazyOutputFormat creates default output files only when something is written to them,
        // which this job never does; the reducer writes only through the named outputs.
        job.setOutputFormatClass(LazyOutputFormat.class);
        LazyOutputFormat.setOutputFormatClass(job, AvroKeyOutputFormat.class);
        AvroJob.setOutputKeySchema(job, SidCohorts.getClassSchema());

        // Submitting first makes the tracking URL available to print; waitForCompletion then only
        // waits on the already-submitted job.
        job.submit();
        System.out.println("Job tracking URL: " + job.getTrackingURL());
        boolean status = job.waitForCompletion(true);
        if (status) {
            System.out.println("Job history URL: " + job.getHistoryUrl());
            return 0;
        }
        // A failed job ends in an exception rather than a nonzero return code.
        throw new RuntimeException(job.getJobName() + " status: " + job.isSuccessful());
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic options such as -D to the configuration before run receives
        // the remaining arguments.
        int exitCode = ToolRunner.run(new LookalikePanelUsers(), args);
        System.exit(exitCode);
    }
}
