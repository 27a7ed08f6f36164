/*
 * Runs a Hadoop MapReduce job that reads per-user event sequence files, groups panel users under
 * dimension keys and writes each key's user IDs into a date partition of an HCatalog table. The
 * Mapper trims each event's metrics to a retention window and skips events whose order or panel is
 * not set up for measurement. It then feeds one single-user PanelAccumulator per panel into a
 * DimensionBuilder, which it brackets with startUser and endUser, and emits every (DimKey,
 * PanelUser) pair collected. The Reducer copies the key's fields into one record and writes its
 * URNs in batches. run checks the required properties, sets gzip output, then submits the job and
 * waits for it.
 */
package com.yahoo.adw.closed_loop.dim_group;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.dimension.PanelUser;
import com.yahoo.adw.closed_loop.hcat.UserDimensionRecord;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsersByDimensionFeed extends Configured implements Tool {
  private static final Logger log = LoggerFactory
      .getLogger(UsersByDimensionFeed.class);

  public static class Mapper
      extends org.apache.hadoop.mapreduce.Mapper<SidKey, EventPanelValues, DimKey, PanelUser> {

    /**
     * Collects panel users in a TreeSet, so users equal under PanelUser's ordering collapse into
     * one and iteration runs in sorted order.
     */
    class PanelAccumulator implements Accumulator {

      TreeSet<PanelUser> panelUsers = new TreeSet<PanelUser>();

      PanelAccumulator() {
      }

      PanelAccumulator(PanelUser po) {
        panelUsers.add(po);
      }

      /**
       * The copy gets its own set, so adding to it leaves this one unchanged, but it holds the
       * same PanelUser objects.
       */
      public PanelAccumulator clone() {
        PanelAccumulator pa = new PanelAccumulator();

        for (PanelUser po : panelUsers) {
          pa.panelUsers.add(po);
        }

        return pa;
      }

      /**
       * Merges the other accumulator's users into this set and always returns true; event and
       * dimkey are not used, and acc must be a PanelAccumulator or the cast throws.
       */
      public boolean apply(Event event, DimKey dimkey, Accumulator acc) {
        panelUsers.addAll(((PanelAccumulator) acc).panelUsers);
        return true;
      }

      public TreeSet<PanelUser> getPanelUsers() {
        return panelUsers;
      }
    }

    /**
     * Built in setup from clp.closed_loop_db and used in map to check whether an order, and a
     * panel under that order, are set up for measurement.
     */
    private PanelMetaCache.MeasurementOrder measurementOrder = null;

    /**
     * Holds one user's accumulators; map replaces it at the end of every call so nothing carries
     * over to the next user.
     */
    private DimensionBuilder<PanelAccumulator> dimensionBuilder = null;
    /**
     * Largest metric day kept; read from clp.lifetime_events_retention, with a constant default.
     */
    private int retentionDay;

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      // Any failure while building these is rethrown unchecked, so the task fails in setup rather
      // than in map.
      try {
        this.measurementOrder = new PanelMetaCache.MeasurementOrder(
            context.getConfiguration().get("clp.closed_loop_db"));
        this.dimensionBuilder = new DimensionBuilder<PanelAccumulator>(context.getConfiguration());
        this.retentionDay = context.getConfiguration().
            getInt("clp.lifetime_events_retention", ClosedLoopConstants.DEFAULT_OLDEST_RETENTION_DAY);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void map(SidKey sidKey, EventPanelValues value, Context context) throws IOException, InterruptedException {
      context.getCounter("UsersByDimensionFeed.Mapper", "Input Records").increment(1);

      // Brackets this user's build calls; endUser runs before get is read below.
      dimensionBuilder.startUser();

      // build dimensions for each event seen by the user
      for (Event event : value.getEvents()) {
        // filter out metrics that are beyond the retention window
        Iterator<EventMetric> citr = event.getMetricList().iterator();
        // Removes metrics from the event's own list in place; for example, with retentionDay 30 a
        // metric with day 31 is dropped and one with day 30 is kept.
        while (citr.hasNext()) {
          EventMetric cm = citr.next();
          if (cm.getDay() > retentionDay) {
            citr.remove();
          }
        }

        // An event left with no metrics adds nothing to any dimension.
        if (event.getMetricList().size() != 0) {
          long oId = event.getOrderId();
          int aSysId = event.getAdSystemId();

          // Events for an order and ad system that are not set up are counted and skipped.
          if (!this.measurementOrder.setupExists(oId, aSysId)) {
            context.getCounter("UsersByDimensionFeed.Mapper",
                "OrderIdNotInMeasurement").increment(1);
            continue;
          }
          // Each panel the order measures gives one build call with a single user; for example,
          // two measured panels give two calls for this event, and unmeasured panels give none.
          for (PanelValue pv : value.getPanels()) {
            if (!this.measurementOrder.panelExists(oId, aSysId, pv.getPanelGridName())) {
              continue;
            }
            PanelUser pu = new PanelUser();
            pu.setURN(pv.getURN());
            pu.setPanel(pv.getPanelGridName());
            dimensionBuilder.build(event, new PanelAccumulator(pu));
          }
        }
      }

      dimensionBuilder.endUser();

      for (Map.Entry<DimKey, PanelAccumulator> me : dimensionBuilder.get().entrySet()) {

        // Writes one pair per user under each dimension key, using a new PanelUser that carries
        // only the URN and panel.
        for (PanelUser pu : me.getValue().getPanelUsers()) {
          PanelUser tmp = new PanelUser();
          tmp.setURN(pu.getURN());
          tmp.setPanel(pu.getPanel());
          context.write(me.getKey(), tmp);
        }

      }

      // recreate dimension builder to reset all accumulators
      dimensionBuilder = new DimensionBuilder<PanelAccumulator>(context.getConfiguration());
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
      super.cleanup(context);
    }
  }

  /**
   * Receives all panel users grouped under one DimKey and turns them into one or more
   * UserDimensionRecord rows.
   */
  public static class Reducer
      extends org.apache.hadoop.mapreduce.Reducer<DimKey, PanelUser, WritableComparable, HCatRecord> {
    public static final String COUNTER_GROUP = "UsersByDimensionFeed.Reducer";

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
    }

    @Override
    public void reduce(DimKey dimKey, Iterable<PanelUser> users, Context context)
        throws IOException, InterruptedException {
      context.getCounter(COUNTER_GROUP, "Input Records").increment(1);
      int total = 0;

      // One record is filled with the key's fields and reused for every write of this key; only
      // the user ID list changes between writes.
      UserDimensionRecord dimensionRecord = new UserDimensionRecord();
      dimensionRecord.setAdSystemId(dimKey.getAdSystemId());
      dimensionRecord.setOrderId(dimKey.getOrderId());
      dimensionRecord.setRecency(dimKey.getRecency());
      dimensionRecord.setLineId(dimKey.getLineId());
      dimensionRecord.setAdId(dimKey.getAdId());
      dimensionRecord.setExchangeId(dimKey.getExchangeId());
      dimensionRecord.setAgeGroupId(dimKey.getAgeGroupId());
      dimensionRecord.setGenderId(dimKey.getGenderId());
      dimensionRecord.setFrequency(dimKey.getFrequency());
      dimensionRecord.setDeviceTypeId(dimKey.getDeviceTypeId());
      dimensionRecord.setSegmentId(dimKey.getSegmentId());

      ArrayList<String> orderedUser = new ArrayList<String>();
      for (PanelUser rec : users) {
        total++;
        orderedUser.add(rec.getURN());
        // Writes a batch each time the count reaches a multiple of the threshold; for example, a
        // threshold of 1000 and 2500 users gives writes at 1000 and 2000, and the last 500 are
        // written below.
        if ((total % ClosedLoopConstants.USER_DIMENSION_THRESHOLD) == 0) {
          dimensionRecord.setExtUserIds(orderedUser);
          context.write(NullWritable.get(), dimensionRecord);
          orderedUser.clear();
        }
      }

      // Writes the leftover users; when the count is an exact multiple of the threshold, nothing
      // is left and no extra row is written.
      if (!orderedUser.isEmpty()) {
        dimensionRecord.setExtUserIds(orderedUser);
        context.write(NullWritable.get(), dimensionRecord);
      }
    }

    @Override
    public void cleanup(Context context) throws IOException,
        InterruptedException {
      super.cleanup(context);
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    Configuration conf = getConf();

    // Output files are block-compressed with gzip.
    conf.set("mapreduce.output.fileoutputformat.compress", "true");
    conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
    conf.set("mapreduce.output.fileoutputformat.compress.codec",
        "org.apache.hadoop.io.compress.GzipCodec");
    // When the token file variable is set, its path is passed to the job as the credentials file.
    if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
      conf.set("mapreduce.job.credentials.binary",
          System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
    }
    // Each command-line argument is handed to MRUtils.UpdateConfiguration before the required
    // properties are read.
    for (String parameter : args) {
      MRUtils.UpdateConfiguration(conf, parameter);
    }

    // The database, input path and date are required; if any is missing, run throws before a job
    // is created.
    String databaseName = conf.get("clp.database");
    if (databaseName == null) {
      throw new RuntimeException("clp.database is not set!");
    }
    String userEventsPath = conf.get("clp.user_event_path");
    if (userEventsPath == null) {
      throw new RuntimeException(
          "clp.user_event_path is not set!. -Dclp.user_event_path");
    }

    String hiveDatePartition = conf.get("clp.date");
    if (hiveDatePartition == null) {
      throw new RuntimeException(
          "clp.date is not set!. -Dclp.date=YYYYMMDD");
    }

    Job job = Job.getInstance(conf,
        conf.get("mapreduce.job.name", "UsersByDimensionFeed"));
    job.setJarByClass(UsersByDimensionFeed.class);

    // Reads the event path as sequence files with this class's Mapper.
    MultipleInputs.addInputPath(job, new Path(userEventsPath),
        SequenceFileInputFormat.class, Mapper.class);

    job.setMapOutputKeyClass(DimKey.class);
    job.setMapOutputValueClass(PanelUser.class);
    // Uses 128 reducers unless mapreduce.reduce.tasks is set.
    job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));
    job.setReducerClass(Reducer.class);

    job.setOutputKeyClass(WritableComparable.class);
    job.setOutputValueClass(DefaultHCatRecord.class);

    // Output goes to table clp_dimension_users in the database from clp.database, partition dt set
    // to clp.date.
    HashMap<String, String> partitions = new HashMap<String, String>(1);
    partitions.put("dt", hiveDatePartition);
    OutputJobInfo outputJobInfo =
        OutputJobInfo.create(databaseName, "clp_dimension_users", partitions);

    HCatOutputFormat.setOutput(job, outputJobInfo);
    // The output schema is read from the existing table, so the table must already exist.
    HCatOutputFormat.setSchema(job.getConfiguration(),
        HCatOutputFormat.getTableSchema(job.getConfiguration()));

    job.setOutputFormatClass(HCatOutputFormat.class);

    // Submits first so the tracking URL can be printed, then blocks in waitForCompletion.
    job.submit();
    System.out.println("ClosedLoop UserByDimensionFeed Job tracking URL: "
        + job.getTrackingURL());
    log.info("Job tracking URL: " + job.getTrackingURL());

    boolean success = job.waitForCompletion(true);

    // A failed job throws rather than returning a nonzero code, so run returns 0 only on success.
    if (success) {
      log.info("Job history URL: " + job.getHistoryUrl());
    } else {
      throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
    }
    return 0;
  }

  /**
   * Exits the JVM with the code that run returns through ToolRunner.
   */
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new UsersByDimensionFeed(), args);
    System.exit(res);
  }
}
