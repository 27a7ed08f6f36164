/*
 * Builds a JSON-lines partner feed for one run date by joining two HCatalog tables, dimension
 * metrics and dimension users, in one MapReduce job. Both mappers build the same dimension key and
 * look up a merchant and external partner by ad system and order id, tagging metrics rows with
 * sort key 0 and user rows with sort key 1. The partitioner routes by merchant id. The reducer
 * remembers the last sort-key-0 key and its index in fields, then writes one JSON line per user
 * value whose sort-key-1 key matches that remembered key. Output therefore depends on the key
 * order the shuffle delivers.
 */
package com.yahoo.adw.closed_loop.outbound;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.DimKeyUserMetrics;
import com.yahoo.adw.closed_loop.mr.MeasurementPartnerValue;
import com.yahoo.adw.closed_loop.mr.MerchantPayloadV2;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.NullWritable;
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
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutboundPartnerFeedVisa extends Configured implements Tool {
    /**
     * Column names of the metrics table; declaration order fixes the comma-separated projection
     * that run builds, and map reads each field by the same name through the table schema.
     */
    enum MetricsDimensionsView {
        AD_SYSTEM_ID("ad_system_id"), 
        ORDER_ID("order_id"), 
        LINE_ID("line_id"), 
        AD_ID("ad_id"), 
        EXCHANGE_ID("exchange_id"), 
        AGE_GROUP("age_group"), 
        GENDER_ID("gender_id"), 
        DEVICE_TYPE_ID("device_type_id"),
        SEGMENT_ID("segment_id"), 
        FREQUENCY("frequency"), 
        RECENCY("recency"),
        INDEX("index"),
        COUNT("count")
        ;

        private final String tableColumnName;

        MetricsDimensionsView(final String colName) {
            this.tableColumnName = colName;
        }

        String getName() {
            return tableColumnName;
        }
    }
    
    /**
     * Emits metrics rows whose count reaches the threshold and whose order maps to a merchant of
     * an allowed partner, carrying the row's index in the value.
     */
    public static class MetricsDimensionsMapper extends Mapper<WritableComparable, HCatRecord, DimKeyUserMetrics, MerchantPayloadV2> {
        /**
         * Stays null when clp.partners is unset, and then every partner passes the filter in map.
         */
        HashSet<String>   validPartners   = null;
        
        protected final Logger logger = Logger.getLogger(getClass());
        private static final String CounterGroup = MetricsDimensionsMapper.class.getSimpleName();
        PanelMetaCache.MeasurementOrder measurementOrder = null;
        HCatSchema schema = null;
        /**
         * Read from clp.segment_threshold in setup; rows with a smaller count are dropped.
         */
        int segmentThreadshold = 0;

        @Override
        public void map(WritableComparable key, HCatRecord record, Context context) throws IOException, InterruptedException {
            context.getCounter(CounterGroup, "InRecords").increment(1);
            // The comparison is strict, so with a threshold of 5 a count of 4 is counted as
            // LowCount and a count of 5 goes on.
            Long count = record.getLong(MetricsDimensionsView.COUNT.getName(), schema);
            if (count < segmentThreadshold) {
                context.getCounter(CounterGroup, "LowCount").increment(1);
                return;
            }
            
            // Fills the same dimension fields as UserDimensionsMapper, so a metrics row and a user
            // row for the same dimensions differ only in sort key.
            DimKeyUserMetrics mapKey = Constructors.newDimKeyUserMetrics();
            mapKey.setAdSystemId(record.getInteger(MetricsDimensionsView.AD_SYSTEM_ID.getName(), schema));
            mapKey.setOrderId(record.getLong(MetricsDimensionsView.ORDER_ID.getName(), schema));
            mapKey.setLineId(record.getLong(MetricsDimensionsView.LINE_ID.getName(), schema));
            mapKey.setAdId(record.getLong(MetricsDimensionsView.AD_ID.getName(), schema));
            mapKey.setExchangeId(record.getLong(MetricsDimensionsView.EXCHANGE_ID.getName(), schema));
            mapKey.setAgeGroupId(record.getInteger(MetricsDimensionsView.AGE_GROUP.getName(), schema));
            mapKey.setGenderId(record.getInteger(MetricsDimensionsView.GENDER_ID.getName(), schema));
            mapKey.setDeviceTypeId(record.getInteger(MetricsDimensionsView.DEVICE_TYPE_ID.getName(), schema));
            mapKey.setSegmentId(record.getLong(MetricsDimensionsView.SEGMENT_ID.getName(), schema));
            mapKey.setFrequency(record.getInteger(MetricsDimensionsView.FREQUENCY.getName(), schema));
            mapKey.setRecency(record.getInteger(MetricsDimensionsView.RECENCY.getName(), schema));
            // Sort key 0 marks a metrics row; the reducer stores its key and index for the user
            // rows that follow.
            mapKey.setSortKey(0);
            
            Integer adSystem = mapKey.getAdSystemId();
            Long orderId = mapKey.getOrderId();
            // A null result and an empty merchant id both end in the EmptyMerchantId counter, so
            // each emitted value has a non-empty merchant id, which the partitioner relies on.
            MeasurementPartnerValue mpv = measurementOrder.getMeasurementPartnerValue(adSystem, orderId);
            if (mpv != null && ! mpv.getMerchantId().isEmpty()) {
                String merchantId = mpv.getMerchantId();
                String extPartner = mpv.getExtPartner();
                // Partner names must match the configured entries exactly, including case and any
                // spaces.
                if (validPartners == null || validPartners.contains(extPartner)) {
                    MerchantPayloadV2 mappedValue = Constructors.newMerchantPayloadV2();

                    mappedValue.setExtPartner(extPartner);
                    mappedValue.setMerchantId(merchantId);
                    // This index, not the key's segment id, becomes the segmentId of every JSON
                    // line the reducer writes for the matching user rows.
                    Long index = record.getLong(MetricsDimensionsView.INDEX.getName(), schema);
                    mappedValue.setIndex(index);
                    context.getCounter(CounterGroup, "OutRecords").increment(1);
                    context.write(mapKey, mappedValue);
                }
                else {
                    context.getCounter(CounterGroup, "FilteredPartners").increment(1);
                    return;
                }
            }
            else {
                context.getCounter(CounterGroup, "EmptyMerchantId").increment(1);
                return;
            }
        }
        
        /**
         * Loads the table schema, the merchant lookup from clp.closed_loop_db, the threshold and
         * the partner list once per task. Any failure is rethrown as a RuntimeException, failing
         * the task; a missing clp.segment_threshold makes parseInt throw and ends the same way.
         */
        @Override
        public void setup(Context context) throws IOException {
            try {
                schema = HCatInputFormat.getTableSchema(context.getConfiguration());
                measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
                segmentThreadshold = Integer.parseInt(context.getConfiguration().get("clp.segment_threshold"));
                String partnerConf = context.getConfiguration().get("clp.partners");

                if (partnerConf != null) {
                    // Split on commas with no trimming: "a,b" gives a and b, "a, b" keeps the
                    // leading space, and an empty setting yields one empty name.
                    String[] partners = partnerConf.split(",");
                    validPartners = new HashSet<String>();
                    for (int i = 0; i < partners.length; i++) {
                        System.err.println("-- valid partner: " + partners[i]);
                        validPartners.add(partners[i]);
                    }
                }
            } catch (IOException ioe) {
                // This message is logged for any IOException from the block, not only the schema
                // read.
                logger.error("Fail to get table schema");
                throw new RuntimeException(ioe);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Column names of the users table, matching the metrics view except that the count and index
     * columns are replaced by the external user id list.
     */
    enum UserDimensionsView {
        AD_SYSTEM_ID("ad_system_id"), 
        ORDER_ID("order_id"), 
        LINE_ID("line_id"), 
        AD_ID("ad_id"), 
        EXCHANGE_ID("exchange_id"), 
        AGE_GROUP("age_group"), 
        GENDER_ID("gender_id"), 
        DEVICE_TYPE_ID("device_type_id"),
        SEGMENT_ID("segment_id"), 
        FREQUENCY("frequency"), 
        RECENCY("recency"),
        EXT_USER_IDS("ext_user_ids")
        ;

        private final String tableColumnName;

        UserDimensionsView(final String colName) {
            this.tableColumnName = colName;
        }

        String getName() {
            return tableColumnName;
        }
    }

    /**
     * Emits user rows for orders that map to a merchant of an allowed partner, carrying the row's
     * external user id list in the value.
     */
    public static class UserDimensionsMapper extends Mapper<WritableComparable, HCatRecord, DimKeyUserMetrics, MerchantPayloadV2> {
        HashSet<String>   validPartners   = null;
        
        protected final Logger logger = Logger.getLogger(getClass());
        private static final String CounterGroup = UserDimensionsMapper.class.getSimpleName();
        PanelMetaCache.MeasurementOrder measurementOrder = null;
        HCatSchema schema = null;

        @Override
        public void map(WritableComparable key, HCatRecord record, Context context) throws IOException, InterruptedException {
            context.getCounter(CounterGroup, "InRecords").increment(1);
            
            DimKeyUserMetrics mapKey = Constructors.newDimKeyUserMetrics();
            mapKey.setAdSystemId(record.getInteger(UserDimensionsView.AD_SYSTEM_ID.getName(), schema));
            mapKey.setOrderId(record.getLong(UserDimensionsView.ORDER_ID.getName(), schema));
            mapKey.setLineId(record.getLong(UserDimensionsView.LINE_ID.getName(), schema));
            mapKey.setAdId(record.getLong(UserDimensionsView.AD_ID.getName(), schema));
            mapKey.setExchangeId(record.getLong(UserDimensionsView.EXCHANGE_ID.getName(), schema));
            mapKey.setAgeGroupId(record.getInteger(UserDimensionsView.AGE_GROUP.getName(), schema));
            mapKey.setGenderId(record.getInteger(UserDimensionsView.GENDER_ID.getName(), schema));
            mapKey.setDeviceTypeId(record.getInteger(UserDimensionsView.DEVICE_TYPE_ID.getName(), schema));
            mapKey.setSegmentId(record.getLong(UserDimensionsView.SEGMENT_ID.getName(), schema));
            mapKey.setFrequency(record.getInteger(UserDimensionsView.FREQUENCY.getName(), schema));
            mapKey.setRecency(record.getInteger(UserDimensionsView.RECENCY.getName(), schema));
            // Sort key 1 marks a user row; the reducer writes output only for these keys.
            mapKey.setSortKey(1);
            
            Integer adSystem = mapKey.getAdSystemId();
            Long orderId = mapKey.getOrderId();
            MeasurementPartnerValue mpv = measurementOrder.getMeasurementPartnerValue(adSystem, orderId);
            if (mpv != null && ! mpv.getMerchantId().isEmpty()) {
                String merchantId = mpv.getMerchantId();
                String extPartner = mpv.getExtPartner();
                if (validPartners == null || validPartners.contains(extPartner)) {
                    MerchantPayloadV2 mappedValue = Constructors.newMerchantPayloadV2();

                    mappedValue.setExtPartner(extPartner);
                    mappedValue.setMerchantId(merchantId);
                    // The list read from the record is placed in a new ArrayList before being set
                    // on the value.
                    List<String> extUserIds = (List<String>)record.getList(UserDimensionsView.EXT_USER_IDS.getName(), schema);
                    mappedValue.setExtUserIds(new ArrayList<String>(extUserIds));
                    context.getCounter(CounterGroup, "OutRecords").increment(1);
                    context.write(mapKey, mappedValue);
                }
                else {
                    context.getCounter(CounterGroup, "FilteredPartners").increment(1);
                    return;
                }
            }
            else {
                context.getCounter(CounterGroup, "EmptyMerchantId").increment(1);
                return;
            }
        }
        
        /**
         * Same setup as the metrics mapper, without a threshold, since user rows are not filtered
         * by count.
         */
        @Override
        public void setup(Context context) throws IOException {
            try {
                schema = HCatInputFormat.getTableSchema(context.getConfiguration());
                measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
                String partnerConf = context.getConfiguration().get("clp.partners");

                if (partnerConf != null) {
                    String[] partners = partnerConf.split(",");
                    validPartners = new HashSet<String>();
                    for (int i = 0; i < partners.length; i++) {
                        System.err.println("-- valid partner: " + partners[i]);
                        validPartners.add(partners[i]);
                    }
                }
            } catch (IOException ioe) {
                logger.error("Fail to get table schema");
                throw new RuntimeException(ioe);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * Sends every record of one merchant to the same reducer. A metrics row and a user row with
     * equal dimensions share ad system and order id, so both mappers find the same merchant and
     * both rows reach the same reduce task.
     */
    public static class OutboundPartnerFeedPartitioner 
        extends Partitioner<DimKeyUserMetrics, MerchantPayloadV2>
        implements Configurable {
        
        protected final Logger logger = Logger.getLogger(getClass());
        private Configuration configuration;

        @Override
        public int getPartition(DimKeyUserMetrics key, MerchantPayloadV2 value, int numPartitions) {
            String merchantId = value.getMerchantId();
            // The remainder lies between -(numPartitions-1) and numPartitions-1, and can be
            // negative when hashCode is.
            int hc = merchantId.hashCode() % numPartitions;
            // Negating maps a negative remainder into range: with 4 partitions, hashCode -7 gives
            // -3 and then partition 3.
            hc = (hc >= 0) ? hc : (0 - hc);
            return hc;
        }

        public void setConf(Configuration conf) {
            configuration = conf;
        }

        public Configuration getConf() {
            return configuration;
        }
    }

    /**
     * Joins metrics and user groups with state carried across reduce calls in one task, writing
     * JSON text lines with no value.
     */
    public static class OutboundPartnerFeedReducer 
        extends Reducer<DimKeyUserMetrics, MerchantPayloadV2, Text, Text> {
    
        private static final String CounterGroup = OutboundPartnerFeedReducer.class.getSimpleName();
        MultipleOutputs mos;
        String runDate;
        String batchDate;
        SimpleDateFormat sdf;
        Calendar calendar;
        /**
         * Index of the last value of the most recent metrics group; used for the segmentId of
         * later user rows.
         */
        long index;
        /**
         * Last metrics key seen; setup starts it as a fresh key, so a user group arriving before
         * any metrics group is compared with that default key.
         */
        DimKeyUserMetrics oldKey;

        int counter = 0;
        
        /**
         * Prints the stored metrics key and the given key field by field on stderr, each pair
         * written as old/new.
         */
        void debugKey(int cc, DimKeyUserMetrics oldkey, DimKeyUserMetrics key) {            
            System.err.println(cc + " " + " "
                    + oldKey.getAdSystemId() + "/" + key.getAdSystemId() + " "
                    + oldKey.getOrderId() + "/" + key.getOrderId() + " "
                    + oldKey.getLineId() + "/" + key.getLineId() + " "
                    + oldKey.getAdId() + "/" + key.getAdId() + " "
                    + oldKey.getExchangeId() + "/" + key.getExchangeId() + " "
                    + oldKey.getAgeGroupId() + "/" + key.getAgeGroupId() + " "
                    + oldKey.getGenderId() + "/" + key.getGenderId() + " "
                    + oldKey.getDeviceTypeId() + "/" + key.getDeviceTypeId() + " "
                    + oldKey.getFrequency() + "/" + key.getFrequency() + " "
                    + oldKey.getRecency() + "/" + key.getRecency());
        }
        
        /**
         * Compares every dimension, segment id included, but not the sort key, so a user row matches
         * the last metrics row of the same dimensions.
         */
        boolean dimKeyMatch(DimKeyUserMetrics key1, DimKeyUserMetrics key2) {
            if (key1.getAdSystemId() == key2.getAdSystemId()
                    && key1.getOrderId() == key2.getOrderId()
                    && key1.getLineId() == key2.getLineId()
                    && key1.getAdId() == key2.getAdId()
                    && key1.getExchangeId() == key2.getExchangeId()
                    && key1.getAgeGroupId() == key2.getAgeGroupId()
                    && key1.getGenderId() == key2.getGenderId()
                    && key1.getDeviceTypeId() == key2.getDeviceTypeId()
                    && key1.getFrequency() == key2.getFrequency()
                    && key1.getRecency() == key2.getRecency()
                    && key1.getSegmentId() == key2.getSegmentId()
                    ) {
                return true;
            }
            
            return false;
        }
        
        @Override
        public void reduce(DimKeyUserMetrics key, Iterable<MerchantPayloadV2> values, Context context) throws IOException, InterruptedException {
            // A metrics group only updates state and writes nothing.
            if (key.getSortKey() == 0) {
                context.getCounter(CounterGroup, "MetricsRecords").increment(1);
                // Stored as a new object built from key, since the framework may reuse the key
                // instance between reduce calls.
                oldKey = Constructors.newDimKeyUserMetrics(key);
                
                for (MerchantPayloadV2 value : values) {
                    // Each value overwrites index, so for a group of several values the last one
                    // delivered wins.
                    index = value.getIndex();
                    context.getCounter(CounterGroup, "QualifiedSegments").increment(1);
                }
            }
            else if (key.getSortKey() == 1) {
                context.getCounter(CounterGroup, "UserRecords").increment(1);
                
                // Only a user group whose dimensions equal the most recent metrics group produces
                // output; any other counts as UnqualifiedRows.
                if (dimKeyMatch(oldKey, key)) {
                    context.getCounter(CounterGroup, "OldEqualsNew").increment(1);
                    JSONObject js = null;

                    // The try encloses the loop, so a JSONException stops the rest of this group's
                    // values as well as the current one.
                    try {
                        for (MerchantPayloadV2 value : values) {
                            context.getCounter(CounterGroup, "QualifiedRows").increment(1);
                            js = new JSONObject();

                            js.put("vmid", value.getMerchantId());
                            js.put("batchId", 1);
                            js.put("batchDt", batchDate);
                            // Taken from the stored metrics index, not from the key's segment id.
                            js.put("segmentId", String.valueOf(index));

                            JSONArray jsArray = new JSONArray();
                            Collection<String> ids = value.getExtUserIds();
                            for (String id : ids) {
                                jsArray.put(id);
                            }

                            js.put("partnerUserId", jsArray);
                            js.put("partnerId", "VVMYAHOOCL");
                            js.put("startTransactionId", runDate);
                            js.put("endTransactionId", runDate);

                            // With a null value TextOutputFormat writes just the key, so each line
                            // is the JSON text and the comma separator from run is not emitted.
                            context.write(new Text(js.toString()), null);
                        }
                    } catch (JSONException e) {
                        context.getCounter(CounterGroup, "JSONException").increment(1);
                    }
                }
                else {
                    context.getCounter(CounterGroup, "UnqualifiedRows").increment(1);
                }
            }
            else {
                // Sort keys other than 0 and 1 are counted and skipped.
                context.getCounter(CounterGroup, "InvalidRecord").increment(1);
            }
        }
        
        /**
         * clp.date is expected as yyyyMMdd; a value that fails to parse stops the task with an
         * IOException naming the value.
         */
        @Override
        public void setup(Context context) throws IOException {
            mos = new MultipleOutputs(context);
            runDate = context.getConfiguration().get("clp.date");
            oldKey = Constructors.newDimKeyUserMetrics();
            
            sdf = new SimpleDateFormat("yyyyMMdd");
            try {
                calendar = Calendar.getInstance();
                calendar.setTime(sdf.parse(runDate));
                // The batch date is three days after the run date; Calendar.add carries, so a run
                // date near a month's end rolls into the next month.
                calendar.add(Calendar.DATE, 3);
                batchDate = sdf.format(calendar.getTime());
            } catch (ParseException pe) {
                pe.printStackTrace();
                throw new IOException("runDate can not be parsed: " + runDate);
            }
        }
        
        @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
            // Closes the MultipleOutputs opened in setup after the base cleanup.
            super.cleanup(context);
            mos.close();
        }
    }

    /**
     * Sets output defaults, applies arguments, checks the required settings, wires both tables to
     * their mappers and waits for the job. Success returns 0; failure throws instead of returning
     * a nonzero code.
     */
    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        
        // Output lines are BZip2-compressed text files.
        conf.set("mapreduce.output.textoutputformat.separator", ",");
        conf.set("mapreduce.output.fileoutputformat.compress", "true");
        conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
        conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.BZip2Codec");
        
        /* Set up the hadoop credentials */
        if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
            conf.set("mapreduce.job.credentials.binary",
                     System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
        }

        // Arguments are applied after the fixed settings above; generic -D options have already
        // been parsed into conf by ToolRunner.
        for (String arg : args) {
            MRUtils.UpdateConfiguration(conf, arg);
        }

        // clp.database and clp.date are both required; the date selects the dt partition of each
        // input table.
        String database = conf.get("clp.database");
        if (database == null) {
            throw new RuntimeException("clp.database is not set!");
        }
        
        String runDate = conf.get("clp.date");
        if (runDate == null) {
            throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
        }

        // The job name defaults when mapreduce.job.name is unset.
        Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "OutboundPartnerFeedVisa"));
        job.setJarByClass(OutboundPartnerFeedVisa.class);

        String columns = "";
        // Joins column names in enum order, giving "ad_system_id,order_id,...,index,count".
        for (MetricsDimensionsView column : MetricsDimensionsView.values()) {
            columns += columns.isEmpty() ? column.getName() : ("," + column.getName());
        }
        
        // Reads only the run date's partition of the metrics table, and only the listed columns,
        // through MetricsDimensionsMapper.
        HCatMultipleInputFormat.addInput(job, database, "clp_dimension_metrics",
                "dt = '" + runDate + "'", columns, MetricsDimensionsMapper.class);
 
        columns = "";
        for (UserDimensionsView column : UserDimensionsView.values()) {
            columns += columns.isEmpty() ? column.getName() : ("," + column.getName());
        }
        
        // The users table gets its own projection and mapper; both mappers share the key and value
        // types set below.
        HCatMultipleInputFormat.addInput(job, database, "clp_dimension_users",
                "dt = '" + runDate + "'", columns, UserDimensionsMapper.class);
        
        job.setInputFormatClass(HCatMultipleInputFormat.class);
        
        job.setMapOutputKeyClass(DimKeyUserMetrics.class);
        job.setMapOutputValueClass(MerchantPayloadV2.class);
        // Partitioning by merchant id keeps each metrics row and its matching user rows in one
        // reduce task.
        job.setPartitionerClass(OutboundPartnerFeedPartitioner.class);
        
        /* Default number of reduce tasks */
        job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));
        job.setReducerClass(OutboundPartnerFeedReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
        // LazyOutputFormat creates a part file only when a reducer writes its first record, so
        // reducers with no output leave no empty files.
        job.setOutputFormatClass(LazyOutputFormat.class);
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class); 
        
        /* submit and report */
        job.submit();
        System.out.println("OutboundPartnerFeedVisa Job tracking URL: " + job.getTrackingURL());
        // The job is already submitted, so this only waits and prints progress; the tracking URL
        // above is available earlier.
        boolean success = job.waitForCompletion(true);

        if (success) {
            System.out.println("Job history URL: " + job.getHistoryUrl());
            return 0;
        } else {
            // The message joins the job name and the success flag with no space between them.
            throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
        }
    }
    
    /**
     * Exits with the value run returns, which is 0 on success; a failure surfaces as an exception
     * from run.
     */
    public static void main(String[] args) throws Exception {
        int result = ToolRunner.run(new OutboundPartnerFeedVisa(), args);
        System.exit(result);
    }

}
