/*
 * Runs a MapReduce job that joins three partitioned HCatalog tables on a shared long index. For
 * each index it writes one lift report row to an HCatalog table and one CSV line to a named text
 * output. run reads the database, date and partner from the configuration and registers one mapper
 * per input table through HCatMultipleInputFormat, each with a column list built from the matching
 * enum. It then points the job output at the clp_partner_lift_report partition for that date and
 * partner. Each mapper turns its row into an InboundFeedLiftAnalysisPayload tagged with a source
 * constant and fills the fields it does not own with empty defaults. The reducer groups payloads
 * by index, copies the online cohort fields and the CP and CNP offline metrics, counts outbound
 * users, and emits only when the online part and at least one offline channel are present.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.InboundFeedLiftAnalysisPayload;
import com.yahoo.adw.closed_loop.dimension.LiftAnalysisOnlineMetrics;
import com.yahoo.adw.closed_loop.dimension.OfflineMetrics;
import com.yahoo.adw.closed_loop.hcat.ClpLiftReportRecord;
import com.yahoo.adw.closed_loop.mr.ClpLiftReport;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InboundFeedLiftAnalysis extends Configured implements Tool {
    private static final Logger log = LoggerFactory.getLogger(InboundFeedLiftAnalysis.class);

    /**
     * Columns read from the inbound partner table. Each name is passed verbatim to the HCatRecord
     * getters and joined in declaration order into the projection list in run, so adding a
     * constant also adds a projected column.
     */
    enum ClpInboundView {
        INDEX("index"),
        CHANNEL("channel"),
        STATUS_CODE("status_code"),
        TRANSACTION_CNT("transaction_cnt"),
        TRANSACTION_AMT_USD("transaction_amt_usd"),
        TRANSACTOR_CNT("transactor_cnt");

        private final String tableColumnName;

        private ClpInboundView(final String colName) {
            tableColumnName = colName;
        }

        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Columns read from the outbound table. run joins them into the projection "index,urn", and
     * the mapper reads only index.
     */
    enum ClpOutboundView {
        INDEX("index"),
        URN("urn");

        private final String tableColumnName;

        private ClpOutboundView(final String colName) {
            tableColumnName = colName;
        }

        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Columns read from the cohort details table: INDEX is the join key and the other six feed the
     * online metrics. Declaration order fixes the order of the projection string built in run.
     */
    enum LiftAnalysisCohortDetails {
        AD_SYSTEM_ID("ad_system_id"),
        ORDER_ID("order_id"),
        PANEL_GRID_NAME("panel_gridname"),
        START_TS("lift_start_ts"),
        END_TS("lift_end_ts"),
        SID_TYPE ("sid_type"),
        INDEX("index");

        private final String tableColumnName;

        private LiftAnalysisCohortDetails(final String colName) {
            tableColumnName = colName;
        }

        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Emits one placeholder payload per outbound row, keyed by its index, so the reducer can count
     * how many outbound users share an index. Only the index column is checked and read.
     */
    public static class OutboundFeedUsersMapper
            extends Mapper<WritableComparable, HCatRecord, LongWritable, InboundFeedLiftAnalysisPayload> {
        /**
         * Schema used to resolve column names in the HCatRecord getters. It stays null until one
         * of the setup overloads runs, and map depends on it.
         */
        HCatSchema schema = null;

        /**
         * Lets a caller supply the schema directly instead of reading it from the job
         * configuration.
         */
        void setup(HCatSchema tableSchema) {
            schema = tableSchema;
        }

        @Override
        public void setup(Context context) throws IOException {
            try {
                schema = HCatInputFormat.getTableSchema(context.getConfiguration());
            } catch (IOException ioe) {
                // The IOException is rewrapped as unchecked, so a schema that cannot be read fails
                // the task at startup rather than on the first record.
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void map(WritableComparable mapKey, HCatRecord record, Context context)
                throws IOException, InterruptedException {
            context.getCounter("OutboundFeedUsersMapper", "Input Records").increment(1);
            Long longValue;

            longValue = record.getLong(ClpOutboundView.INDEX.getName(), schema);
            // A row without an index cannot be joined, so it is counted and dropped.
            if (longValue == null) {
                context.getCounter("OutboundFeedUsersMapper", "Invalid Records - index").increment(1);
                return;
            }
            LongWritable index = new LongWritable(longValue);

            InboundFeedLiftAnalysisPayload payload = new InboundFeedLiftAnalysisPayload();
            // source 2: outbound feed user
            payload.setSource(ClosedLoopConstants.MAPPER_TYPE_INDEX_URN);

            // The other sources' fields get empty or neutral defaults. For this source the reducer
            // only increments a count and reads none of them.
            payload.setOnlineMetrics(Constructors.newLiftAnalysisOnlineMetrics());
            payload.setOfflineMetrics(Constructors.newOfflineMetrics());
            payload.setChannel("");
            payload.setStatusCode((byte) 0);

            context.write(index, payload);
        }
    }

    /**
     * Turns each inbound partner row into an offline payload holding the channel, the status code
     * and three transaction figures. A row missing any of these is counted under its
     * invalid-records counter and not emitted.
     */
    public static class OfflineMetricsMapper
            extends Mapper<WritableComparable, HCatRecord, LongWritable, InboundFeedLiftAnalysisPayload> {
        HCatSchema schema = null;

        void setup(HCatSchema tableSchema) {
            schema = tableSchema;
        }

        @Override
        public void setup(Context context) throws IOException {
            try {
                schema = HCatInputFormat.getTableSchema(context.getConfiguration());
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void map(WritableComparable mapKey, HCatRecord record, Context context)
                throws IOException, InterruptedException {
            context.getCounter("OfflineMetricsMapper", "Input Records").increment(1);

            Long longValue;

            // Fields are checked in order and the first null ends the row, so one row increments
            // at most one invalid counter.
            longValue = record.getLong(ClpInboundView.INDEX.getName(), schema);
            if (longValue == null) {
                context.getCounter("OfflineMetricsMapper", "Invalid Records - index").increment(1);
                return;
            }
            LongWritable index = new LongWritable(longValue);

            InboundFeedLiftAnalysisPayload payload = new InboundFeedLiftAnalysisPayload();
            payload.setOnlineMetrics(Constructors.newLiftAnalysisOnlineMetrics());
            // source 1: offline metrics from the inbound feed
            payload.setSource(ClosedLoopConstants.MAPPER_TYPE_OFFLINE);

            // The channel is kept as read. The reducer accepts only CP or CNP in any letter case
            // and throws on anything else, so a bad value passes this mapper but fails in reduce.
            String stringValue = record.getString(ClpInboundView.CHANNEL.getName(), schema);
            if (stringValue == null) {
                context.getCounter("LiftAnalysisOfflineMetricsMapper", "Invalid Records - channel").increment(1);
                return;
            }
            payload.setChannel(stringValue);

            Byte byteValue = record.getByte(ClpInboundView.STATUS_CODE.getName(), schema);
            if (byteValue == null) {
                context.getCounter("LiftAnalysisOfflineMetricsMapper", "Invalid Records - statusCode").increment(1);
                return;
            }
            payload.setStatusCode(byteValue.byteValue());

            OfflineMetrics offlineMetrics = Constructors.newOfflineMetrics();
            // longValue is reused for each long column after the index has been wrapped.
            longValue = record.getLong(ClpInboundView.TRANSACTION_CNT.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOfflineMetricsMapper", "Invalid Records - transactionCnt").increment(1);
                return;
            }
            offlineMetrics.setTransactionCnt(longValue);

            Double doubleValue = record.getDouble(ClpInboundView.TRANSACTION_AMT_USD.getName(), schema);
            if (doubleValue == null) {
                context.getCounter("LiftAnalysisOfflineMetricsMapper", "Invalid Records - transactionAmtUsd").increment(1);
                return;
            }
            offlineMetrics.setTransactionAmtUsd(doubleValue);

            longValue = record.getLong(ClpInboundView.TRANSACTOR_CNT.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOfflineMetricsMapper", "Invalid Records - transactorCnt").increment(1);
                return;
            }
            offlineMetrics.setTransactorCnt(longValue);

            payload.setOfflineMetrics(offlineMetrics);
            context.write(index, payload);
        }

    }

    /**
     * Turns each cohort details row into an online payload carrying the campaign identifiers and
     * the lift window. Like the other mappers, it drops any row with a null required column.
     */
    public static class OnlineMetricsMapper
            extends Mapper<WritableComparable, HCatRecord, LongWritable, InboundFeedLiftAnalysisPayload> {

        HCatSchema schema = null;
        /**
         * Formats epoch timestamps as text in the JVM's default time zone. Because it is an
         * instance field, each mapper object has its own formatter.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        void setup(HCatSchema tableSchema) {
            schema = tableSchema;
        }

        @Override
        public void setup(Context context) throws IOException {
            try {
                schema = HCatInputFormat.getTableSchema(context.getConfiguration());
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }

        @Override
        public void map(WritableComparable mapKey, HCatRecord record, Context context)
                throws IOException, InterruptedException {
            context.getCounter("LiftAnalysisOnlineMetricsMapper", "Input Records").increment(1);

            Long longValue;

            longValue = record.getLong(LiftAnalysisCohortDetails.INDEX.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - index").increment(1);
                return;
            }
            LongWritable index = new LongWritable(longValue);

            InboundFeedLiftAnalysisPayload payload = new InboundFeedLiftAnalysisPayload();
            payload.setChannel("");
            payload.setStatusCode((byte) 0);
            payload.setOfflineMetrics(Constructors.newOfflineMetrics());
            // source 0: online metrics from the cohort details
            payload.setSource(ClosedLoopConstants.MAPPER_TYPE_ONLINE);

            // Only six online metrics fields are set here. The reducer also copies look-back,
            // partner name and partner grid name, which keep whatever newLiftAnalysisOnlineMetrics
            // put in them.
            LiftAnalysisOnlineMetrics onlineMetrics = Constructors.newLiftAnalysisOnlineMetrics();

            Integer intValue = record.getInteger(LiftAnalysisCohortDetails.AD_SYSTEM_ID.getName(), schema);
            if (intValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - ad_system_id").increment(1);
                return;
            }
            onlineMetrics.setAdSystemId(intValue);

            longValue = record.getLong(LiftAnalysisCohortDetails.ORDER_ID.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - order_id").increment(1);
                return;
            }
            onlineMetrics.setOrderId(longValue);

            String stringValue = record.getString(LiftAnalysisCohortDetails.PANEL_GRID_NAME.getName(), schema);
            if (stringValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - panel_gridname").increment(1);
                return;
            }
            onlineMetrics.setPanelGridName(stringValue);

            longValue = record.getLong(LiftAnalysisCohortDetails.START_TS.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - start_ts").increment(1);
                return;
            }
            // new Date takes milliseconds, so start_ts is read as epoch millis. For example, 0
            // formats as 1970-01-01 00:00:00 when the default zone is UTC.
            onlineMetrics.setStartDate(sdf.format(new Date(longValue)));

            longValue = record.getLong(LiftAnalysisCohortDetails.END_TS.getName(), schema);
            if (longValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - end_ts").increment(1);
                return;
            }
            onlineMetrics.setEndDate(sdf.format(new Date(longValue)));

            stringValue = record.getString(LiftAnalysisCohortDetails.SID_TYPE.getName(), schema);
            if (stringValue == null) {
                context.getCounter("LiftAnalysisOnlineMetricsMapper", "Invalid Records - sid_type").increment(1);
                return;
            }
            onlineMetrics.setSidType(stringValue);

            payload.setOnlineMetrics(onlineMetrics);
            context.write(index, payload);
        }
    }


    /**
     * Joins all payloads that share one index into a single lift report row, written both as an
     * HCatalog record and as a CSV line.
     */
    public static class InboundFeedLiftAnalysisReducer
            extends Reducer<LongWritable, InboundFeedLiftAnalysisPayload, WritableComparable, HCatRecord> {
        /**
         * Named-output writer for the CSV lines. It must be closed in cleanup, or the CSV output
         * is not completed.
         */
        private MultipleOutputs mos;
        /**
         * The date, partner label and CSV base path are read once in setup and reused by every
         * reduce call.
         */
        private String dt;
        private String partnerName;
        private String csvFileName;

        @Override
        public void setup(Context context) {
            mos = new MultipleOutputs(context);
            // A missing required key fails task setup before any record is reduced.
            dt = context.getConfiguration().get("clp.date");
            if (dt == null) {
                throw new RuntimeException("date is not set for Closedloop Lift Analysis CSV partition!");
            }
            partnerName = context.getConfiguration().get("clp.ext_partner");
            if(partnerName ==null){
                throw new RuntimeException("clp.ext_partner is not set!");
            }
            // One partner code is relabelled before it goes into CSV lines. The comparison is
            // case-sensitive, and the HCatalog partition still uses the raw value set in run.
            if(partnerName.equals("ARGUS")){
                partnerName = "Yahoo";
            }

            // Base output path passed to every mos.write call, so all CSV lines from this task go
            // to files under that one base name.
            csvFileName = context.getConfiguration().get("clp.clp_lift_report_csv_path");
            if (csvFileName == null) {
                throw new RuntimeException("CSV output path is not set for Closedloop Lift Analysis!");
            }
        }

        @Override
        public void reduce(LongWritable index, Iterable<InboundFeedLiftAnalysisPayload> inboundFeedData,
                Context context) throws IOException, InterruptedException {

            // HCatalog record and CSV report
            ClpLiftReportRecord liftAnalysisReportRecord = new ClpLiftReportRecord();
            // Two parallel objects are filled field by field: the HCatalog record for the table
            // sink and the report object that becomes a CSV line. Any new field must be set on
            // both.
            ClpLiftReport liftAnalysisReport = new ClpLiftReport();

            // flags to check validity of record
            boolean onlineMetricsExists = false;
            // CP and CNP are tracked separately, so one index can carry one row from each channel.
            boolean offlineMetricsExistsCp = false;
            boolean offlineMetricsExistsCnp = false;

            // Counts outbound rows for this index. For example, three outbound rows with index 42
            // give matchedUserCnt 3.
            long matchedUserCnt = 0L;

            for (InboundFeedLiftAnalysisPayload dp : inboundFeedData) {

                if (dp.getSource() == ClosedLoopConstants.MAPPER_TYPE_INDEX_URN) {
                    ++matchedUserCnt;
                } else if (dp.getSource() == ClosedLoopConstants.MAPPER_TYPE_ONLINE) {
                    // A second online row for the same index throws and fails the task, whereas
                    // offline duplicates below are only counted and skipped.
                    if (onlineMetricsExists) {
                        throw new RuntimeException("Lift Analysis Reducer - Found duplicate index from online feed, index id: " + index);
                    }
                    onlineMetricsExists = true;

                    LiftAnalysisOnlineMetrics onlineMetrics = dp.getOnlineMetrics();
                    liftAnalysisReportRecord.setAdSystemId(onlineMetrics.getAdSystemId());
                    liftAnalysisReportRecord.setOrderId(onlineMetrics.getOrderId());
                    liftAnalysisReportRecord.setStartDate(onlineMetrics.getStartDate());
                    liftAnalysisReportRecord.setEndDate(onlineMetrics.getEndDate());
                    liftAnalysisReportRecord.setLookBack(onlineMetrics.getLookBack());
                    liftAnalysisReportRecord.setSidType(onlineMetrics.getSidType());
                    liftAnalysisReportRecord.setPartnerName(onlineMetrics.getPartnerName());
                    liftAnalysisReportRecord.setPartnerGridName(onlineMetrics.getPartnerGridName());
                    liftAnalysisReportRecord.setPanelGridName(onlineMetrics.getPanelGridName());

                    liftAnalysisReport.setAdSystemId( onlineMetrics.getAdSystemId());
                    liftAnalysisReport.setOrderId(onlineMetrics.getOrderId());
                    liftAnalysisReport.setStartDate(onlineMetrics.getStartDate());
                    liftAnalysisReport.setEndDate(onlineMetrics.getEndDate());
                    liftAnalysisReport.setLookBack(onlineMetrics.getLookBack());
                    liftAnalysisReport.setSidType(onlineMetrics.getSidType());
                    liftAnalysisReport.setPartnerName(onlineMetrics.getPartnerName());
                    liftAnalysisReport.setPartnerGridName(onlineMetrics.getPartnerGridName());
                    liftAnalysisReport.setPanelGridName(onlineMetrics.getPanelGridName());

                } else if (dp.getSource() == ClosedLoopConstants.MAPPER_TYPE_OFFLINE) {
                    OfflineMetrics offlineMetrics = dp.getOfflineMetrics();
                    String channel = dp.getChannel();

                    // equalsIgnoreCase accepts cp, Cp and CP alike.
                    if (channel.equalsIgnoreCase("CP")) {
                        // A duplicate keeps the first payload iterated and skips later ones.
                        // Hadoop does not order the values within a key, so which duplicate wins
                        // is not fixed.
                        if (offlineMetricsExistsCp) {
                            context.getCounter("InboundFeedLiftAnalysisReducer", "Duplicate offline cp index").increment(
                                    1);
                            continue;
                        }
                        offlineMetricsExistsCp = true;

                        liftAnalysisReportRecord.setCpStatusCode(dp.getStatusCode());
                        liftAnalysisReportRecord.setCpTransactionCnt(offlineMetrics.getTransactionCnt());
                        liftAnalysisReportRecord.setCpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
                        liftAnalysisReportRecord.setCpTransactorCnt(offlineMetrics.getTransactorCnt());

                        liftAnalysisReport.setCpStatusCode(dp.getStatusCode());
                        liftAnalysisReport.setCpTransactionCnt(offlineMetrics.getTransactionCnt());
                        liftAnalysisReport.setCpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
                        liftAnalysisReport.setCpTransactorCnt(offlineMetrics.getTransactorCnt());

                    } else if (channel.equalsIgnoreCase("CNP")) {
                        if (offlineMetricsExistsCnp) {
                            context.getCounter("InboundFeedLiftAnalysisReducer", "Duplicate offline cnp index").increment(
                                    1);
                            continue;
                        }
                        offlineMetricsExistsCnp = true;

                        liftAnalysisReportRecord.setCnpStatusCode(dp.getStatusCode());
                        liftAnalysisReportRecord.setCnpTransactionCnt(offlineMetrics.getTransactionCnt());
                        liftAnalysisReportRecord.setCnpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
                        liftAnalysisReportRecord.setCnpTransactorCnt(offlineMetrics.getTransactorCnt());

                        liftAnalysisReport.setCnpStatusCode(dp.getStatusCode());
                        liftAnalysisReport.setCnpTransactionCnt(offlineMetrics.getTransactionCnt());
                        liftAnalysisReport.setCnpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
                        liftAnalysisReport.setCnpTransactorCnt(offlineMetrics.getTransactorCnt());

                    } else {
                        // Any channel other than CP or CNP fails the task rather than being
                        // dropped.
                        throw new RuntimeException("Lift Analysis Invalid Inbound channel: " + channel);
                    }
                } else {
                    // Reached only if a payload carries a source constant that none of the three
                    // mappers set.
                    throw new RuntimeException("Lift Analysis Unknown source type: " + dp.getSource());
                }

            }

            // Ensure that CLP lift report record is valid if it is joined
            // inbound lift report record (either CP or CNP) plus online metrics (lookalike stats)
            if (onlineMetricsExists && (offlineMetricsExistsCp || offlineMetricsExistsCnp)) {
                // Worked case: online plus CP, no CNP, and three outbound rows emits a row with
                // matchedUserCnt 3 and the CNP fields left at their constructor defaults. An index
                // with only outbound rows emits nothing.
                liftAnalysisReportRecord.setMatchedUserCnt(matchedUserCnt);
                liftAnalysisReport.setMatchedUserCnt(matchedUserCnt);

                // HCatOutputFormat does not use the key. The partition comes from the
                // OutputJobInfo set in run.
                context.write(NullWritable.get(),liftAnalysisReportRecord);
                // getCSV formats the report with the possibly relabelled partner name and the run
                // date. The line goes to the named output csv registered in run.
                mos.write("csv", new Text(ClpReportBuilder.getCSV(liftAnalysisReport, partnerName, dt)), NullWritable.get(),
                        csvFileName);
            }
        }

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
            // Closing mos flushes and closes the CSV writers opened during reduce.
            mos.close();
        }
    }

    /**
     * Returns 0 on success and throws on failure, so whenever it returns, main exits with 0.
     */
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // set configs so that MR job uses GZIP compression for output
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");

        // If the below environment variable is set, update job configuration
        // to have the path of the credentials file.
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }

        // Command-line arguments are applied after the defaults above, so they can override the
        // compression settings, and before the required keys are read, so they can supply them.
        for (String arg : args) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // The three required keys are read after the arguments are applied, so arguments can
        // supply them. Each missing key aborts before any job is built.
        String databaseName = conf.get("clp.database");
        if (databaseName == null) {
            throw new RuntimeException("clp.database is not set for ClosedLoop Lift Analysis Reporting!");
        }
        String runDate = conf.get("clp.date");
        if (runDate == null) {
            throw new RuntimeException("clp.date is not set for ClosedLoop Lift Analysis Reportingt! -Dclp.date=YYYYMMDD");
        }
        String extPartner = conf.get("clp.ext_partner");
        if (extPartner == null) {
            throw new RuntimeException("clp.ext_partner is not set for ClosedLoop Lift Analysis Reportingt! -Dclp.ext_partner=YYYYMMDD");
        }

        // mapreduce.job.name overrides the default name built from the partner. For example,
        // partner P gives ClpInboundFeedLiftAnalysis_P.
        Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "ClpInboundFeedLiftAnalysis_"+extPartner));
        job.setJarByClass(InboundFeedLiftAnalysis.class);

        // use multiple input format to process the cohort details (online metrics),
        // the inbound feed (offline metrics) and the outbound feed (users)
        String cols = "";
        // Joins the enum names with commas in declaration order and no leading comma: the first
        // name alone, then ",name" for each later one, giving "ad_system_id,order_id,...,index".
        for (LiftAnalysisCohortDetails col : LiftAnalysisCohortDetails.values()) {
            cols += (cols.isEmpty() ? col.getName() : "," + col.getName());
        }
        // Cohort details are filtered only by date, while the two partner tables below are also
        // filtered by ext_partner.
        HCatMultipleInputFormat.addInput(job, databaseName, "clp_lookalike_cohort_details", "dt = '" + runDate + "'" ,
                cols, OnlineMetricsMapper.class);

        cols = "";
        for (ClpInboundView col : ClpInboundView.values()) {
            cols += (cols.isEmpty() ? col.getName() : "," + col.getName());
        }
        HCatMultipleInputFormat.addInput(job, databaseName, "clp_partner_inbound", "dt = '" + runDate + "' and " +
                "ext_partner = '" + extPartner + "'", cols,OfflineMetricsMapper.class);

        cols = "";
        for (ClpOutboundView col : ClpOutboundView.values()) {
            cols += (cols.isEmpty() ? col.getName() : "," + col.getName());
        }
        HCatMultipleInputFormat.addInput(job, databaseName, "clp_outbound", "dt = '" + runDate + "' and " +
                "ext_partner = '" + extPartner + "'", cols,OutboundFeedUsersMapper.class);

        // All three inputs feed one job, so each reduce call sees payloads from every table for
        // the same index. The map output classes must match what all three mappers emit.
        job.setInputFormatClass(HCatMultipleInputFormat.class);
        job.setMapOutputKeyClass(LongWritable.class);
        job.setMapOutputValueClass(InboundFeedLiftAnalysisPayload.class);
        // The reducer count defaults to 64 when mapreduce.reduce.tasks is unset.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 64));
        job.setReducerClass(InboundFeedLiftAnalysisReducer.class);

        // sink of this Lift Analysis Reporting job is HCatalog (so we use
        // Default HCatalog record)
        job.setOutputKeyClass(WritableComparable.class);
        job.setOutputValueClass(DefaultHCatRecord.class);

        // The output partition uses the raw ext_partner value, unlike the CSV lines.
        Map<String, String> partitions = new HashMap<String, String>(2);
        partitions.put("dt", runDate);
        partitions.put("ext_partner", extPartner);

        // setOutput must come before getTableSchema, which reads the output info setOutput stores
        // in the job configuration. The table's own schema then becomes the write schema, so
        // report records must match the table's columns.
        OutputJobInfo outputJobInfo = OutputJobInfo.create(databaseName, "clp_partner_lift_report", partitions);
        HCatOutputFormat.setOutput(job, outputJobInfo);
        HCatOutputFormat.setSchema(job.getConfiguration(), HCatOutputFormat.getTableSchema(job.getConfiguration()));
        job.setOutputFormatClass(HCatOutputFormat.class);

        // Registers the csv named output that the reducer writes through MultipleOutputs. The name
        // must match the one used in reduce.
        MultipleOutputs.addNamedOutput(job, "csv", TextOutputFormat.class, Text.class, NullWritable.class);
        // Submitting first lets the tracking URL print before waitForCompletion blocks.
        // waitForCompletion then monitors the already submitted job with progress output.
        job.submit();
        System.out.println("Job tracking URL: " + job.getTrackingURL());

        boolean status = job.waitForCompletion(true);

        // On failure the job name and success flag go into the exception, so a failed job never
        // returns an exit code from run.
        if (status) {
            System.out.println("Job history URL: " + job.getHistoryUrl());
        } else
            throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());

        return 0;
    }

    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic Hadoop options such as -D to the configuration before calling
        // run, and run's return value becomes the process exit code.
        int ret = ToolRunner.run(new InboundFeedLiftAnalysis(), args);
        System.exit(ret);
    }
}
