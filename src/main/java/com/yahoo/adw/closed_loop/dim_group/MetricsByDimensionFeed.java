/*
 * Hadoop job that turns each user's event series into per-dimension-key reach and metric totals,
 * written to the HCatalog table clp_dimension_metrics under partition dt. The Mapper trims old
 * metrics from each event and picks a URN from the user's panels. It then feeds the event to a
 * DimensionBuilder, whose MetricsAccumulator values wrap an UpdateSketchMetrics that sketches URNs
 * and sums day-1 metrics. Each dimension key is emitted with its serialized sketch. The Reducer
 * merges all sketches for a key through UnionSketchMetrics into a distinct-URN estimate and sums
 * the totals. A static sketch counter, zeroed in setup and after each early flush, bounds how many
 * sketches a mapper holds.
 */
package com.yahoo.adw.closed_loop.dim_group;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.dimension.Metrics;
import com.yahoo.adw.closed_loop.hcat.MetricsDimensionRecord;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;
import com.yahoo.sketches.memory.Memory;
import com.yahoo.sketches.memory.NativeMemory;
import com.yahoo.sketches.theta.SetOperation;
import com.yahoo.sketches.theta.Sketch;
import com.yahoo.sketches.theta.Union;
import com.yahoo.sketches.theta.UpdateSketch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.record.Buffer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsByDimensionFeed extends Configured implements Tool {
    private static final Logger log = LoggerFactory.getLogger(MetricsByDimensionFeed.class);
    static final int SKETCH_SIZE_1K = 1024;
    static final int SKETCH_SIZE_2K = 2048;
    static final int ONE_K = 1024;

    public static class Mapper extends org.apache.hadoop.mapreduce.Mapper<SidKey, EventPanelValues, DimKey, Metrics> {
        private PanelMetaCache.MeasurementOrder measurementOrder= null;
        /**
         * Aggregates across many map calls, one per user, until it is written and replaced in map
         * or cleanup.
         */
        private DimensionBuilder<MetricsAccumulator> dimensionMetricsBuilder= null;
	private Configuration configuration = null;
	private int retention_day;
        @Override
        public void setup(Context context) throws IOException, InterruptedException {
	    super.setup(context);
	    try {
		configuration = context.getConfiguration();
		// Answers whether a panel grid is measured for an order and ad system, from the database
		// named by clp.closed_loop_db.
		measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
		dimensionMetricsBuilder= new DimensionBuilder<MetricsAccumulator>(configuration);
		// The counter is static, so it is zeroed here so that the flush threshold in map counts
		// from zero for this task.
		UpdateSketchMetrics.setSketchCount(0);

		// metrics older than this many days are dropped
                retention_day= context.getConfiguration().getInt("clp.lifetime_events_retention", ClosedLoopConstants.DEFAULT_OLDEST_RETENTION_DAY);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
        }

        @Override
        public void map(SidKey key, EventPanelValues value, Context context) throws IOException, InterruptedException {
	    context.getCounter("MetricsByDimensionFeed.Mapper", "Input Records").increment(1);
	    // Resets the per-user frequency and recency state only; dimension values from earlier
	    // users stay in the builder.
	    dimensionMetricsBuilder.startUser();
	    for (Event event : value.getEvents()) { /** process the uev entries for a user */
                // drop metrics beyond the retention window; skip events left without metrics
                {
		    // Removing through the iterator edits the event's own metric list, so the builder's
		    // recency and the day==1 sums only see retained days; e.g. with retention_day 30, days
		    // 1, 15 and 45 keep 1 and 15.
		    Iterator<EventMetric> it= event.getMetricList().iterator();
		    while(it.hasNext()) {
		        EventMetric em= it.next();
		        if (em.getDay()>retention_day) it.remove();
		    }
		            
                    // Needed because the builder reads recency from the first metric, which an
                    // empty list cannot supply.
                    if (event.getMetricList().size()==0) continue;
                }
		long order_id = event.getOrderId();
		int ad_system_id = event.getAdSystemId();
		// Stays null when no panel of this user is measured for the event's order, so the event is
		// summed without a sketch.
		String urn = null;
		for(PanelValue panelValue : value.getPanels()) { /** process the panels for this uev event */
		    if(measurementOrder.panelExists(order_id, ad_system_id, panelValue.getPanelGridName())) {
			urn = panelValue.getURN();
			break;
		    }
		}
		// Each call gets a fresh accumulator carrying this event's URN; the builder clones the
		// first one it sees per key and passes this one as the event's value.
		dimensionMetricsBuilder.build(event, new MetricsAccumulator(urn));

	    }
	    dimensionMetricsBuilder.endUser();

	    // flush early when too many sketches are held in memory; the rest is written in cleanup
	    if (UpdateSketchMetrics.getSketchCount() > 24*ONE_K) {
		for(Map.Entry<DimKey, MetricsAccumulator> out_dim_value : dimensionMetricsBuilder.get().entrySet()) {
		    DimKey dimkey = out_dim_value.getKey();
		    Metrics metrics= (out_dim_value.getValue().getMetrics());
		    if (metrics!=null) context.write(dimkey, metrics);
		} 
		dimensionMetricsBuilder= new DimensionBuilder<MetricsAccumulator>(configuration);
		UpdateSketchMetrics.setSketchCount(0);
	    }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
	    // Writes whatever remains since the last early flush.
	    for(Map.Entry<DimKey, MetricsAccumulator> out_dim_value : dimensionMetricsBuilder.get().entrySet()) {
		DimKey dimkey = out_dim_value.getKey();
		Metrics metrics= (out_dim_value.getValue().getMetrics());
		if (metrics!=null) context.write(dimkey, metrics);
	    }
	    super.cleanup(context);
        }
    }

    /**
     * The urn kept here only seeds clones; apply takes the URN from the accumulator passed with
     * each event.
     */
    public static class MetricsAccumulator implements Accumulator{
        String urn;
	UpdateSketchMetrics sketch_metrics;

	public
        MetricsAccumulator(String urn) {
	    this.urn= urn;
	    sketch_metrics= null;
	}

	public MetricsAccumulator
	clone() {
	    // Copies only the URN; the sketch is made on the first apply, which also counts toward the
	    // mapper's flush threshold.
	    return new MetricsAccumulator(urn);
	}

        public boolean
        apply(Event event, DimKey dimkey, Accumulator rval) {
	    // Each event contributes its own URN even when this key's accumulator was cloned from
	    // another event's.
	    MetricsAccumulator rValue= (MetricsAccumulator)rval;
            if (sketch_metrics == null) sketch_metrics = new UpdateSketchMetrics();
            sketch_metrics.update(rValue.urn, event);
            return true;
	}

	public Metrics getMetrics() {
	    return sketch_metrics.getMetrics();
	}
    }

    public static class Reducer extends org.apache.hadoop.mapreduce.Reducer<DimKey, Metrics, WritableComparable, HCatRecord> {
        public static final String COUNTER_GROUP = "MetricsByDimensionFeed.Reducer";
        int reducerBits;
	int reducerId;
	long counter;

	/**
	 * Smallest bit count, at least 1, whose power of two covers numReducers; e.g. 128 steps max
	 * 2,4,...,128 and returns 7, while 1 or 2 returns 1.
	 */
	int getRequiredBits(int numReducers) {
	    int required_bits= 1;
	    int max= 2;
	    while(numReducers>max) {
		max<<=1;
		required_bits++;
	    }

	    return required_bits;
	}

        @Override
        public void setup(Context context) throws IOException, InterruptedException {
	    super.setup(context);
	    reducerId= context.getTaskAttemptID().getTaskID().getId();
	    // Same key and default as run uses for the reducer count, so the bit width fits every
	    // reducer id.
	    int numReducers = context.getConfiguration().getInt("mapreduce.reduce.tasks", 128);
	    reducerBits= getRequiredBits(numReducers);
	    counter= 0;
        }
        
        @Override
        public void reduce(DimKey key, Iterable<Metrics> values, Context context) throws IOException, InterruptedException {
	    counter++;
	    // low bits hold the reducer id so indexes are unique across reducers
	    long index= (counter<<reducerBits)|reducerId;

	    UnionSketchMetrics unionSketchMetrics= new UnionSketchMetrics();
	    for(Metrics sketch_metrics : values) {
		unionSketchMetrics.accumulate(sketch_metrics);
	    }

	    // Estimated count of distinct URNs across all sketches sent for this key, truncated to a
	    // long.
	    long user_count = (long)unionSketchMetrics.unionOp.getResult().getEstimate();

	    MetricsDimensionRecord mdRecord= new MetricsDimensionRecord();
	    mdRecord.setAdSystemId(key.getAdSystemId());
	    mdRecord.setOrderId(key.getOrderId());
	    mdRecord.setRecency(key.getRecency());
	    mdRecord.setLineId(key.getLineId());
	    mdRecord.setAdId(key.getAdId());
	    mdRecord.setExchangeId(key.getExchangeId());
	    mdRecord.setAgeGroupId(key.getAgeGroupId());
	    mdRecord.setGenderId(key.getGenderId());
	    mdRecord.setFrequency(key.getFrequency());
	    mdRecord.setDeviceTypeId(key.getDeviceTypeId());
	    mdRecord.setSegmentId(key.getSegmentId());

	    mdRecord.setIndex(index);
	    mdRecord.setCount(user_count);
	    mdRecord.setMImpressions(unionSketchMetrics.metrics.getMImpressions());
	    mdRecord.setMClicks(unionSketchMetrics.metrics.getMClicks());
	    mdRecord.setMRevenue(unionSketchMetrics.metrics.getMRevenue());
	    mdRecord.setUImpressions(unionSketchMetrics.metrics.getUImpressions());
	    mdRecord.setUClicks(unionSketchMetrics.metrics.getUClicks());
	    mdRecord.setURevenue(unionSketchMetrics.metrics.getURevenue());
	    context.write(NullWritable.get(), mdRecord);
	}

        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
	    super.cleanup(context);
	}
    }

    public static class UnionSketchMetrics {
	Metrics metrics;
	/**
	 * The union keeps 2048 nominal entries, twice each mapper sketch's 1024.
	 */
	Union unionOp = SetOperation.builder().buildUnion(SKETCH_SIZE_2K);    // Set Op Union

	UnionSketchMetrics() {
	    metrics= Constructors.newMetrics();
	}

	public void
	accumulate(Metrics rValue) {
	    if(!rValue.getSketch().equals("".getBytes())) {
		// The bytes serialized by UpdateSketchMetrics.getMetrics are read back as an update sketch
		// and merged into the union.
		byte[] sketchBytes=rValue.getSketch().get();
		Memory mem = new NativeMemory(sketchBytes);                  // convert byte array to memory
		Sketch inSketch = UpdateSketch.wrap(mem);                    // convert memory to sketch
		// Add sketch to union operation
		unionOp.update(inSketch);
	    }
	    // Totals are summed for every value, whether or not it carried a sketch.
	    metrics.setMImpressions(metrics.getMImpressions() + rValue.getMImpressions());
	    metrics.setMClicks(metrics.getMClicks() + rValue.getMClicks());
	    metrics.setMRevenue(metrics.getMRevenue() + rValue.getMRevenue());
	    metrics.setUImpressions(metrics.getUImpressions() + rValue.getUImpressions());
	    metrics.setUClicks(metrics.getUClicks() + rValue.getUClicks());
	    metrics.setURevenue(metrics.getURevenue() + rValue.getURevenue());
	}
    }

    public static class UpdateSketchMetrics {
	/**
	 * Static, so it is shared by all instances in the task; the constructor raises it and the
	 * Mapper reads and resets it.
	 */
	static int sketch_count=0;
	static final int SKETCH_SIZE_1K = 1024;
	Metrics metrics;
	/**
	 * Created with the object, so a key that only ever saw null URNs still serializes an empty
	 * sketch.
	 */
	UpdateSketch sketch = UpdateSketch.builder().build(SKETCH_SIZE_1K);

	UpdateSketchMetrics() {
	    metrics= Constructors.newMetrics();
	    sketch_count++;
	}

	static int
	getSketchCount() {
	    return sketch_count;
	}
	static void
	setSketchCount(int new_count) {
	    sketch_count=new_count;
	}

	void
	update(String urn, Event event) {
	    // if not sketch-able, just aggregate
	    if (urn == null || urn.isEmpty()) {
		for(EventMetric em : event.getMetricList()) {
		    // Only day 1 is summed; e.g. metrics for days 1 and 3 add just day 1's impressions,
		    // clicks and revenue.
		    if (em.getDay()==1) {
			metrics.setUImpressions(metrics.getUImpressions() + em.getImpressions());
			metrics.setUClicks(metrics.getUClicks() + em.getClicks());
			metrics.setURevenue(metrics.getURevenue() + em.getRevenue());
		    }
		}
		return;
	    }

	    // Repeated updates with the same URN do not raise the distinct estimate.
	    sketch.update(urn);
	    for(EventMetric em : event.getMetricList()) {
		if (em.getDay()==1) {
		    metrics.setMImpressions(metrics.getMImpressions() + em.getImpressions());
		    metrics.setMClicks(metrics.getMClicks() + em.getClicks());
		    metrics.setMRevenue(metrics.getMRevenue() + em.getRevenue());
		}
	    }
	}

	Metrics
	getMetrics() {
	    // Serializes once and then drops the sketch, so a second call returns the same metrics
	    // with the earlier buffer.
	    if (sketch!=null) {
		metrics.setSketch(new Buffer(sketch.toByteArray()));
	    }
	    sketch= null;
	    return metrics;
	}
    }

    public int run(String[] args) throws Exception {
	Configuration conf = getConf();

	// Job output is gzip-compressed in blocks.
	conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
	conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");

	// Set when the job runs with a delegation token file, so the job can use those credentials.
	if(System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
	    conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
	}

	for (String arg : args) MRUtils.UpdateConfiguration(conf, arg);

	/** the database holding the output table */
	String database = conf.get("clp.database", null);
	// The database, input path and run date are required; the job fails before submission if any
	// is missing.
	if (database== null) throw new RuntimeException("clp.database is not set!");

	String userEventsPath = conf.get("clp.user_event_path", null);
	if (userEventsPath== null) throw new RuntimeException("clp.user_event_path is not set!. -Dclp.user_event_path");

	/** run date, used as the output partition */
	String runDate = conf.get("clp.date", null);
	if (runDate== null) throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");

	Job job = Job.getInstance(conf, conf.get("mapreduce.job.name","MetricsByDimensionFeed"));

	job.setJarByClass( MetricsByDimensionFeed.class);
	MultipleInputs.addInputPath(job, new Path(userEventsPath), SequenceFileInputFormat.class, Mapper.class);

	job.setMapOutputKeyClass(DimKey.class);
	job.setMapOutputValueClass(Metrics.class);
	// Uses the same configuration key and default as Reducer.setup, which sizes its index bits
	// from it.
	job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));
	job.setReducerClass(Reducer.class);

	job.setOutputKeyClass(WritableComparable.class);
	job.setOutputValueClass(DefaultHCatRecord.class);
	Map<String,String> partitions= new HashMap<String,String>(1);
	partitions.put("dt", runDate);
	OutputJobInfo outputJobInfo = OutputJobInfo.create(database, "clp_dimension_metrics", partitions);
	HCatOutputFormat.setOutput(job, outputJobInfo);
	// The output schema is read from the existing table, so records must match its columns.
	HCatOutputFormat.setSchema(job.getConfiguration(), HCatOutputFormat.getTableSchema(job.getConfiguration()));
	job.setOutputFormatClass(HCatOutputFormat.class);

	// Submit the job, then poll for progress until the job is complete
	job.submit();
	System.out.println("ClosedLoop MetricsByDimensionFeed Job tracking URL: " + job.getTrackingURL());
	log.info("Job tracking URL: " + job.getTrackingURL());
	// Passing true prints progress until the job finishes; failure throws rather than returning
	// nonzero.
	boolean success = job.waitForCompletion(true);
	if (success) {
	    log.info("Job history URL: " + job.getHistoryUrl());
	    return 0;
	} else {
	    throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
	}
    }

    public static void main(String[] argv) throws Exception {
	// ToolRunner applies generic Hadoop options to the configuration before calling run with the
	// remaining arguments.
	int res = ToolRunner.run(new MetricsByDimensionFeed(), argv);
	System.exit(res);
    }
}
