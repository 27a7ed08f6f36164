/*
 * Runs a MapReduce job that merges one day's per-sid event records into a rolling lifetime store.
 * Daily records pass through unchanged. Lifetime records are aged: each metric's day counter goes
 * up by one, metrics at or past the retention limit are dropped, and events or records left empty
 * are discarded. The reducer groups every event of a sid by its ten dimension fields, merges their
 * metric lists by day and unions the panels. run reads the settings, requires the date and both
 * input paths, and writes gzip block-compressed sequence files.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifetimeDriver extends Configured implements Tool
{
	private static final Logger log = LoggerFactory.getLogger(LifetimeDriver.class);

	public static final String DEFAULT_JOB_NAME = "LifetimeEvents";

	/**
	 * Separate counter groups keep the input counts of the two mappers apart, so the job counters
	 * show how many daily and how many lifetime records were read.
	 */
	public static final String DAILY_COUNTER_GROUP = "LifetimeDriver.DailyMapper";
	public static final String LIFETIME_COUNTER_GROUP = "LifetimeDriver.LifetimeMapper";


	/**
	 * Counts each daily record and passes it on unchanged; unlike lifetime records, its metric
	 * days are not shifted.
	 */
	public static class DailyMapper extends Mapper<SidKey, EventPanelValues, SidKey, EventPanelValues>
	{
		@Override
		public void map(SidKey key, EventPanelValues value, Context context) throws IOException, InterruptedException
		{
			context.getCounter(DAILY_COUNTER_GROUP, "Input Records").increment(1);

			context.write(key, value);
		}
	}

	public static class LifetimeMapper extends Mapper<SidKey, EventPanelValues, SidKey, EventPanelValues>
	{
		/**
		 * Set once per task in setup and compared with each metric's day in map.
		 */
		private int oldestRetentionDay;

		@Override
		public void setup(Context context) throws IOException, InterruptedException
		{
			oldestRetentionDay = context.getConfiguration().getInt("clp.lifetime_events_retention", ClosedLoopConstants.DEFAULT_OLDEST_RETENTION_DAY);
		}

		@Override
		public void map(SidKey key, EventPanelValues value, Context context) throws IOException, InterruptedException
		{
			context.getCounter(LIFETIME_COUNTER_GROUP, "Input Records").increment(1);

			ArrayList<Event> removableElements = new ArrayList<Event>();

			for (Event event : value.getEvents())
			{
				// An explicit iterator lets metrics be dropped while walking the list; removing
				// through the list inside a for-each would throw ConcurrentModificationException.
				Iterator<EventMetric> it = event.getMetricList().iterator();
				while (it.hasNext())
				{
					EventMetric metric = it.next();
					// With retention 30, a metric at day 29 becomes 30 and is kept, and on the
					// next run it is dropped, so kept days never exceed the retention value.
					if (metric.getDay() >= oldestRetentionDay)
					{
						it.remove();
					}
					else
					{
						metric.setDay(metric.getDay() + 1);
					}
				}

				// Emptied events are collected and removed after the loop, because removing from
				// the event list while iterating it would fail the same way.
				if (event.getMetricList().size() == 0)
				{
					removableElements.add(event);
				}
			}

			value.getEvents().removeAll(removableElements);

			// A record whose events have all aged out is not written, so the sid survives only if
			// the daily input brings it back.
			if (value.getEvents().size() > 0)
				context.write(key, value);
		}
	}

	public static class LifetimeReducer extends Reducer<SidKey, EventPanelValues, SidKey, EventPanelValues>
	{
		@Override
		public void reduce(SidKey key, Iterable<EventPanelValues> values,
				Context context) throws IOException, InterruptedException
		{
			// Events from both inputs with equal dimension fields share one entry, and
			// mergeMetrics keeps that entry's metric list ordered by day.
			Map<UserAggKey, ArrayList<EventMetric>> aggregationMap = new HashMap<UserAggKey, ArrayList<EventMetric>>();

			ArrayList<Event> finalEvents = new ArrayList<Event>();

			// Panels from all records of the sid are deduplicated by PanelValue equality; the
			// output order of panels and events follows hash iteration and is not fixed.
			Set<PanelValue> panels = new HashSet<PanelValue>();

			for (EventPanelValues value : values)
			{
				panels.addAll(value.getPanels());

				for (Event event : value.getEvents())
				{
					UserAggKey aggKey = UserAggKey.build(event);

					ArrayList<EventMetric> aggValue = aggregationMap.get(aggKey);
					if (aggValue == null)
					{
						aggValue = new ArrayList<EventMetric>();
						aggregationMap.put(aggKey, aggValue);
					}

					mergeMetrics(event.getMetricList(), aggValue);
				}
			}

			EventPanelValues outEventPanelValues = new EventPanelValues();
			outEventPanelValues.setPanels(new ArrayList<PanelValue>(panels));
			outEventPanelValues.setEvents(new ArrayList<Event>());

			for (Map.Entry<UserAggKey, ArrayList<EventMetric>> aggEntry : aggregationMap.entrySet())
			{
				Event event = new Event();
				aggEntry.getKey().writeTo(event);
				event.setMetricList(aggEntry.getValue());

				outEventPanelValues.getEvents().add(event);
			}

			// One record is written for every sid that reaches the reducer, even when its event
			// list ends up empty, such as a daily record with no events.
			context.write(key, outEventPanelValues);
		}

		/**
		 * Merges src into tgt in place. Each source metric goes before the first target metric
		 * with a later day, is folded into the target with the same day, or is appended, so a
		 * day-sorted tgt stays sorted. Example: tgt days [0,2] and a src day 1 give [0,1,2]; a src
		 * day 2 with 5 impressions folded onto one with 3 gives 8, keeping the later impression
		 * time.
		 */
		private void mergeMetrics(ArrayList<EventMetric> srcMetricList, ArrayList<EventMetric> tgtMetricList)
		{
			for (int i = 0; i < srcMetricList.size(); i++)
			{
				EventMetric srcMetric = srcMetricList.get(i);

				boolean processed = false;
				for (int j = 0; j < tgtMetricList.size(); j++)
				{
					EventMetric tgtMetric = tgtMetricList.get(j);
					if (srcMetric.getDay() < tgtMetric.getDay())
					{
						// The source metric object itself is inserted, so later merges for that
						// day change it.
						tgtMetricList.add(j, srcMetric);
						processed = true;
						break;
					}
					else if (srcMetric.getDay() == tgtMetric.getDay())
					{
						// merge metric
						if (srcMetric.getImpressionTime() > tgtMetric.getImpressionTime())
						{
							tgtMetric.setImpressionTime(srcMetric.getImpressionTime());
						}
						tgtMetric.setImpressions(tgtMetric.getImpressions() + srcMetric.getImpressions());
						tgtMetric.setClicks(tgtMetric.getClicks() + srcMetric.getClicks());
						tgtMetric.setRevenue(tgtMetric.getRevenue() + srcMetric.getRevenue());

						processed = true;
						break;
					}
				}
				if (!processed)
				{
					tgtMetricList.add(srcMetric);
				}
			}
		}
	}

	@Override
	public int run(String[] args) throws Exception
	{
		Configuration conf = getConf();

		// These compression defaults are set before the arguments are applied, so an argument can
		// override them.
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");

		// When the environment names a delegation token file, the job is given it so its tasks can
		// authenticate.
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null)
		{
			conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
		}

		for (String arg : args)
		{
			MRUtils.UpdateConfiguration(conf, arg);
		}

		// All three settings must be present; a missing one stops the run before any job is
		// created.
		String runDate = conf.get("clp.date");
		if (runDate == null) {
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		}

		String dailyEventsPath = conf.get("clp.daily_events_path");
		if (dailyEventsPath == null) {
			throw new RuntimeException("clp.daily_events_path is not set!. -Dclp.daily_events_path");
		}

		String lifetimeEventsPath = conf.get("clp.lifetime_events_path");
		if (lifetimeEventsPath == null) {
			throw new RuntimeException("clp.lifetime_events_path is not set!. -Dclp.lifetime_events_path");
		}

		Job job = Job.getInstance(conf, conf.get(Job.JOB_NAME, DEFAULT_JOB_NAME));
		job.setJarByClass(LifetimeDriver.class);

		MultipleInputs.addInputPath(job, new Path(dailyEventsPath), SequenceFileInputFormat.class, DailyMapper.class);
		MultipleInputs.addInputPath(job, new Path(lifetimeEventsPath), SequenceFileInputFormat.class, LifetimeMapper.class);

		job.setMapOutputKeyClass(SidKey.class);
		job.setMapOutputValueClass(EventPanelValues.class);

		// Uses 128 reducers unless mapreduce.reduce.tasks is set.
		job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));
		job.setReducerClass(LifetimeReducer.class);
		job.setOutputKeyClass(SidKey.class);
		job.setOutputValueClass(EventPanelValues.class);

		// LazyOutputFormat creates a reducer's output file only on its first write, so reducers
		// that write nothing leave no empty files.
		job.setOutputFormatClass(LazyOutputFormat.class);
		LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);

		// submit starts the job so its tracking URL can be printed; waitForCompletion then only
		// monitors it and prints progress.
		job.submit();
		System.out.println("ClosedLoop LifetimeEvents Job tracking URL: " + job.getTrackingURL());

		boolean status = job.waitForCompletion(true);

		if (status)
		{
			System.out.println("Job history URL: " + job.getHistoryUrl());
		}
		else
		{
			// A failed job ends in an exception rather than a nonzero return value, so main exits
			// through that exception.
			throw new Exception(job.getJobName() + " Status: " + job.isSuccessful());
		}

		return 0;
	}

	public static void main(String[] args) throws Exception
	{
		int result = ToolRunner.run(new LifetimeDriver(), args);
		System.exit(result);
	}

}
