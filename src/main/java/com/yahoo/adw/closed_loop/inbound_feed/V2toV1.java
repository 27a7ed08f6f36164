/*
 * Converts one daily partition of the HCatalog table clp_report into gzip-compressed text lines
 * through a single MapReduce job. The mapper reads each record's columns by name through the table
 * schema, splits them into a dimension key and a metrics payload, and drops records with null
 * values. The shuffle groups payloads that share a key. The reducer folds each group into one
 * aggregate and formats it as a CSV line. run() checks the required settings, wires the job
 * together and blocks until it finishes.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.ClpReportV1Payload;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the V2 clp report table into
 * the V1 clp report CSV file.
 */
public class V2toV1 extends Configured implements Tool {

  /**
   * Maps each field to its column name in the table, so reads follow the schema's column names
   * rather than column positions.
   */
  enum ClpReportView {
    AD_SYSTEM_ID("ad_system_id"),
    ORDER_ID("order_id"),
    RECENCY("recency"),
    LINE_ID("line_id"),
    AD_ID("ad_id"),
    EXCHANGE_ID("exchange_id"),
    AGE_GROUP_ID("age_group"),
    GENDER_ID("gender_id"),
    FREQUENCY("frequency"),
    DEVICE_TYPE_ID("device_type_id"),
    SEGMENT_ID("segment_id"),
    M_IMPRESSIONS("m_impressions"),
    M_CLICKS("m_clicks"),
    M_REVENUE("m_revenue"),
    U_IMPRESSIONS("u_impressions"),
    U_CLICKS("u_clicks"),
    U_REVENUE("u_revenue"),
    CP_STATUS_CODE("cp_status_code"),
    CP_TRANSACTION_CNT("cp_transaction_cnt"),
    CP_TRANSACTION_AMT_USD("cp_transaction_amt_usd"),
    CP_TRANSACTOR_CNT("cp_transactor_cnt"),
    CNP_STATUS_CODE("cnp_status_code"),
    CNP_TRANSACTION_CNT("cnp_transaction_cnt"),
    CNP_TRANSACTION_AMT_USD("cnp_transaction_amt_usd"),
    CNP_TRANSACTOR_CNT("cnp_transactor_cnt");

    /**
     * Must match the table's column name exactly, because the mapper looks columns up by this
     * string.
     */
    private final String tableColumnName;

    ClpReportView(String colName) {
      this.tableColumnName = colName;
    }

    String getName() {
      return this.tableColumnName;
    }
  }

  /**
   * This Mapper reads the data from normal HCat table
   * and generate the MR intermediate data
   */
  public static class V2toV1Mapper
      extends Mapper<WritableComparable, HCatRecord,
                     ClpReportV1DimensionKey, ClpReportV1Payload> {
    /**
     * Stays null until one of the setup overloads runs, and map() needs it set before any column
     * can be read.
     */
    HCatSchema schema = null;

    // Sets the schema directly, without a job context
    void setup(final HCatSchema schema) {
      // Lets code outside a running task, such as a test, supply the schema that the framework
      // would otherwise get from the job configuration.
      this.schema = schema;
    }

    /**
     * The framework calls this once per map task before any map() call. It reads back the table
     * schema that HCatInputFormat.setInput stored in the job configuration.
     */
    @Override
    public void setup(org.apache.hadoop.mapreduce.Mapper.Context context)
        throws IOException {
      try {
        schema = HCatInputFormat.getTableSchema(context.getConfiguration());
      } catch (IOException ioe) {
        // Wraps the error as unchecked, so a missing schema fails the task at startup instead of
        // later inside map().
        throw new RuntimeException(ioe);
      }
    }

    /**
     * Handles one table row. It emits one key and payload pair, or nothing if any column it reads
     * is null.
     */
    @Override
    public void map(WritableComparable key, HCatRecord record,
                    org.apache.hadoop.mapreduce.Mapper.Context context)
        throws IOException, InterruptedException {
      // Counts every row, including those dropped below, so this counter minus the two null
      // counters gives the number of rows emitted.
      context.getCounter("V2toV1", "Input Records").increment(1);

      ClpReportV1DimensionKey dk = new ClpReportV1DimensionKey();

      // Fields are read by column name through the table schema
      try {
        // When a column value is null, the intValue() or longValue() unboxing call throws
        // NullPointerException, and the catch below drops the row.
        dk.setAdSystemId(
            record.getInteger(
                ClpReportView.AD_SYSTEM_ID.getName(), schema).intValue());
        dk.setOrderId(
            record.getLong(
                ClpReportView.ORDER_ID.getName(), schema).longValue());
        dk.setLineId(
            record.getLong(
                ClpReportView.LINE_ID.getName(), schema).longValue());
        dk.setAdId(
            record.getLong(
                ClpReportView.AD_ID.getName(), schema).longValue());
        dk.setExchangeId(
            record.getLong(
                ClpReportView.EXCHANGE_ID.getName(), schema).longValue());
        dk.setAgeGroupId(
            record.getInteger(
                ClpReportView.AGE_GROUP_ID.getName(), schema).intValue());
        dk.setGenderId(
            record.getInteger(
                ClpReportView.GENDER_ID.getName(), schema).intValue());
        dk.setFrequency(
            record.getInteger(
                ClpReportView.FREQUENCY.getName(), schema).intValue());
        dk.setDeviceTypeId(
            record.getInteger(
                ClpReportView.DEVICE_TYPE_ID.getName(), schema).intValue());
        dk.setSegmentId(
            record.getLong(
                ClpReportView.SEGMENT_ID.getName(), schema).longValue());
      } catch (NullPointerException npe) {
        // The row is dropped on the first null dimension and counted only here, so the metric
        // columns are never read for it.
        npe.printStackTrace();
        context.getCounter("V2toV1", "Null Dimension Record").increment(1);
        return;
      }

      // Recency is read into the payload, not the key, so rows that differ only in recency still
      // group together in the reducer.
      ClpReportV1Payload payload = new ClpReportV1Payload();
      try {
        payload.setRecency(
            record.getInteger(
                ClpReportView.RECENCY.getName(), schema).intValue());

        payload.setMImpressions(
            record.getLong(
                ClpReportView.M_IMPRESSIONS.getName(), schema).longValue());
        payload.setMClicks(
            record.getLong(
                ClpReportView.M_CLICKS.getName(), schema).longValue());
        payload.setMRevenue(
            record.getDouble(
                ClpReportView.M_REVENUE.getName(), schema).doubleValue());

        payload.setUImpressions(
            record.getLong(
                ClpReportView.U_IMPRESSIONS.getName(), schema).longValue());
        payload.setUClicks(
            record.getLong(
                ClpReportView.U_CLICKS.getName(), schema).longValue());
        payload.setURevenue(
            record.getDouble(
                ClpReportView.U_REVENUE.getName(), schema).doubleValue());

        // CP metrics
        payload.setCpStatusCode(
            record.getInteger(
                ClpReportView.CP_STATUS_CODE.getName(), schema).intValue());
        payload.setCpTransactionCnt(
            record.getLong(
                ClpReportView.CP_TRANSACTION_CNT.getName(), schema).longValue());
        payload.setCpTransactionAmtUsd(
            record.getDouble(
                ClpReportView.CP_TRANSACTION_AMT_USD.getName(), schema).doubleValue());
        payload.setCpTransactorCnt(
            record.getLong(
                ClpReportView.CP_TRANSACTOR_CNT.getName(), schema).longValue());

        // CNP metrics
        payload.setCnpStatusCode(
            record.getInteger(
                ClpReportView.CNP_STATUS_CODE.getName(), schema).intValue());
        payload.setCnpTransactionCnt(
            record.getLong(
                ClpReportView.CNP_TRANSACTION_CNT.getName(), schema).longValue());
        payload.setCnpTransactionAmtUsd(
            record.getDouble(
                ClpReportView.CNP_TRANSACTION_AMT_USD.getName(), schema).doubleValue());
        payload.setCnpTransactorCnt(
            record.getLong(
                ClpReportView.CNP_TRANSACTOR_CNT.getName(), schema).longValue());
      } catch (NullPointerException npe) {
        npe.printStackTrace();
        context.getCounter("V2toV1", "Null Metrics Record").increment(1);
        return;
      }

      // Written only after both blocks finish, so a row with any null column in either group
      // produces no output.
      context.write(dk, payload);
    }
  }

  /**
   * Aggregates the metrics per key and writes V1 CSV records.
   */
  public static class V2toV1Reducer
      extends Reducer<ClpReportV1DimensionKey, ClpReportV1Payload,
                      Text, NullWritable> {
    /**
     * Both fields are set in setup() and reused for every key the task reduces.
     */
    String dt;
    String partnerName;

    @Override
    public void setup(org.apache.hadoop.mapreduce.Reducer.Context context)
        throws IOException {
      // The value is read again inside the task because reducers see only the job configuration,
      // not local variables of run().
      dt = context.getConfiguration().get("clp.date");
      if (dt == null) {
        throw new RuntimeException("date is not set for V2toV1 conversion!");
      }

      // The same partner name is applied to every output line.
      partnerName = "Yahoo";
    }

    /**
     * Receives all payloads the mappers emitted for one dimension key and writes exactly one CSV
     * line for that key.
     */
    @Override
    public void reduce(ClpReportV1DimensionKey key, Iterable<ClpReportV1Payload> values,
                       Context context) throws IOException, InterruptedException {
      // A new aggregate for each key keeps metrics from leaking between groups. Each payload is
      // folded in through build().
      ClpReportV1MetricsAgg metricsValue = new ClpReportV1MetricsAgg();
      for (ClpReportV1Payload value : values) {
        metricsValue.build(value);
      }

      // Output is the bare line as the key with a NullWritable value, so TextOutputFormat writes
      // only the CSV text with no separator.
      String csvRecord = ClpReportBuilder.getV1CSV(key, metricsValue, partnerName, dt);
      context.write(new Text(csvRecord), NullWritable.get());
    }
  }

  /**
   * Not referenced here; run() reports progress through standard output instead.
   */
  private static final Logger log = LoggerFactory.getLogger(V2toV1.class);

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = this.getConf();

    // Output is gzip-compressed. With the text output format, each reducer writes one compressed
    // file.
    conf.set("mapreduce.output.fileoutputformat.compress", "true");
    conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
    conf.set("mapreduce.output.fileoutputformat.compress.codec",
             "org.apache.hadoop.io.compress.GzipCodec");

    // Pass the delegation token file on to the job
    if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
      // Points the job at the delegation token file when the launching environment provides one.
      conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
    }

    // Each leftover command-line argument is passed to MRUtils to update the configuration before
    // the required keys are checked.
    for (String arg : args) {
      MRUtils.UpdateConfiguration(conf, arg);
    }

    // Get the table information from the job configuration
    String databaseName = conf.get("clp.database");
    // Both settings are checked before the job is built, so a missing value fails fast on the
    // client instead of inside the tasks.
    if (databaseName == null) {
      throw new RuntimeException("clp.database is not set!");
    }
    String runDate = conf.get("clp.date");
    if (runDate == null) {
      throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
    }

    Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "ClpRecportV2toV1"));
    job.setJarByClass(V2toV1.class);
    // Mapper section
    HCatInputFormat.setInput(job, databaseName, "clp_report", "dt = '" + runDate + "'");
    job.setInputFormatClass(HCatInputFormat.class);
    job.setMapperClass(V2toV1Mapper.class);
    job.setMapOutputKeyClass(ClpReportV1DimensionKey.class);
    job.setMapOutputValueClass(ClpReportV1Payload.class);
    // Reducer section
    job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 64));
    job.setReducerClass(V2toV1Reducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(NullWritable.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    // Submitting first makes the tracking URL available to print before the blocking wait below.
    job.submit();
    System.out.println("Job tracking URL: " + job.getTrackingURL());
    // Because the job is already submitted, this call only monitors it, printing progress until it
    // ends.
    boolean status = job.waitForCompletion(true);
    if (status) {
      System.out.println("Job history URL: " + job.getHistoryUrl());
      return 0;
    }
    // A failed job surfaces as an exception rather than a nonzero return code, so main() exits
    // through the uncaught exception.
    throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
  }

  /**
   * ToolRunner parses generic options such as -Dclp.date=... into the configuration before it
   * calls run() with the remaining arguments.
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new V2toV1(), args);
    System.exit(res);
  }
}
