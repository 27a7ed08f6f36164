/*
 * Builds an index of distinct (dimension group, bucket) pairs from one dt partition of the
 * outbound feed table and writes it to the same dt partition of the index table. DimGroupMap uses
 * OutboundFeedRecord to validate each input row and emits its pair with a count of 1.
 * DimGroupCombiner pre-sums those counts on the map side, and DimGroupReducer sums the rest and
 * gives each pair a number. run wires these together, but first requires the source database,
 * output database and run date to be set in the configuration.
 */
package com.yahoo.adw.closed_loop.outbound;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.hcat.DimGroupIndexRecord;
import com.yahoo.adw.closed_loop.mr.DimGrpKey;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.apache.log4j.Logger;

/**
 * The job extracts unique dimension groups (i.e., segments) from clp_outbound_feed
 * into table clp_dimgroup_index.
 *
 */

public class DimGroupIndexer extends Configured implements Tool
{

	/**
	 * Configuration keys read by run; the run date serves as the dt value for both the input
	 * filter and the output partition.
	 */
	static final String RUN_DATE = "clp.date";
	static final String SOURCE_DATABASE = "clp.source_database";
	static final String OUTPUT_DATABASE = "clp.database";
	static final String OUTBOUND_FEED_TABLE = "clp_outbound_feed";
	static final String OUTPUT_DIMGRP_TABLE = "clp_dimgroup_index";

	/**
	 * Combines key and counts the numbers.
	 *
	 */
	public static class DimGroupCombiner extends
			Reducer<DimGrpKey, LongWritable, DimGrpKey, LongWritable>
	{

		/**
		 * Emits one partial sum per key, e.g. map values 1,1,1 become a single 3; the reducer sums
		 * the partials again, so totals are the same whether the combiner runs zero, one or
		 * several times.
		 */
		@Override
		public void reduce(DimGrpKey key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException
		{
			long count = 0;

			for (LongWritable val : values)
			{
				count += val.get();
			}
			context.write(key, new LongWritable(count));
		}
	}

	/**
	 * Maps to dimension groups with count. Note, dimension was fully formatted in
	 * dimgrp_id field.
	 *
	 */
	public static class DimGroupMap extends
			Mapper<WritableComparable, HCatRecord, DimGrpKey, LongWritable>
	{
		protected final Logger logger = Logger.getLogger(getClass());
		private final static String CounterGroup = "OutboundQuery";

		/**
		 * Created and bound to the table schema in setup, then reused for every row, so map
		 * depends on setup having run first.
		 */
		OutboundFeedRecord record;

		@Override
		public void map(WritableComparable key, HCatRecord value, Context context)
				throws IOException, InterruptedException
		{
			context.getCounter(CounterGroup, "Records").increment(1L);

			// Rows that fail any of OutboundFeedRecord's checks are counted here and dropped; the
			// record's own counters tell which check failed.
			if (!record.extract(value, context))
			{
				context.getCounter(CounterGroup, "InvalidRecord").increment(1L);
				return;
			}

			DimGrpKey dimGroup = new DimGrpKey();
			dimGroup.setDimGroup(record.getDimGroup());
			dimGroup.setBucket(record.getBucket());

			// The key carries both dimension group and bucket, so one group seen in two buckets
			// yields two separate index rows.
			context.write(dimGroup, new LongWritable(1));
		}
		
		@Override
		public void setup(Context context) throws IOException
		{
			try
			{
				record = new OutboundFeedRecord();
				record.setup(context);
			}
			catch (IOException ioe)
			{
				logger.error("Fail to get table schema");
				throw new RuntimeException(ioe);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}



	/**
	 * Assigns index to dimension groups.
	 *
	 */
	public static class DimGroupReducer
		extends Reducer<DimGrpKey, LongWritable, WritableComparable, HCatRecord>
	{
		/**
		 * Next index to hand out. Because run sets a single reduce task, one instance sees every
		 * key, so indices are unique in the output and start at 1 in key sort order, e.g. three
		 * distinct keys get 1, 2 and 3.
		 */
		int index = 1;

		@Override
		public void reduce(DimGrpKey key, Iterable<LongWritable> values,
				Context context) throws IOException, InterruptedException
		{
			// This local shadows the index field, which is why the counter is reached as
			// this.index below.
			DimGroupIndexRecord index = new DimGroupIndexRecord();
			long count = 0;
			for (LongWritable val : values)
			{
				count += val.get();
			}

			index.setDimGroup(key.getDimGroup());
			index.setBucket(key.getBucket());

			index.setIndex(this.index++);
			index.setCount(count);

			context.write(NullWritable.get(), index);
		}
	}

	public int run(String[] args) throws Exception
	{
		Configuration conf = getConf();

		// Each required setting is checked before any job state is built, so a missing one stops
		// the run with a message naming the key.
		String sourceDatabase = conf.get(SOURCE_DATABASE);
		if (sourceDatabase == null) throw new RuntimeException(
				SOURCE_DATABASE + " is not set!");
		String outputDatabase = conf.get(OUTPUT_DATABASE);
		if (outputDatabase == null) throw new RuntimeException(
				OUTPUT_DATABASE + " is not set!");
		String runDate = conf.get(RUN_DATE);
		if (runDate == null) throw new RuntimeException(RUN_DATE
				+ " is not set!. -D" + RUN_DATE + "=YYYYMMDD");

		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec",
				"org.apache.hadoop.io.compress.GzipCodec");

		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null)
		{
			conf.set("mapreduce.job.credentials.binary",
					System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
		}

		for (String arg : args)
			MRUtils.UpdateConfiguration(conf, arg);

		String jobName = conf.get("mapreduce.job.name", "DimGroupIndexer");

		Job job = Job.getInstance(conf, jobName);

		job.setJarByClass(DimGroupIndexer.class);

		String columnForFilter = "";
		// Joins every OutboundFeedView column with commas, here
		// dimgrp_id,bucket,ext_partner,p_val, so the input reads only the columns
		// OutboundFeedRecord uses.
		for (OutboundFeedRecord.OutboundFeedView col : OutboundFeedRecord.OutboundFeedView.values())
		{
			columnForFilter += columnForFilter.isEmpty()? col.getName(): ("," + col.getName());
		}
		
		// Reads only the partition dt = '<run date>' of the source table and routes its rows to
		// DimGroupMap.
		HCatMultipleInputFormat.addInput(job,
				sourceDatabase,
				OUTBOUND_FEED_TABLE,
				"dt = '" + runDate + "'",
				columnForFilter, 
				DimGroupMap.class);
		job.setInputFormatClass(HCatMultipleInputFormat.class);


		job.setMapOutputKeyClass(DimGrpKey.class);
		job.setMapOutputValueClass(LongWritable.class);

		job.setCombinerClass(DimGroupCombiner.class);

		// A single reducer is what keeps DimGroupReducer's index counter unique across the whole
		// output.
		job.setNumReduceTasks(1);
		job.setReducerClass(DimGroupReducer.class);

		job.setOutputKeyClass(WritableComparable.class);
		job.setOutputValueClass(DefaultHCatRecord.class);

		HashMap<String, String> partitionValues = new HashMap<String, String>(1);
		partitionValues.put("dt", runDate);
		OutputJobInfo outputJobInfo = OutputJobInfo.create(outputDatabase,
				OUTPUT_DIMGRP_TABLE, partitionValues);

		HCatOutputFormat.setOutput(job, outputJobInfo);
		// Must follow setOutput, because getTableSchema reads the table named there from the job
		// configuration; output rows use that table's full schema.
		HCatOutputFormat.setSchema(
				job.getConfiguration(),
				HCatOutputFormat.getTableSchema(job.getConfiguration()));
		job.setOutputFormatClass(HCatOutputFormat.class);

		// Submitting first makes the tracking URL available before blocking; waitForCompletion
		// then monitors the running job and prints progress.
		job.submit();

		System.out.println("Job tracking URL: " + job.getTrackingURL());
		boolean status = job.waitForCompletion(true);

		if (status)
		{
			System.out.println("Job history URL: " + job.getHistoryUrl());
		}
		else
		{
			// A failed job surfaces as an exception, so run returns 0 only on success.
			throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
		}
		return 0;
	}

	public static void main(String[] args) throws Exception
	{
		int result = ToolRunner.run(new DimGroupIndexer(), args);
		System.exit(result);
	}
}
