/*
 * Configures and runs a Hadoop MapReduce job that reads one dt partition of the
 * clp_lookalike_cohort_details table through HCatMultipleInputFormat and writes it through
 * SqliteFileOutputFormat to a file named LookalikeCohort.db. The enum sets the column list. run
 * turns it into a comma-joined string for the input, and the mapper's setup rebuilds it as a list,
 * both in declaration order. run reads the settings, builds the job with one reducer, submits it
 * and blocks until it ends.
 */
package com.yahoo.adw.closed_loop.lift_analysis;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.sqlite.Mapper;
import com.yahoo.adw.closed_loop.sqlite.Reducer;
import com.yahoo.adw.closed_loop.sqlite.SqliteFileOutputFormat;
import com.yahoo.adw.closed_loop.sqlite.SqlitePayload;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

public class LookalikeCohortSqlite extends Configured implements Tool {
	/**
	 * Declaration order matters because run and LookalikeCohortMapper.setup both walk values().
	 * The HCatalog column string and the mapper's column list therefore stay in the same order,
	 * and a new constant shows up in both.
	 */
	enum LookalikeCohortView {
		AD_SYSTEM_ID("ad_system_id"), 
		ORDER_ID("order_id"), 
		PANEL_GRID_NAME("panel_gridname"),
		LIFT_START_TS("lift_start_ts"),
		LIFT_END_TS("lift_end_ts"),
		SID_TYPE("sid_type"),
		INDEX("index");
		
		private final String tableColumnName;

		private LookalikeCohortView(String colName) {
			this.tableColumnName = colName;
		}

		String getName() {
			return this.tableColumnName;
		}
	}

	/**
	 * Only setup is overridden, so map behaviour comes from the sqlite Mapper base class. This
	 * class just fills its inherited sqliteTable and columns fields.
	 */
	public static class LookalikeCohortMapper extends Mapper {
		public static final String COUTER_GROUP = "LookalikeCohortMapper";

		HCatSchema schema;

		@Override
		public void setup(
				org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			// The base setup runs first, so the assignments below replace any values it gave these
			// fields.
			super.setup(context);
			sqliteTable = "clp_lookalike_cohort_details";
			schema = HCatMultipleInputFormat.getTableSchema(context
					.getConfiguration());

			// Collect columns
			columns = new ArrayList<String>();
			for (LookalikeCohortView col : LookalikeCohortView.values()) {
				columns.add(col.getName());
			}
		}
	}

	/**
	 * Returns 0 only when the job succeeds and throws otherwise. main therefore calls System.exit
	 * only on success, and failures leave main as exceptions.
	 */
	public int run(final String[] args) throws Exception {
		Configuration conf = getConf();

		// Compress job output
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec",
				"org.apache.hadoop.io.compress.GzipCodec");

		// Passes the token file named by this environment variable to the job as its binary
		// credentials. When the variable is unset, no credentials file is configured.
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null)
			conf.set("mapreduce.job.credentials.binary",
					System.getenv("HADOOP_TOKEN_FILE_LOCATION"));

		// ToolRunner has already applied generic options such as -D to conf, so args holds only
		// the leftover arguments. Each one is handed to MRUtils.UpdateConfiguration.
		for (String arg : args) {
			MRUtils.UpdateConfiguration(conf, arg);
		}

		String sourceDatabase = conf.get("clp.database");
		// Both settings are required. The job stops before it is made if either one is missing.
		if (sourceDatabase == null) {
			throw new RuntimeException("clp.database is not set");
		}

		String date = conf.get("clp.date");
		if (date == null) {
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		}

		// sqlite jobOutput
		conf.set("mapreduce.output.fileoutputformat.outputfile",
				"LookalikeCohort.db");

		// Job.getInstance copies conf, so every setting above must come before this line, and
		// later changes to conf would not reach the job. The job name defaults to OutboundLookup.
		Job job = Job.getInstance(conf, conf.get("mapreduce.job.name",
				"OutboundLookup"));

		job.setJarByClass(LookalikeCohortSqlite.class);
		// With the single reduce task set below, all map output goes to one Reducer instance.
		job.setReducerClass(Reducer.class);

		// job mapper input
		job.setNumReduceTasks(1);
		job.setInputFormatClass(HCatMultipleInputFormat.class);
		String columns = "";
		// Builds the list without a trailing comma: "ad_system_id", then ",order_id", and so on
		// through ",index".
		for (LookalikeCohortView col : LookalikeCohortView.values()) {
			columns = columns + (columns.isEmpty() ? col.getName() : ("," + col.getName()));
		}

		// If clp.date is D, the partition filter is dt = 'D', with the value inserted exactly as
		// given.
		HCatMultipleInputFormat.addInput(job,
				sourceDatabase, "clp_lookalike_cohort_details", "dt = '" + date + "'",
				columns,
				LookalikeCohortMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(SqlitePayload.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(SqlitePayload.class);

		// The output directory comes only from mapreduce.output.fileoutputformat.outputdir. If
		// that is unset, Path rejects the null string and run fails here.
		FileOutputFormat.setOutputPath(job, new Path(job.getConfiguration()
				.get("mapreduce.output.fileoutputformat.outputdir")));
		job.setOutputFormatClass(SqliteFileOutputFormat.class);

		// Job submission
		job.submit();

		// A tracking URL exists only after submit. waitForCompletion then monitors the already
		// submitted job rather than resubmitting, and prints progress because verbose is true.
		System.out.println("Job tracking URL: " + job.getTrackingURL());

		boolean status = job.waitForCompletion(true);

		if (status) {
			System.out.println("Job history URL: " + job.getHistoryUrl());

			return 0;
		} else {
			// isSuccessful is false on this branch, so the message ends with "Status :false".
			throw new Exception(job.getJobName() + " Status :"
					+ job.isSuccessful());
		}

	}

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new LookalikeCohortSqlite(), args);
		System.exit(res);
	}

}
