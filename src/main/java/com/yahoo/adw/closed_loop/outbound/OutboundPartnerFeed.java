/*
 * Builds per-partner, per-merchant feed files from one day's partition of the clp_outbound_feed
 * HCatalog table. The mapper reads each row into a reused OutboundFeedRecord, drops it if its
 * partner is not allowed or its merchant or segment cannot be found, and emits the URN keyed to a
 * MerchantPayload. The partitioner routes payloads by merchant id. The reducer writes
 * "urn,segmentId" lines into a directory named from partner, run date and merchant through
 * MultipleOutputs. run() checks that clp.source_database and clp.date are set, wires these classes
 * into one job and blocks until it finishes.
 */
package com.yahoo.adw.closed_loop.outbound;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.mr.MerchantPayload;
import com.yahoo.adw.closed_loop.sqlite.OutboundLookupCache;

import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.log4j.Logger;

/**
 * Generating Partner feeds for Partner from the clp_outbound_feed table (partitioned by dt).
 *   
 *   This will do the following steps:
 *   1) extract (ad_platform,order_id) from the dim group together with ext_partner and find the
 *      corresponding configured merchant id
 *   2) if merchant id is available, then lookup segment_id by (dim group, bucket)
 *   3) output to extPartner/qry_dt_merchant
 *      i.e., output is organized by extPartner, dt, and merchant
 */
public class OutboundPartnerFeed extends Configured implements Tool {
	public static class OutboundFeedMapper extends Mapper<WritableComparable, HCatRecord, Text, MerchantPayload> {
        /**
         * Stays null when clp.partners is unset, which turns off partner filtering so every
         * partner passes.
         */
        HashSet<String> validPartners = null;
        protected final Logger logger = Logger.getLogger(getClass());
		private final static String CounterGroup = "OutboundQuery";
		/**
		 * Both lookups are opened in setup from the same clp.outbound_lookup_db setting, so map
		 * must not run before setup.
		 */
		OutboundLookupCache.DimGroupIndex dimGrpIndex = null;
		OutboundLookupCache.MeasurementPanel measurementPanel = null;
		/**
		 * One instance is reused for every input row, and extract() refills it each time.
		 */
		OutboundFeedRecord record;;
		
		@Override
		public void map(WritableComparable key, HCatRecord hcatRecord, Context context) throws IOException, InterruptedException {
			// Each early return below bumps its own counter in the OutboundQuery group, so the job
			// counters show why rows were dropped.
			context.getCounter(CounterGroup, "Records").increment(1);
			// load data
			if (!record.extract(hcatRecord, context)) {
				context.getCounter(CounterGroup, "InvalidRecord").increment(1);
				return;
			}
			String urn = record.getURN();
			String dimGroup = record.getDimGroup();
			String extPartner = record.getExtPartner();
			Integer bucket = record.getBucket();
			
			// filter by extParner
			if (validPartners != null && !validPartners.contains(extPartner)) {
				context.getCounter(CounterGroup, "FilteredPartners").increment(1);
				return;
			}
			// step 1: get merchant Id
			String merchantId = null;
			// The dim group is expected to start with "<adPlatform>_<orderId>", so "3_12345" gives
			// adPlatform 3 and orderId 12345. Any further parts are ignored.
			String[] dims = dimGroup.split("_");
			try {
				Integer adPlatform = Integer.valueOf(dims[0]);
				Long orderId = Long.valueOf(dims[1]);
				merchantId = measurementPanel.getMerchantId(adPlatform, extPartner, orderId);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				context.getCounter(CounterGroup, "InvalidDimGroupPattern").increment(1);
				return;
			}
			if (merchantId == null || merchantId.isEmpty()) {
				context.getCounter(CounterGroup, "EmptyMerchantId").increment(1);
				return;
			}
			// step 2: get segment id
			Integer segmentId = dimGrpIndex.getIndex(dimGroup, bucket);
			if (segmentId == null ) {
				context.getCounter(CounterGroup, "NullSegment").increment(1);
				return;
			}

			MerchantPayload mp = new MerchantPayload();
			mp.setExtPartner(extPartner);
			mp.setMerchantId(merchantId);
			mp.setSegmentId(segmentId);
			// The URN becomes the shuffle key, while partner, merchant and segment travel in the
			// value for the partitioner and reducer.
			context.write(new Text(urn), mp);
		}
		
	    @Override
	    public void setup(Context context) throws IOException {
	        // Any failure while building the record or opening the lookups is rethrown as a
	        // RuntimeException, which fails the task.
	        try {
                record = new OutboundFeedRecord();
                record.setup(context);
                dimGrpIndex = new OutboundLookupCache.DimGroupIndex(context.getConfiguration().get("clp.outbound_lookup_db"));
                measurementPanel = new OutboundLookupCache.MeasurementPanel(context.getConfiguration().get("clp.outbound_lookup_db"));
                
                String partners = context.getConfiguration().get("clp.partners");
                if (partners != null) {
                    // Entries are matched exactly as split on commas, with no trimming, so the
                    // list must not contain spaces.
                    String[] partnersList = partners.split(",");
                    validPartners = new HashSet<String>();
                    for (int i=0; i < partnersList.length; i++) {
                        System.err.println("-- valid partner: "+partnersList[i]);
                        validPartners.add(partnersList[i]);
                    }
                }
            } catch(IOException ioe) {
                logger.error("Fail to get table schema");
                throw new RuntimeException(ioe);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
		}
	}
	
	/**
	 * output is organized by merchant Id to ensure within a merchant, the output is in sorted order
	 */
	public static class OutboundPartnerFeedPartitioner extends Partitioner<Text, MerchantPayload> implements Configurable {
	   protected final Logger logger = Logger.getLogger(getClass());
       private  Configuration configuration;
	     
	   /**
	    * Routing depends only on the merchant id, so all rows of one merchant land in the same
	    * reducer. For example, a hashCode of -7 with 4 reducers gives -7 % 4 = -3, which is
	    * flipped to partition 3.
	    */
	   public int getPartition(Text key, MerchantPayload value, int numReduceTasks) {
	         String merchantId = value.getMerchantId();
	         int prt = merchantId.hashCode() % numReduceTasks;
	         return prt < 0 ? 0 - prt: prt;
	   }

	   public void setConf(Configuration configuration) {
	         this.configuration = configuration;
	   }
       public Configuration getConf() {
           return this.configuration;
       }
	}
	
	public static class OutboundPartnerFeedReducer extends Reducer<Text, MerchantPayload, Text, Text> {
		/**
		 * Created in setup and closed in cleanup. Closing it flushes and finalizes every named
		 * output file.
		 */
		MultipleOutputs mos;
		String runDate;
		
		@Override
		@SuppressWarnings("unchecked")
		public void reduce(Text key, Iterable<MerchantPayload> values, Context context)
				throws IOException, InterruptedException {
			String outputDir;
			for (MerchantPayload value : values) {
				// With partner p, run date D and merchant m, the relative path is p/qry_D_m.
				// MultipleOutputs then adds the task's part-file suffix under the job output
				// directory.
				outputDir = value.getExtPartner()+"/qry_"+this.runDate + "_" + value.getMerchantId();
				String keyStr = key.toString() + "," + value.getSegmentId();
				// The separator set in run() makes each line "urn,segmentId". LazyOutputFormat
				// ensures files exist only for paths that are actually written.
				mos.write(key, Long.valueOf(value.getSegmentId()), outputDir);
			}
		}

		@Override
		public void setup(Context context) throws IOException {
			mos = new MultipleOutputs(context);			
			// get parse date
			runDate = context.getConfiguration().get("clp.date");
		}

		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
			// mos is closed after the parent cleanup. If it were never closed, the compressed
			// output files could be left incomplete.
			super.cleanup(context);
			mos.close();
		}
	}

	public int run(String[] args) throws Exception  {
        Configuration conf = getConf();

        //override default output format (tab) separator
        conf.set("mapreduce.output.textoutputformat.separator", ",");

        //set output compress
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.BZip2Codec");

        // When the token file location is present in the environment, passing it on lets the job
        // run with the caller's delegation tokens.
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }

        // Each command-line argument goes to MRUtils.UpdateConfiguration before the
        // required-setting checks, so arguments can supply those settings.
        for(String arg:args) {
          //update configuration parameters
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // validate must set parameters
        String sourceDatabase = conf.get("clp.source_database");
        if (sourceDatabase == null) {
            throw new RuntimeException("clp.source_database is not set!");
        }
        
        String runDate = conf.get("clp.date");
        if(runDate == null) {
            throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");            
        }

         // initialize MapReduce job
        Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "OutboundPartnerFeed"));
        job.setJarByClass(OutboundPartnerFeed.class);
        
        // config hcatalog input
        String columns = "";
        // Joins the names of all OutboundFeedView constants with commas, so views a and b give
        // "a,b", the column projection read from the table.
        for (OutboundFeedRecord.OutboundFeedView view:OutboundFeedRecord.OutboundFeedView.values()) {
            columns = columns + (columns.isEmpty() ? view.getName() : ","+view.getName());
        }
        // Reads only the partition whose dt equals clp.date.
        HCatMultipleInputFormat.addInput(job, sourceDatabase, "clp_outbound_feed", "dt = '"+runDate+"'", 
            columns, OutboundFeedMapper.class);
        job.setInputFormatClass(HCatMultipleInputFormat.class);

        // MR configuration
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(MerchantPayload.class);
        job.setPartitionerClass(OutboundPartnerFeedPartitioner.class);
        // Uses 128 reducers unless mapreduce.reduce.tasks is set.
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));        
        job.setReducerClass(OutboundPartnerFeedReducer.class);
        
        // Output
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setOutputFormatClass(LazyOutputFormat.class);
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
        
     // submit the job
        job.submit();
        System.out.println("Job tracking URL: "+job.getTrackingURL());
        // The job is already submitted, so this only monitors it and prints progress.
        boolean status = job.waitForCompletion(true);
        if (status) {            
            System.out.println("Job history URL: "+job.getHistoryUrl());            
            return 0;
        } else {
            // A failed job throws instead of returning a non-zero code, so main exits through the
            // exception.
            throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
        }
	}

	public static void main(String[] args) throws Exception {
	    // ToolRunner applies generic Hadoop options to the configuration before run() gets the
	    // remaining arguments.
	    int result = ToolRunner.run(new OutboundPartnerFeed(), args);
	    System.exit(result);
	}	
}
