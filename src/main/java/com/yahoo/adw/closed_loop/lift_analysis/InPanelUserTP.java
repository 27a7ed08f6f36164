/*
 * Regroups Avro LiftRecord files by cohort with a Hadoop MapReduce job and rewrites them as
 * LiftRecords that each hold at most 1000 sids. The mapper turns each input record into a
 * CohortKey plus a payload carrying that record's sid list. The shuffle then brings every payload
 * for one cohort to a single reduce call. The reducer concatenates the sids into batches, flushing
 * every 1000 and stopping once a configurable total cap is reached. run sets compression and the
 * Avro schemas, submits the job and waits for it.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.CohortKey;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.SidURNPayload;
import com.yahoo.adw.closed_loop.mr.SidURNRecord;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapred.AvroValue;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyInputFormat;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InPanelUserTP extends Configured implements Tool {
	private static final Logger log = LoggerFactory
			.getLogger(InPanelUserTP.class);

	public static class Mapper
			extends
			org.apache.hadoop.mapreduce.Mapper<AvroKey<LiftRecord>, NullWritable, CohortKey, AvroValue<SidURNPayload>> {
		public static String COUNTER_GROUP = "InPanelUserTPMapper";

		@Override
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		public void map(AvroKey<LiftRecord> key, NullWritable value,
				Context context) throws IOException, InterruptedException {
			// A null key is counted under NullInput and skipped, so nothing is emitted for it.
			if (key == null) {
				context.getCounter(COUNTER_GROUP, "NullInput").increment(1);
				return;
			}
			
			LiftRecord datum = key.datum();
			CohortKey outKey = Constructors.newCohortKeyFrom(datum);
			// Only the sid list travels as the value; the cohort identity is carried by the key so
			// the shuffle can group on it.
			SidURNPayload outValue = SidURNPayload.newBuilder().setRecords(datum.getSids()).build();
			
			context.write(outKey, new AvroValue<SidURNPayload>(outValue));
			context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1);
		}

		@Override
		public void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	public static class Reducer
			extends
			org.apache.hadoop.mapreduce.Reducer<CohortKey, AvroValue<SidURNPayload>, AvroKey<LiftRecord>, NullWritable> {
		public static String COUNTER_GROUP = "InPanelUserTPReducer";
		/**
		 * Default cap on sids emitted per cohort; setup may replace it from
		 * clp.lookalike.max_sid_count.
		 */
		private long maxSidCount = 500000;

		@Override
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// If reading the setting throws, the exception is swallowed and the default cap stays
			// in force.
			try {
				maxSidCount = context.getConfiguration().getLong("clp.lookalike.max_sid_count", maxSidCount);
			} catch (Exception e) {
				
			}
		}

		@Override
		public void reduce(CohortKey key, Iterable<AvroValue<SidURNPayload>> values, Context context)
				throws IOException, InterruptedException {
			// One builder is reused for the whole cohort; its sid list is cleared after each
			// write, so every emitted record holds only sids added since the previous write.
			LiftRecord.Builder builder = LiftRecord.newBuilder().setCohort(Constructors.newLiftCohortFrom(key)).setSids(
					new ArrayList<SidURNRecord>());
			long count = 0;
			boolean break_outter = false;			
			for (AvroValue<SidURNPayload> value : values) {
				for (SidURNRecord v : value.datum().getRecords()) {					
					builder.getSids().add(v);
					count++;
					// The cap is checked before the 1000-batch flush. With a cap of 2500, records
					// go out at counts 1000 and 2000, then the remaining 500 at 2500, and all
					// later sids for the cohort are dropped.
					if (count >= maxSidCount) {
						context.write(new AvroKey<LiftRecord>(builder.build()), NullWritable.get());
						context.getCounter(COUNTER_GROUP, "ReachMaxSidCount").increment(1);
						// already written; keep the final flush below from writing it again
						builder.getSids().clear();
						break_outter = true;
					}
					// This break leaves only the inner loop; the check after it leaves the outer
					// loop as well.
					if (break_outter) {
						break;
					} else if (count % 1000 == 0) {
						context.write(new AvroKey<LiftRecord>(builder.build()), NullWritable.get());
						context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1);
						builder.getSids().clear();						
					}
				}
				if (break_outter) {
					break;
				}
			}
			// Flushes the final partial batch, so 2300 sids give records of 1000, 1000 and 300. A
			// cohort with no sids writes nothing.
			if (!builder.getSids().isEmpty()) {
				context.write(new AvroKey<LiftRecord>(builder.build()), NullWritable.get());
				context.getCounter(COUNTER_GROUP, "ValidRecord").increment(1);
				builder.getSids().clear();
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
		// Compress the output of mapreduce job
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec",
				"org.apache.hadoop.io.compress.GzipCodec");
		conf.setBoolean("mapreduce.job.user.classpath.first", true);

		// When a delegation token file is present in the environment, it is passed to the job as
		// its credentials.
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null)
			conf.set("mapreduce.job.credentials.binary",
					System.getenv("HADOOP_TOKEN_FILE_LOCATION"));

		// Arguments are applied before the clp.date check, which reads the resulting
		// configuration.
		for (String arg : args)
			MRUtils.UpdateConfiguration(conf, arg);

		// Without clp.date the job fails here, before any Job is created.
		String runDate = conf.get("clp.date");
		if (runDate == null) {
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		}

		Job job = Job.getInstance(conf, conf.get("mapreduce.job.name",
				"InPanelUserTP"));
		job.setJarByClass(InPanelUserTP.class);

		// Setup mapper and reducer
		job.setMapperClass(Mapper.class);
		job.setReducerClass(Reducer.class);
		job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));

		job.setInputFormatClass(AvroKeyInputFormat.class);
		AvroJob.setInputKeySchema(job, LiftRecord.getClassSchema());

		// Setup map ouput
		job.setMapOutputKeyClass(CohortKey.class);
		// AvroValue is generic, so the payload schema must be registered for the map output to be
		// serialized.
		job.setMapOutputValueClass(AvroValue.class);
		AvroJob.setMapOutputValueSchema(job, SidURNPayload.getClassSchema());

		// Setup reduce output
		job.setOutputFormatClass(LazyOutputFormat.class);
		// Lazy output creates an output file only when a record is written, so reducers that
		// receive no cohorts leave no empty files.
		LazyOutputFormat.setOutputFormatClass(job, AvroKeyOutputFormat.class);
		AvroJob.setOutputKeySchema(job, LiftRecord.getClassSchema());

		// The tracking URL is printed after submission. waitForCompletion then only monitors the
		// submitted job and prints its progress.
		job.submit();
		System.out.println("Job tracking URL: " + job.getTrackingURL());

		boolean status = job.waitForCompletion(true);
		if (status) {
			System.out.println("Job history URL: " + job.getHistoryUrl());
			return 0;
		} else {
			// A failed job is reported by an exception rather than by a nonzero return code.
			throw new RuntimeException(job.getJobName() + " status: " + job
					.isSuccessful());
		}
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic options such as -D into the configuration before run is
		// called.
		int exitCode = ToolRunner.run(new InPanelUserTP(), args);
		System.exit(exitCode);
	}

}
