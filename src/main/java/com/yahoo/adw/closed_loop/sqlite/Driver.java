/*
 * Builds and runs one MapReduce job that reads rows from several HCatalog tables and gathers them
 * into a single output file named ClosedLoop.db. run() reads settings from its arguments and
 * registers each source table with its own mapper and column list. It sends every mapper's output
 * through one reduce task into SqliteFileOutputFormat. Each mapper subclass sets the target table
 * name and columns in setup, and the shared base Mapper turns each record into a SqlitePayload
 * keyed by that table name. Some subclasses filter records first and count the ones they drop.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.MRUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.HCatRecord;

public class Driver extends Configured implements  Tool{

	/**
	 * Each enum lists the source columns of one table. The order of values() fixes both the
	 * projection string built in run() and the column list a mapper converts, and so the field
	 * order in each payload.
	 */
	enum AptDevice {
		DEVICE_ID("src_device_id"), 
		DEVICE_NAME("device_name"), 
		DEVICE_PATH("device_path");

		private final String tableColumnName;
		AptDevice(String colName) {
			this.tableColumnName = colName;
		}

		String getName() {
			return this.tableColumnName;
		}
	}

	enum DDemand {
		ORDER_ID("order_id"), 
		LINE_ID("line_id"), 
		AD_ID("ad_id"),
		CREATIVE_ID("creative_id");
		private final String tableColumnName;
		DDemand(String colName) {
			this.tableColumnName = colName;
		}

		String getName() {
			return this.tableColumnName;
		}
	}

	enum PanelMetaView {
		PARTNER_NAME("partner_name"), 
		EXT_PARTNER("ext_partner"), 
		PANEL_NAME("panel_name"), 
		PANEL_GRIDNAME("panel_gridname"), 
		REPORT_STATUS("enable_closed_loop");
		
		private final String tableColumnName;
		PanelMetaView(String colName) {
			this.tableColumnName = colName;
		}

		String getName() {
			return this.tableColumnName;
		}
	}

	enum PartnerMeasurementView {
		ORDER_ID("order_id"), 
		PARTNER_NAME("partner_name"), 
		IS_ACTIVE("is_active"), 
		AD_PLATFORM("ad_platform"),
		MERCHANT_ID("merchant_id"),
		MEASUREMENT_TYPE("measurement_type");
		
		private final String tableColumnName;
		PartnerMeasurementView(String colName) {
			this.tableColumnName = colName;
		}

		String getName() {
			return this.tableColumnName;
		}
	}

	/**
	 * Keeps only panel rows whose enable_closed_loop value is true. Null and false are both
	 * counted as inactive_measurement_setups and dropped.
	 */
	public static class PanelMetaViewMapper extends Mapper {
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			sqliteTable = "panel_meta";
			columns = new ArrayList<String>();
			for (PanelMetaView col : PanelMetaView.values()) {
				columns.add(col.getName());
			}
		}
		
		@Override
		public void map(WritableComparable Lines, HCatRecord hcatRecord, Context context)
		        throws IOException, InterruptedException {
		    // hcatSchema is filled by the base setup, which runs before any map call.
		    Boolean isActive = hcatRecord.getBoolean(PanelMetaView.REPORT_STATUS.getName(),hcatSchema);
		    if(isActive != null && isActive) {
		        super.map(Lines, hcatRecord, context);
		    } else {
		        context.getCounter(COUNTER_GROUP, "inactive_measurement_setups").increment(1);		  
		    }
		    	       
		};
	}

	/**
	 * Passes a row on only when measurement_type is exactly "Cohort Conversion" and is_active is
	 * "ACTIVE" or "TRUE" in any letter case. For example, "true" passes, while "Y" or a null value
	 * is counted as inactive_closed_loop_setups.
	 */
	public static class PartnerMeasurementViewMapper extends Mapper {
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			sqliteTable = "clp_partner_measurement";
			columns = new ArrayList<String>();
			for (PartnerMeasurementView col : PartnerMeasurementView.values()) {
				columns.add(col.getName());
			}
		}
		
		@Override
		public void map(WritableComparable Lines, HCatRecord hcatRecord, Context context)
		        throws IOException, InterruptedException {
		    String measurementType = hcatRecord.getString(PartnerMeasurementView.MEASUREMENT_TYPE.getName(), hcatSchema);
		    // The comparison is case-sensitive, so "cohort conversion" is counted under
		    // non_closed_loop_setups.
		    if(measurementType != null && measurementType.equals("Cohort Conversion")) {
		        context.getCounter(COUNTER_GROUP, "closed_loop_setups").increment(1);   
		        String isActive = hcatRecord.getString(PartnerMeasurementView.IS_ACTIVE.getName(),hcatSchema); {
		 
		            if(isActive != null && (isActive.toUpperCase().equals("ACTIVE") || isActive.toUpperCase().equals("TRUE"))) {
		                super.map(Lines, hcatRecord, context);
		            } else {
		                context.getCounter(COUNTER_GROUP, "inactive_closed_loop_setups").increment(1);
		            }
		        }
		    } else {
		        context.getCounter(COUNTER_GROUP, "non_closed_loop_setups").increment(1);
		    }
		        
		        
		};		
	}
	
	/**
	 * Adds one more filter in front of the parent's checks: only rows whose partner_name equals
	 * one fixed partner string reach the measurement-type and is_active tests. It inherits the
	 * parent's setup, so its rows are keyed and stored as clp_partner_measurement.
	 */
	public static class PartnerMeasurementNCSMapper extends PartnerMeasurementViewMapper {
	    @Override
	    public void map(WritableComparable Lines, HCatRecord hcatRecord, Context context)
	            throws IOException, InterruptedException {
	        String partnerName = hcatRecord.getString(PartnerMeasurementView.PARTNER_NAME.getName(), hcatSchema);
	        if(partnerName != null && partnerName.equals("Nielsen Catalina")) {
	            context.getCounter(COUNTER_GROUP, "ncs-campaigns").increment(1);
	            super.map(Lines, hcatRecord, context);
	        } else {
	            context.getCounter(COUNTER_GROUP, "non-ncs campaigns").increment(1);
	        }
	        
	    }
	}
	
	public static class AptDeviceMapper extends Mapper {
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			sqliteTable = "apt_d_device";
			columns = new ArrayList<String>();
			for (AptDevice col : AptDevice.values()) {
				columns.add(col.getName());
			}
		}
	}

	public static class DDemandMapper extends Mapper {
		public void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			sqliteTable = "d_demand";
			columns = new ArrayList<String>();
			for (DDemand col : DDemand.values()) {
				columns.add(col.getName());
			}
		}
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		// Job output is gzip-compressed in blocks.
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec",
				"org.apache.hadoop.io.compress.GzipCodec");

		// When the environment provides a delegation token file, its path is passed to the job so
		// the tasks can authenticate with it.
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
			conf.set("mapreduce.job.credentials.binary", System
					.getenv("HADOOP_TOKEN_FILE_LOCATION"));
		}
		
		// Each argument is applied to the configuration in order, so the required clp.* keys and
		// the output directory can be supplied on the command line.
		for (String arg: args){
		    MRUtils.UpdateConfiguration(conf, arg);
		}

		final String sourceDatabase = conf.get("clp.source_database");
		final String workDatabase = conf.get("clp.database");
		// All three keys must be present, or the job fails before any job setup happens.
		if (sourceDatabase == null) {
			throw new RuntimeException("clp.source_database is not set");
		}
		if (workDatabase == null) {
			throw new RuntimeException("clp.database is not set");
		}
		final String date = conf.get("clp.date");
		if (date == null) {
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		}
		
        conf.set("mapreduce.output.fileoutputformat.outputfile","ClosedLoop.db");
		Job job = Job.getInstance(
				conf,
				conf.get("mapreduce.job.name", "ClosedLoopSqlite"));
		job.setJarByClass(Driver.class);
		job.setReducerClass(Reducer.class);
		// A single reduce task receives the rows of every table, so all output ends up in one
		// file.
		job.setNumReduceTasks(1);
		job.setInputFormatClass(HCatMultipleInputFormat.class);

		String columns = "";


        columns = "";
        // Joins the enum names with commas. For panel_meta this gives
        // "partner_name,ext_partner,panel_name,panel_gridname,enable_closed_loop".
        for (PanelMetaView col : PanelMetaView.values()) {
            columns += (columns.equals("") ? col.getName() : ","
                    + col.getName());
        }
        // This table gets an empty partition filter. The two measurement tables below use
        // clp.measurementPartitionFilter instead, which is null when that key is unset.
        HCatMultipleInputFormat
                .addInput(
                        job,
                        sourceDatabase,
                        "panel_meta",
                        "",
                        columns,
                        PanelMetaViewMapper.class);
 
        columns = "";
        for (PartnerMeasurementView col : PartnerMeasurementView.values()) {
            columns += (columns.equals("") ? col.getName() : ","
                    + col.getName());
        }
        String partitionFilter = conf.get("clp.measurementPartitionFilter");
        HCatMultipleInputFormat.addInput(
                job,sourceDatabase,"clp_partner_measurement",
                partitionFilter,
                columns,
                PartnerMeasurementViewMapper.class);

        // rows from adw_partner_measurement are written into the clp_partner_measurement table
        HCatMultipleInputFormat.addInput(
                job,sourceDatabase,"adw_partner_measurement",
                partitionFilter,
                columns,
                PartnerMeasurementNCSMapper.class);


		columns = "";
		for (AptDevice col : AptDevice.values()) {
			columns += (columns.equals("") ? col.getName() : ","
					+ col.getName());
		}
		HCatMultipleInputFormat.addInput(job,
				sourceDatabase, "apt_d_device", "",
				columns, AptDeviceMapper.class);

		columns = "";
		for (DDemand col : DDemand.values()) {
			columns += (columns.equals("") ? col.getName() : ","
					+ col.getName());
		}
		HCatMultipleInputFormat.addInput(job,
				sourceDatabase, "d_demand", "",
				columns, DDemandMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(SqlitePayload.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(SqlitePayload.class);
		// The output directory comes from mapreduce.output.fileoutputformat.outputdir, which has
		// to be set, for example through the arguments.
		FileOutputFormat.setOutputPath(job, new Path(job.getConfiguration().get(
				"mapreduce.output.fileoutputformat.outputdir")));
		job.setOutputFormatClass(SqliteFileOutputFormat.class);

		
		// Submitting first makes the tracking URL available to print. waitForCompletion then only
		// monitors the already submitted job and prints its progress.
		job.submit();
		
		System.out.println("Job tracking URL: " + job.getTrackingURL());

		boolean status = job.waitForCompletion(true);
		if (status) {
			System.out.println("Job history URL: " + job.getHistoryUrl());
			return 0;
		} else {
			// A failed job surfaces as an exception rather than as a non-zero return code.
			throw new Exception(job.getJobName() + " Status :"
					+ job.isSuccessful());
		}
	}

	/**
	 * ToolRunner parses generic Hadoop options into the configuration before run() sees the
	 * remaining arguments.
	 */
	public static void main(String[] args) throws Exception {
		int result = ToolRunner.run(new Driver(), args);
		System.exit(result);
	}
}
