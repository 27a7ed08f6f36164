/*
 * Builds a SQLite lookup file from two Hive tables for one date partition, using a single
 * MapReduce job. Both tables are read through HCatMultipleInputFormat, and each table gets its own
 * mapper subclass that names the target SQLite table and its column order. All map output goes to
 * one reduce task, so SqliteFileOutputFormat writes a single gzip-compressed file. run requires
 * clp.source_database, clp.database and clp.date, and it throws when any of them is missing or
 * when the job fails.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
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
import org.apache.hive.hcatalog.data.schema.HCatSchema;

public class OutboundLookup extends Configured implements Tool {

    /**
     * Columns of clp_dimgroup_index in the order they are both requested from HCatalog and written
     * to SQLite. run and DimGroupIndexMapper.setup iterate this same enum, so the two orders
     * cannot drift apart.
     */
    enum DimGroupIndexView {
        DIMGROUP ("dim_group"),
        BUCKET ("bucket"),
        INDEX ("idx"),
        COUNT ("count");
        
        private final String tableColumnName;
        
        private DimGroupIndexView(String colName) {
            this.tableColumnName = colName;
        }
        
        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Columns of clp_measurement_panel. This enum plays the same role for MeasurementPanelMapper
     * that DimGroupIndexView plays for the dim group mapper.
     */
    enum MeasurementPanelView {
        AD_PLATFORM_ID ("ad_platform_id"),
        PARTNER_NAME ("ext_partner"),
        ORDER_ID ("order_id"),
        MERCHANT_ID ("merchant_id");

        private final String tableColumnName;
        
        private MeasurementPanelView(String colName) {
            this.tableColumnName = colName;
        }
        
        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Filters dim group rows by their count before handing them to the base Mapper, which
     * serializes them into the clp_dimgroup_index SQLite table.
     */
    public static class DimGroupIndexMapper extends Mapper {
       public final static String COUTER_GROUP = "DimGroupIndexMapper";
       public int threshold = ClosedLoopConstants.DEFAULT_SEGMENT_THRESHOLD; 
       HCatSchema schema; 

       @Override
       public void map(WritableComparable key, HCatRecord value, org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
           // The count is read by column name, so the schema loaded in setup must be present
           // before any map call. With a threshold of 10, a row with count 9 is counted under
           // BelowThreshold and dropped, while a row with count 10 is forwarded.
           long count = value.getLong(DimGroupIndexView.COUNT.getName(), schema);
           if ( count < threshold ) {
               context.getCounter(COUTER_GROUP, "BelowThreshold").increment(1);
           } else {
               super.map(key, value, context);
           }
       }

       @Override
       public void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
           super.setup(context);
           sqliteTable = "clp_dimgroup_index";
           // clp.segment_threshold overrides the default threshold. When the key is absent,
           // ClosedLoopConstants.DEFAULT_SEGMENT_THRESHOLD applies.
           threshold = context.getConfiguration().getInt("clp.segment_threshold", ClosedLoopConstants.DEFAULT_SEGMENT_THRESHOLD);
           schema = HCatMultipleInputFormat.getTableSchema(context.getConfiguration());
           // sqliteTable and columns are fields inherited from the base Mapper, and they are set
           // after super.setup so these values are the ones left in place.
           columns = new ArrayList<String>();
           for (DimGroupIndexView col : DimGroupIndexView.values()) {
               columns.add(col.getName());
           }
       }
    }
 
    /**
     * Forwards every measurement panel row without filtering; only the target table and the column
     * list differ from the base Mapper.
     */
    public static class MeasurementPanelMapper extends Mapper {
       @Override
       public void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
           super.setup(context);
           sqliteTable = "clp_measurement_panel";
           columns = new ArrayList<String>();
           for (MeasurementPanelView col : MeasurementPanelView.values()) {
               columns.add(col.getName());
           }
       }
    }

    public int run(String[] args) throws Exception {
        Configuration conf = this.getConf();

        // configure output compression
        conf.set(FileOutputFormat.COMPRESS, "true");
        // These compression settings are written before the command-line arguments are applied, so
        // any argument that sets the same keys replaces them.
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set(FileOutputFormat.COMPRESS_CODEC, "org.apache.hadoop.io.compress.GzipCodec");
        // for delegation token
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }
        // apply each command-line argument to the configuration
        for (String arg : args) {
            // Each argument is applied in order, so when two arguments set the same key, the later
            // one wins.
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // The three required keys are checked only after the arguments are applied, so they can
        // come from the arguments or from the configuration supplied by ToolRunner.
        String sourceDatabase = conf.get("clp.source_database");
        if (sourceDatabase == null) {
            throw (new RuntimeException("clp.source_database is not set"));
        }
        String workDatabase = conf.get("clp.database");
        if (workDatabase == null) {
            throw (new RuntimeException("clp.database is not set"));
        }
        String date = conf.get("clp.date");
        if (date == null) {
            throw (new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD"));
        }

        conf.set("mapreduce.output.fileoutputformat.outputfile", "OutboundLookup.db");

        Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "OutboundLookup"));
        job.setJarByClass(OutboundLookup.class);
        job.setReducerClass(Reducer.class);

        // create a map task for dim group index table
        job.setNumReduceTasks(1);
        job.setInputFormatClass(HCatMultipleInputFormat.class);
        String columns = "";
        for (DimGroupIndexView col : DimGroupIndexView.values()) {
            // The column list is comma-joined with no leading comma. For the dim group view it
            // becomes "dim_group,bucket,idx,count", matching the order the mapper uses.
            columns += columns.equals("") ? col.getName() : ("," + col.getName());
        }
        // The partition filter is built by quoting clp.date inside dt = '...', so the value must
        // match the partition format, which is YYYYMMDD per the error message above.
        HCatMultipleInputFormat.addInput(job, workDatabase, "clp_dimgroup_index", "dt = '" + date + "'",
                                         columns, DimGroupIndexMapper.class);

        // create a map task for measure panel table
        columns = "";
        for (MeasurementPanelView col : MeasurementPanelView.values()) {
            columns += columns.equals("") ? col.getName() : ("," + col.getName());
        }
        HCatMultipleInputFormat.addInput(job, sourceDatabase, "clp_measurement_panel", "dt = '" + date
                + "'", columns, MeasurementPanelMapper.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(SqlitePayload.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(SqlitePayload.class);

        // The output directory must already be present in the configuration, for example from an
        // argument; unlike the clp.* keys, it is not checked here.
        FileOutputFormat.setOutputPath(job,
                new Path(job.getConfiguration().get("mapreduce.output.fileoutputformat.outputdir")));
        job.setOutputFormatClass(SqliteFileOutputFormat.class);

        job.submit();
        System.out.println("Job tracking URL: " + job.getTrackingURL());

        // The job has already been submitted, so this call waits, prints progress, and returns
        // whether the job succeeded.
        boolean status = job.waitForCompletion(true);
        if (status) {
            System.out.println("Job history URL: " + job.getHistoryUrl());
        } else {
            // A failed job raises an exception instead of returning a nonzero code, so main never
            // reaches System.exit in that case.
            throw new Exception(job.getJobName() + " Status :" + job.isSuccessful());
        }

        return 0;
    }

    public static void main(String[] args) throws Exception {
        int result = ToolRunner.run(new OutboundLookup(), args);
        System.exit(result);
    }
}
