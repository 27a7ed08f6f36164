/*
 * Runs a MapReduce job that turns each user's events and panel memberships into lift-analysis
 * cohorts and writes the users of each cohort as Avro LiftRecord batches. The mapper looks up each
 * event's order in two lookup databases opened in setup, picks the date ranges due for analysis on
 * the configured run date, and keeps only ranges with an impression inside them. For each kept
 * range it emits the user under an "ALL" cohort and under every panel grid the order measures. The
 * reducer gathers each cohort's users into records of up to 1000 and writes them to "all" or
 * "matched" outputs. run checks the required settings, submits the job and reports the reducer's
 * record count through a properties file.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.DateUtils;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.CohortKey;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.OrderInfo;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.mr.SidURN;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;
import com.yahoo.adw.closed_loop.mr.TimeRange;
import com.yahoo.adw.closed_loop.sqlite.LookalikeOrderCache;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.avro.mapreduce.AvroMultipleOutputs;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hadoop Tool entry point; run configures and waits for the job, and main passes its result to
 * System.exit.
 */
public class UserEventAggregation extends Configured implements Tool {
	private static final Logger log = LoggerFactory.getLogger(UserEventAggregation.class);
	/**
	 * System property naming the file into which run writes the output_count property after a
	 * successful job.
	 */
	public static String OOZIE_ACTION_OUTPUT_PROPERTIES = "oozie.action.output.properties";

	/**
	 * Emits one (cohort, user) pair per due date range and panel, deduplicated within each input
	 * record.
	 */
	public static class Mapper extends org.apache.hadoop.mapreduce.Mapper<SidKey, EventPanelValues, CohortKey, SidURN> {
		public static final String COUNTER_GROUP = "UserEventAggregationMapper";
		/**
		 * Days between analysis runs; a due date is one whose day offset from the (shifted) start
		 * date is a multiple of this.
		 */
		public static final int DEFAULT_LOOKALIKE_FREQ = 15; /* in days */
		/**
		 * Length in days of one refresh cycle used to split long or open-ended orders.
		 */
		public static final int DEFAULT_LOOKALIKE_REFRESH_WINDOW = 90; /* in days */
		private PanelMetaCache.MeasurementOrder measurementOrder = null;
		private LookalikeOrderCache.OrderDetail orderDetail = null;
		private String runDate;
		private int lookalikeFreq;
		private int refreshWindow;

		/**
		 * Cleared at the start of every map call, so deduplication is per input user, not across
		 * the whole split.
		 */
		private Map<CohortKey, HashSet<SidURN>> accumulator;

		@Override
		public void setup(Context context) throws IOException, InterruptedException {
			// A missing or unreadable database path fails the task here, rather than each map call
			// failing later.
			super.setup(context);
			runDate = context.getConfiguration().get("clp.date");
			lookalikeFreq = context.getConfiguration().getInt("clp.lookalike.frequency", DEFAULT_LOOKALIKE_FREQ);
			refreshWindow = context.getConfiguration().getInt("clp.lookalike.refresh_window",
					DEFAULT_LOOKALIKE_REFRESH_WINDOW);
			try {
				measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
				orderDetail = new LookalikeOrderCache.OrderDetail(context.getConfiguration().get("clp.lookalike_order_db"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			accumulator = new HashMap<CohortKey, HashSet<SidURN>>();
		}

		@Override
		public void map(SidKey key, EventPanelValues value, Context context) throws IOException, InterruptedException {
			accumulator.clear();
			// Sids beginning with "--" are counted and dropped before any events are read.
			if (key.getSid().startsWith("--")) {
				context.getCounter(COUNTER_GROUP, "EmptySid").increment(1L);
				return;
			}
			for (Event event : value.getEvents()) {
				context.getCounter(COUNTER_GROUP, "TotalEvents").increment(1L);

				int adSystemId = event.getAdSystemId();
				long orderId = event.getOrderId();
				// Orders without a measurement setup for this ad system are skipped before any
				// date work.
				if (!measurementOrder.setupExists(orderId, adSystemId)) {
					context.getCounter(COUNTER_GROUP, "OrderIdNotInMeasurement").increment(1L);
					continue;
				}
				List<TimeRange> liftTimeRange = getLiftAnalysisTime(adSystemId, orderId, context);
				if (liftTimeRange == null) {
					// invalid time format
					context.getCounter(COUNTER_GROUP, "ShouldNotDoLiftAnalysis").increment(1L);
					continue;
				}

				// for the closed-loop-push campaign, we need to ensure there is traffic during the cohort's time range
				List<TimeRange> datesWithTraffic = validateMetrics(event.getMetricList(), liftTimeRange);
				if (datesWithTraffic.isEmpty()) {
					context.getCounter(COUNTER_GROUP, "NoTraffic").increment(1L);
					continue;
				} else {
					context.getCounter(COUNTER_GROUP, "ShouldDoLiftAnalysis").increment(1L);
				}

				CohortKey outKey = Constructors.newCohortKey();
				outKey.setAdSystemId(adSystemId);
				outKey.setOrderId(orderId);
				// outKey and outValue are reused and mutated in the loop below, which is why
				// accumulate stores clones.
				SidURN outValue = new SidURN(key.getSid(), "");
				// we have to loop over the trafficDate because each date defines a different cohort
				for (TimeRange range : datesWithTraffic) {
					outKey.setLiftStartTs(range.getStartTs());
					outKey.setLiftEndTs(range.getEndTs());
					// Every due range always gets an "ALL" cohort, even when none of the user's
					// panels are measured by the order.
					outKey.setPanelGridName("ALL");
					outValue.setURN("ALL");
					accumulate(accumulator, outKey, outValue);

					for (PanelValue panelValue : value.getPanels()) {
						// Only panels the order measures produce a cohort; the counters tick once
						// per panel per range.
						if (measurementOrder.panelExists(orderId, adSystemId, panelValue.getPanelGridName())) {
							outKey.setPanelGridName(panelValue.getPanelGridName());
							outValue.setURN(panelValue.getURN());
							accumulate(accumulator, outKey, outValue);
							context.getCounter(COUNTER_GROUP, "AMeasurementOrder").increment(1L);
						} else {
							context.getCounter(COUNTER_GROUP, "NotAMeasurementOrder").increment(1L);
						}
					}
				}
			}
			// Writing once after all events lets duplicate pairs from different events collapse in
			// the per-cohort sets first.
			writeToContext(context, accumulator);
		}

		/**
		 * Returns the ranges due on runDate, an empty list when nothing is due, or null only when
		 * a date fails to parse.
		 */
		List<TimeRange> getLiftAnalysisTime(int adSystemId, long orderId, Context context) {
			List<TimeRange> dates = new ArrayList<TimeRange>();

			OrderInfo orderInfo = orderDetail.getOrderInfo(adSystemId, orderId);
			if (orderInfo == null) {
				context.getCounter(COUNTER_GROUP, "OrderNotTrackable").increment(1L);
				return dates;
			}
			String startDate = orderInfo.getStartDate();
			if (startDate.isEmpty()) {
				context.getCounter(COUNTER_GROUP, "OrderWithEmptyStartDate").increment(1L);
				return dates;
			}
			try {
				String endDate = orderInfo.getEndDate();
				int lookBackWindow = orderInfo.getLookbackWindow();
				// Open-ended orders, or orders spanning more than refreshWindow, are split into
				// cycles of refreshWindow days.
				if (endDate.isEmpty() || DateUtils.dateDiffInDays(endDate, startDate) > this.refreshWindow) {
					int n;
					// With an end date set and maxDate(runDate, endDate) not equal to endDate,
					// cycles are counted up to endDate; otherwise up to runDate.
					if (!endDate.isEmpty() && !DateUtils.maxDate(runDate, endDate).equals(endDate)) {
						n = DateUtils.dateDiffInDays(endDate, startDate) / this.refreshWindow;
					} else {
						n = DateUtils.dateDiffInDays(this.runDate, startDate) / this.refreshWindow;
					}
					// Example with refreshWindow 90, lookalikeFreq 15 and open end: if
					// dateDiffInDays(runDate, startDate) is 195 then n is 2 and this is 195 - 180
					// = 15.
					int daysFromLastCycleEnd = DateUtils.dateDiffInDays(this.runDate, startDate) - n
							* this.refreshWindow;
					if (n > 0) {
						// Continuing the example, a lookback of at least 15 and 15 % 15 == 0 emit
						// the completed cycle from startDate+90 to startDate+180 days.
						if (daysFromLastCycleEnd <= lookBackWindow && daysFromLastCycleEnd % this.lookalikeFreq == 0) {
							long startTime = DateUtils.yyyymmdd2ms(DateUtils.incrDate(startDate, (n - 1)
									* this.refreshWindow));
							long endTime = DateUtils
									.yyyymmdd2ms(DateUtils.incrDate(startDate, n * this.refreshWindow));
							dates.add(new TimeRange(startTime, endTime));
							context.getCounter(COUNTER_GROUP, "CampaignLongerThanNinetyDays").increment(1L);
						}
						// startDate moves to the current cycle's start even when no range was
						// added, so the checks below measure only the current cycle.
						startDate = DateUtils.incrDate(startDate, n * this.refreshWindow);
					}
				}
				// Measured from the possibly shifted startDate; zero or negative means nothing is
				// due yet and the list gathered so far is returned.
				long daysToStart = DateUtils.dateDiffInDays(runDate, startDate);
				if (daysToStart <= 0L) {
					context.getCounter(COUNTER_GROUP, "CampaignHasNotStarted").increment(1L);
					return dates;
				}

				if (!endDate.isEmpty()) {
					long daysToEnd = DateUtils.dateDiffInDays(runDate, endDate);
					// From here every path returns, so the during-campaign check below runs only
					// for an open or not yet finished order.
					if (daysToEnd > 0L) { // the campaign has finished
						// Past the lookback window no new range is added, though a completed cycle
						// found above is still returned.
						if (daysToEnd > lookBackWindow) {
							context.getCounter(COUNTER_GROUP, "AfterCampaignLookback").increment(1L);
							return dates;
						} else if (daysToEnd == lookBackWindow) {
							/*
							 * this is the last day, we need to do a full-campaign lift analysis which includes the
							 * DURING-CAMPAIGN measurement
							 */
							context.getCounter(COUNTER_GROUP, "FullCampaignLiftAnalysis").increment(1L);
							dates.add(new TimeRange(DateUtils.yyyymmdd2ms(startDate), DateUtils.yyyymmdd2ms(endDate)));
							return dates;
						} else {
							// Between end and the lookback limit, the full start-to-end range is
							// emitted only on lookalikeFreq-day boundaries from the start.
							if (daysToStart > 0L && daysToStart % this.lookalikeFreq == 0L) {
								context.getCounter(COUNTER_GROUP, "AfterCampaignFinishLiftAnalysis").increment(1L);
								dates.add(new TimeRange(DateUtils.yyyymmdd2ms(startDate), DateUtils.yyyymmdd2ms(endDate)));
							}
							return dates;
						}
					}
				}

				// During the campaign the range runs from start to the run date; with
				// lookalikeFreq 15 this fires when daysToStart is 15, 30, 45 and so on.
				if (daysToStart > 0L && daysToStart % this.lookalikeFreq == 0L) {
					context.getCounter(COUNTER_GROUP, "DuringCampaignLiftAnalysis").increment(1L);
					dates.add(new TimeRange(DateUtils.yyyymmdd2ms(startDate), DateUtils.yyyymmdd2ms(runDate)));
				}

				return dates;
			} catch (ParseException e) {
				return null;
			}
		}

		/**
		 * Keeps each range, in input order and at most once, when any impression time falls inside
		 * it, with both bounds inclusive.
		 */
		List<TimeRange> validateMetrics(List<EventMetric> events, List<TimeRange> ranges) {
			List<TimeRange> outputRanges = new ArrayList<TimeRange>();
			for (TimeRange range : ranges) {
				for (EventMetric event : events) {
					if (event.getImpressionTime() >= range.getStartTs()
							&& event.getImpressionTime() <= range.getEndTs()) {
						outputRanges.add(range);
						break;
					}
				}
			}
			return outputRanges;
		}

		/**
		 * Clones both key and value before storing, because the caller keeps mutating the same
		 * objects between calls.
		 */
		private void accumulate(Map<CohortKey, HashSet<SidURN>> accumulator, CohortKey key, SidURN record) {
			try {
				if (!accumulator.containsKey(key)) {
					accumulator.put((CohortKey) key.clone(), new HashSet<SidURN>());
				}
				// Looked up with the caller's key, which must still equal the stored clone at this
				// point for the set to be found.
				accumulator.get(key).add((SidURN) record.clone());
			} catch (CloneNotSupportedException e) {
				// should never happen!
			}
		}

		/**
		 * Each distinct SidURN in a cohort's set becomes one map output pair under that cohort
		 * key.
		 */
		private void writeToContext(Context context, Map<CohortKey, HashSet<SidURN>> accumulator) throws IOException,
				InterruptedException {
			for (Map.Entry<CohortKey, HashSet<SidURN>> entry : accumulator.entrySet()) {
				for (SidURN value : entry.getValue()) {
					context.write(entry.getKey(), value);
				}
			}
		}

		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * Receives every user of one cohort together and writes them as LiftRecords in batches of 1000
	 * sids.
	 */
	public static class Reducer extends org.apache.hadoop.mapreduce.Reducer<CohortKey, SidURN, AvroKey<LiftRecord>, NullWritable> {
		public static String COUNTER_GROUP = "UserEventAggregationReducer";
		private AvroMultipleOutputs avroMos;

		@Override
		public void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			// Named outputs let one reduce task write both the "all" and the "matched"
			// directories.
			avroMos = new AvroMultipleOutputs(context);
		}

		/**
		 * "ALL" maps to "all/part" and any other grid name, for example a real panel, to
		 * "matched/part".
		 */
		private String generateFileName(String panelGridName) {
			String directory = "ALL".equals(panelGridName) ? "all" : "matched";
			return new StringBuilder(directory).append("/part").toString();
		}

		@Override
		public void reduce(CohortKey key, Iterable<SidURN> values, Context context) throws IOException,
				InterruptedException {
			context.getCounter(COUNTER_GROUP, "CohortBeingTracked").increment(1L);
			LiftRecord.Builder builder = LiftRecord.newBuilder().setCohort(Constructors.newLiftCohortFrom(key))
					.setSids(new ArrayList<SidURNRecord>());

			String outputPath = generateFileName(key.getPanelGridName());
			long count = 0L;
			for (SidURN value : values) {
				builder.getSids().add(new SidURNRecord(value.getSid(), value.getURN()));
				++count;
				// A cohort of 2500 users gives records of 1000 and 1000 here, then 500 in the last
				// spill below.
				if (count % 1000L == 0L) {
					avroMos.write(new AvroKey<LiftRecord>(builder.build()), NullWritable.get(), outputPath);
					context.getCounter(COUNTER_GROUP, "OutputRecord").increment(1L);
					builder.getSids().clear();
				}
			}
			// Skipped when the count is an exact multiple of 1000, so no empty record is written.
			if (!builder.getSids().isEmpty()) { // last spill
				avroMos.write(new AvroKey<LiftRecord>(builder.build()), NullWritable.get(), outputPath);
				context.getCounter(COUNTER_GROUP, "OutputRecord").increment(1L);
				builder.getSids().clear();
			}
		}

		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
			// The named outputs must be closed for their files to be completed; the default output
			// stays unused.
			avroMos.close();
		}
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		// Output is gzip-compressed in blocks; these defaults can be overridden by the arguments
		// applied below.
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");
		conf.setBoolean("mapreduce.job.user.classpath.first", true);
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
			conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
		}
		for (String arg : args) {
			// Each argument is applied to the configuration by MRUtils.UpdateConfiguration, after
			// the defaults set above.
			MRUtils.UpdateConfiguration(conf, arg);
		}
		// All three settings are read by every mapper's setup, so the job is stopped before
		// submission if any is missing.
		if (conf.get("clp.date") == null) {
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		}
		if (conf.get("clp.closed_loop_db") == null) {
			throw new RuntimeException("clp.closed_loop_db is not set!. -Dclp.closed_loop_db=<NAME>.db");
		}
		if (conf.get("clp.lookalike_order_db") == null) {
			throw new RuntimeException("clp.lookalike_order_db is not set!. -Dclp.lookalike_order_db=<NAME>.db");
		}

		Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "UserEventAggregation"));
		job.setJarByClass(UserEventAggregation.class);

		job.setMapperClass(Mapper.class);
		job.setReducerClass(Reducer.class);
		// Reduce task count comes from mapreduce.reduce.tasks, falling back to 128.
		job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));

		job.setMapOutputKeyClass(CohortKey.class);
		job.setMapOutputValueClass(SidURN.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		// Lazy output creates files only when a record is written, so reducers with no cohorts
		// leave no empty part files.
		job.setOutputFormatClass(LazyOutputFormat.class);
		LazyOutputFormat.setOutputFormatClass(job, AvroKeyOutputFormat.class);
		AvroJob.setOutputKeySchema(job, LiftRecord.getClassSchema());

		job.submit();
		System.out.println("Job tracking URL: " + job.getTrackingURL());
		boolean status = job.waitForCompletion(true);
		if (status == true) {
			System.out.println("Job history URL: " + job.getHistoryUrl());
			// Success requires this property; without it, or on job failure, run throws instead of
			// returning an exit code.
			String oozieProp = System.getProperty(OOZIE_ACTION_OUTPUT_PROPERTIES);
			if (oozieProp != null) {
				File propFile = new File(oozieProp);
				Properties p = new Properties();
				// The count is the number of LiftRecords written, not the number of users, since
				// each record holds up to 1000 sids.
				String counterValue = Long
						.toString(job.getCounters().findCounter(Reducer.COUNTER_GROUP, "OutputRecord").getValue());
				System.out.println(Reducer.COUNTER_GROUP + " output records: " + counterValue);
				p.setProperty("output_count", counterValue);
				OutputStream os = new FileOutputStream(propFile);
				p.store(os, "");
				os.close();
				return 0;
			} else {
				throw new RuntimeException(job.getJobName() + " " + OOZIE_ACTION_OUTPUT_PROPERTIES
						+ " System property not defined");
			}
		} else {
			throw new RuntimeException(job.getJobName() + " status: " + job.isSuccessful());
		}
	}

	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner.run(new UserEventAggregation(), args);
		System.exit(exitCode);
	}
}
