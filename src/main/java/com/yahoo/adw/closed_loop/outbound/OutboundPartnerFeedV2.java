/*
 * Joins two Hive tables for one date partition and writes, for each external user id, a
 * comma-separated line of that id and a metrics index into files grouped by partner and merchant.
 * One table holds metrics rows and the other holds user-id lists. Both mappers build the same
 * composite key from the dimension columns and look up merchant and partner by ad system and order
 * in a cache. They drop rows with no merchant or with a partner outside clp.partners, and tag
 * metrics rows with sort key 0 and user rows with sort key 1. The reducer keeps the last metrics
 * key and index in fields across reduce calls. It emits a user group only when that group's
 * dimensions equal the most recently seen metrics key, so the join depends on the key ordering
 * placing a metrics record just before its user records.
 */
package com.yahoo.adw.closed_loop.outbound;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.DateUtils;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.DimKeyUserMetrics;
import com.yahoo.adw.closed_loop.mr.MeasurementPartnerValue;
import com.yahoo.adw.closed_loop.mr.MerchantPayloadV2;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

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
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;

public class OutboundPartnerFeedV2 extends Configured implements Tool {
  /**
   * Maps each needed column of clp_dimension_users to its name; run joins the names in constant
   * order to form the column list passed to the input format.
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
    EXT_USER_IDS("ext_user_ids");
    
    private final String tableColumnName;
    
    UserDimensionsView(String colName) {
          this.tableColumnName = colName;
    }
        
    String getName() { return tableColumnName; }
  }
  
  /**
   * Reads clp_dimension_users rows and emits them under sort key 1, carrying the external user ids
   * in the payload.
   */
  public static class UserDimensionsMapper 
                           extends Mapper<WritableComparable, HCatRecord, DimKeyUserMetrics, MerchantPayloadV2> {
    /**
     * Stays null when clp.partners is unset, and map then lets every partner through.
     */
    HashSet<String> validPartners = null;
    protected final Logger logger = Logger.getLogger(this.getClass());
    private final static String CounterGroup = "UserDimensionsMapper";
    PanelMetaCache.MeasurementOrder measurementOrder = null;
    
    /**
     * Resolved once in setup; every getter call below needs it to find a column by name.
     */
    HCatSchema schema = null;
    @Override
    public void map(WritableComparable key, HCatRecord value,Context context)
           throws IOException, InterruptedException {
      context.getCounter(CounterGroup, "InRecords").increment(1);

      DimKeyUserMetrics outKey = Constructors.newDimKeyUserMetrics();
     
      outKey.setAdSystemId(value.getInteger(UserDimensionsView.AD_SYSTEM_ID.getName(), schema));
      outKey.setOrderId(value.getLong(UserDimensionsView.ORDER_ID.getName(), schema));
      outKey.setLineId(value.getLong(UserDimensionsView.LINE_ID.getName(), schema));
      outKey.setAdId(value.getLong(UserDimensionsView.AD_ID.getName(), schema));

      outKey.setExchangeId(value.getLong(UserDimensionsView.EXCHANGE_ID.getName(), schema));
      outKey.setAgeGroupId(value.getInteger(UserDimensionsView.AGE_GROUP.getName(), schema));
      outKey.setGenderId(value.getInteger(UserDimensionsView.GENDER_ID.getName(), schema));

      outKey.setDeviceTypeId(value.getInteger(UserDimensionsView.DEVICE_TYPE_ID.getName(), schema));
      outKey.setSegmentId(value.getLong(UserDimensionsView.SEGMENT_ID.getName(), schema));
      outKey.setFrequency(value.getInteger(UserDimensionsView.FREQUENCY.getName(), schema));
      outKey.setRecency(value.getInteger(UserDimensionsView.RECENCY.getName(), schema));
      outKey.setSortKey(1); // Tag this to be a user record
    
      Integer adSystemId = outKey.getAdSystemId();
      Long orderId = outKey.getOrderId();
      
      // A missing mapping or an empty merchant id drops the row, because the partitioner and the
      // output path both depend on the merchant id.
      MeasurementPartnerValue mpv = measurementOrder.getMeasurementPartnerValue(adSystemId, orderId);
      if (mpv == null || mpv.getMerchantId().isEmpty()) {
        context.getCounter(CounterGroup, "EmptyMerchantId").increment(1);
        return;
      }
      String merchantId = mpv.getMerchantId();
      String extPartner = mpv.getExtPartner();
      // Filtering applies only when setup built a partner set.
      if (validPartners != null && !validPartners.contains(extPartner)) {
        context.getCounter(CounterGroup, "FilteredPartners").increment(1);
        return;
      }

      MerchantPayloadV2 outValue = Constructors.newMerchantPayloadV2();
      outValue.setExtPartner(extPartner);
      outValue.setMerchantId(merchantId);
      List<String> users = (List<String>) value.getList(UserDimensionsView.EXT_USER_IDS.getName(), schema);
      // The ids go into a new list owned by the payload.
      outValue.setExtUserIds(new ArrayList<String>(users));
      context.getCounter(CounterGroup, "OutRecords").increment(1);
      context.write(outKey, outValue);   
    }
    @Override
        public void setup(Context context) throws IOException {
      try {
    if (schema == null)
          schema = HCatInputFormat.getTableSchema(context.getConfiguration());
        this.measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
        String partners = context.getConfiguration().get("clp.partners");
            
        if (partners != null) {
          // Entries are not trimmed, so "a, b" adds " b" with its leading space and a partner
          // named "b" would be filtered out.
          String[] list = partners.split(",");
          validPartners = new HashSet<String>();
          for (int i = 0; i < list.length; i++) {
            System.err.println("-- valid partner: " + list[i]);
            validPartners.add(list[i]);
          }
        }
      } catch (IOException e) {
        // This branch also catches an IOException from building the cache, though the message
        // names only the schema.
        logger.error("Fail to get table schema");
        throw new RuntimeException(e);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
   
  /**
   * Same dimension columns as the users table, with index and count in place of the user-id list.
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
    COUNT("count");

    private final String tableColumnName;
    
    MetricsDimensionsView(String colName) {
          this.tableColumnName = colName;
    }
        
    String getName() { return tableColumnName; }
  }
  
  /**
   * Reads clp_dimension_metrics rows, drops low-count segments and emits the rest under sort key 0
   * with their index.
   */
  public static class MetricsDimensionsMapper 
                          extends Mapper<WritableComparable, HCatRecord, DimKeyUserMetrics, MerchantPayloadV2> {
    HashSet<String> validPartners = null;
    protected final Logger logger = Logger.getLogger(this.getClass());
    private final static String CounterGroup = "MetricsDimensionsMapper";
    PanelMetaCache.MeasurementOrder measurementOrder = null;
    
    HCatSchema schema = null;
    /**
     * Set from clp.segment_threshold in setup; rows with count strictly below it are dropped, so
     * with 50 a count of 49 is dropped and 50 is kept.
     */
    int segmentThreadshold = 0;
    @Override
    public void map(WritableComparable key, HCatRecord value,Context context)
           throws IOException, InterruptedException {
        
      context.getCounter(CounterGroup, "InRecords").increment(1);
      
      // The count check comes before any key building or cache lookup, so low-count rows cost only
      // this read.
      Long count = value.getLong(MetricsDimensionsView.COUNT.getName(), schema);

      if (count < segmentThreadshold) { // filter out low-count segments
        context.getCounter(CounterGroup, "LowCount").increment(1);
        return;
      }
      
      DimKeyUserMetrics outKey = Constructors.newDimKeyUserMetrics();
      
      outKey.setAdSystemId(value.getInteger(MetricsDimensionsView.AD_SYSTEM_ID.getName(), schema));
      outKey.setOrderId(value.getLong(MetricsDimensionsView.ORDER_ID.getName(), schema));
      outKey.setLineId(value.getLong(MetricsDimensionsView.LINE_ID.getName(), schema));
      outKey.setAdId(value.getLong(MetricsDimensionsView.AD_ID.getName(), schema));

      outKey.setExchangeId(value.getLong(MetricsDimensionsView.EXCHANGE_ID.getName(), schema));
      outKey.setAgeGroupId(value.getInteger(MetricsDimensionsView.AGE_GROUP.getName(), schema));
      outKey.setGenderId(value.getInteger(MetricsDimensionsView.GENDER_ID.getName(), schema));

      outKey.setDeviceTypeId(value.getInteger(MetricsDimensionsView.DEVICE_TYPE_ID.getName(), schema));
      outKey.setSegmentId(value.getLong(MetricsDimensionsView.SEGMENT_ID.getName(), schema));
      outKey.setFrequency(value.getInteger(MetricsDimensionsView.FREQUENCY.getName(), schema));
      outKey.setRecency(value.getInteger(MetricsDimensionsView.RECENCY.getName(), schema));
      outKey.setSortKey(0); // Tag this to be a metrics record
    
      Integer adSystemId = outKey.getAdSystemId();
      Long orderId = outKey.getOrderId();
      
      MeasurementPartnerValue mpv = measurementOrder.getMeasurementPartnerValue(adSystemId, orderId);
      if (mpv == null || mpv.getMerchantId().isEmpty()) {
        context.getCounter(CounterGroup, "EmptyMerchantId").increment(1);
        return;
      }
      String merchantId = mpv.getMerchantId();
      String extPartner = mpv.getExtPartner();
      if (validPartners != null && !validPartners.contains(extPartner)) {
        context.getCounter(CounterGroup, "FilteredPartners").increment(1);
        return;
      }

      MerchantPayloadV2 outValue = Constructors.newMerchantPayloadV2();
      outValue.setExtPartner(extPartner);
      outValue.setMerchantId(merchantId);
      // The index travels to the reducer, which writes it as the value beside every matching user
      // id.
      Long index = value.getLong(MetricsDimensionsView.INDEX.getName(), schema);
      outValue.setIndex(index);
      context.getCounter(CounterGroup, "OutRecords").increment(1);
      context.write(outKey, outValue);   
    }
    @Override
        public void setup(Context context) throws IOException {
      try {
    if (schema == null)
          schema = HCatInputFormat.getTableSchema(context.getConfiguration());
        this.measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
        // A missing clp.segment_threshold makes parseInt throw, which the Exception branch turns
        // into a RuntimeException, so this setting is required.
        this.segmentThreadshold = Integer.parseInt(context.getConfiguration().get("clp.segment_threshold"));
            
        String partners = context.getConfiguration().get("clp.partners");
        if (partners != null) {
          String[] list = partners.split(",");
          validPartners = new HashSet<String>();
          for (int i = 0; i < list.length; i++) {
            System.err.println("-- valid partner: " + list[i]);
            validPartners.add(list[i]);
          }
        }
      } catch (IOException e) {
        logger.error("Fail to get table schema");
        throw new RuntimeException(e);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  /**
   * Routes by merchant id alone. The merchant comes from ad system and order, which both records
   * of one dimension combination share, so a metrics record and its user records reach the same
   * reducer.
   */
  public static class OutboundPartnerFeedPartitioner
         extends Partitioner<DimKeyUserMetrics, MerchantPayloadV2> implements Configurable{
    protected final Logger logger = Logger.getLogger(this.getClass());
    private Configuration configuration;
    
    @Override
    public int getPartition(DimKeyUserMetrics key, MerchantPayloadV2 value, int numPartitions) {
      
      String merchantId = value.getMerchantId();
      // Java's remainder keeps the hash's sign, giving a value in the range from
      // -(numPartitions-1) to numPartitions-1, so negating a negative result stays in range; for a
      // hash of -7 and 4 partitions, -7 % 4 = -3 becomes 3.
      int partition = merchantId.hashCode() % numPartitions;
      partition = (partition < 0) ? 0-partition : partition;

      return partition;
    }

    @Override
    public void setConf(Configuration configuration) {
      this.configuration = configuration;
    }
    @Override
    public Configuration getConf() {
      return configuration;
    }
  }
  
  /**
   * Depends on state carried between reduce calls: a metrics group sets oldKey and index, and the
   * next user group is written only if its dimensions match oldKey.
   */
  public static class OutboundPartnerFeedReducer
           extends Reducer<DimKeyUserMetrics, MerchantPayloadV2, Text, Text> {
    private final static String CounterGroup = "OutboundPartnerFeedReducer";
    MultipleOutputs mos = null;
    String runDate;
    String prevDate;
    /**
     * The index from the latest metrics group; it is read by later user groups, not by the group
     * that set it.
     */
    long index;
    /**
     * Starts as an empty key in setup, so the first comparison has a non-null object to compare.
     */
    DimKeyUserMetrics oldKey;
    int counter = 0;
    
    /**
     * Prints n and then each dimension as key1/key2 on one stderr line, to compare two keys by
     * eye.
     */
    void debugKey(int n, DimKeyUserMetrics key1, DimKeyUserMetrics  key2) {
      System.err.println( n + " " +
        " " +
        key1.getAdSystemId()                + "/" + key2.getAdSystemId() + " " +
        key1.getOrderId()                   + "/" + key2.getOrderId()    + " " +
        key1.getLineId()                    + "/" + key2.getLineId()     + " " +
        key1.getAdId()                      + "/" + key2.getAdId()       + " " +

        key1.getExchangeId()                + "/" + key2.getExchangeId() + " " +

        key1.getAgeGroupId()                + "/" + key2.getAgeGroupId()    + " " +
        key1.getGenderId()                  + "/" + key2.getGenderId()      + " " +
        key1.getDeviceTypeId()              + "/" + key2.getDeviceTypeId()  + " " +

        key1.getFrequency()                 + "/" + key2.getFrequency() + " " +
        key1.getRecency()                   + "/" + key2.getRecency()

      );
    }

    /**
     * True only when all eleven dimension fields agree, segment id included.
     */
    boolean dimKeyMatch(DimKeyUserMetrics key1, DimKeyUserMetrics key2) {
      if( key1.getAdSystemId()          == key2.getAdSystemId() &&
          key1.getOrderId()             == key2.getOrderId() &&
          key1.getLineId()              == key2.getLineId() &&
          key1.getAdId()                == key2.getAdId() &&
          key1.getExchangeId()          == key2.getExchangeId() &&
          key1.getAgeGroupId()          == key2.getAgeGroupId() &&
          key1.getGenderId()            == key2.getGenderId() &&
          key1.getDeviceTypeId()        == key2.getDeviceTypeId() &&

          key1.getFrequency()           == key2.getFrequency() &&
          key1.getRecency()             == key2.getRecency() &&
          key1.getSegmentId()           == key2.getSegmentId())
        return true;
      return false;
    }
    @Override
        public void reduce(DimKeyUserMetrics key, Iterable<MerchantPayloadV2>values,
                     Context context) throws IOException, InterruptedException {
      // With several metrics values under one key, the loop leaves index at the last one; values
      // with index 3 then 7 leave 7.
      if(key.getSortKey() == 0) {
        context.getCounter(CounterGroup, "MetricsRecords").increment(1);
        // Stored as a new object built from key rather than as a reference to the key passed in.
        oldKey = Constructors.newDimKeyUserMetrics(key);

        for (MerchantPayloadV2  value : values) {
          this.index = value.getIndex();
          context.getCounter(CounterGroup, "QualifiedSegments").increment(1);
        }
      } else if (key.getSortKey() == 1) {
        context.getCounter(CounterGroup, "UserRecords").increment(1);

        // The comparison leaves out the sort key only. A user record with no metrics record
        // just before it falls through as unqualified.
        if(dimKeyMatch(oldKey, key)) {      
          context.getCounter(CounterGroup, "OldEqualsNew").increment(1);

          for(MerchantPayloadV2 value: values) {
            context.getCounter(CounterGroup, "QualifiedRows").increment(1);

            // The base path takes the form <partner>/qry_<clp.date>_<prevDate>_<merchant>, so each
            // partner and merchant pair gets its own files.
            String output = value.getExtPartner() + "/qry_" + runDate + "_" + prevDate + "_" +  value.getMerchantId();

            for(String extUserId: value.getExtUserIds()) {
              context.getCounter(CounterGroup, "QualifiedUsers").increment(1);
              // The text output separator is set to a comma in run, so each line reads
              // userId,index.
              mos.write(new Text(extUserId), new Text(Long.toString(this.index)), output);
            }
          }
         } else {
            context.getCounter(CounterGroup, "UnqualifiedRows").increment(1);
          }
        } else {
            context.getCounter(CounterGroup, "InvalidRecord").increment(1);
        }
    }
    @Override
        public void setup(Context context) throws IOException {

      // The null check keeps an existing MultipleOutputs instead of building a second one.
      mos = (mos == null) ? new MultipleOutputs(context) : mos;
      runDate = context.getConfiguration().get("clp.date");
          
      try {
        // An unparseable clp.date fails the task here, before any reduce call.
        prevDate = DateUtils.incrDate(runDate, -1);
          } catch (ParseException e) {
            throw new RuntimeException("Invalid input format " + runDate);
          }
          oldKey = Constructors.newDimKeyUserMetrics();
    }
    @Override
        public void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
      // Closing MultipleOutputs finishes its named files; without it the written output may be
      // incomplete.
      mos.close();
    }   
  }

  /**
   * Sets output defaults, applies each argument to the configuration, checks the required keys,
   * then wires two input tables, the partitioner and the reducer into one job.
   */
  @Override
  public int run(String[] args) throws Exception {    
    Configuration conf = getConf();

    // set output fields separated by comma
    conf.set("mapreduce.output.textoutputformat.separator", ",");

    // Output files are compressed with bzip2 using block compression.
    conf.set("mapreduce.output.fileoutputformat.compress", "true");
    conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
    conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.BZip2Codec");

    // Under a secured cluster launcher this variable points to the delegation token file, which
    // the job must be told about to authenticate.
    if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
      conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
    }

    // The arguments are applied after the defaults above, so an argument that sets the same key
    // changes the value the job uses.
    for (String param : args) {
      MRUtils.UpdateConfiguration(conf, param);
    }

    String database = conf.get("clp.database"); 
    if (database == null) 
      throw new RuntimeException("clp.database is not set!");

    String runDate = conf.get("clp.date");
    if (runDate == null) 
      throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");

    Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "OutboundPartnerFeedV2"));
    job.setJarByClass(OutboundPartnerFeedV2.class);

    // Builds a comma-joined list such as "ad_system_id,order_id,...,index,count" in enum order.
    String inputFields = "";
    for (MetricsDimensionsView field : MetricsDimensionsView.values()) {
          inputFields += ((inputFields.isEmpty()) ? field.getName() : ("," + field.getName()));
    }
    // Only the dt partition equal to clp.date is read; the users table below uses the same filter,
    // so both sides come from the same day.
    HCatMultipleInputFormat.addInput(job, database, "clp_dimension_metrics", "dt = '" + runDate + "'", 
        inputFields, MetricsDimensionsMapper.class);

    inputFields = "";
    for (UserDimensionsView field : UserDimensionsView.values()) {
      inputFields += ((inputFields.isEmpty()) ? field.getName() : ("," + field.getName()));
    }
    HCatMultipleInputFormat.addInput(job, database, "clp_dimension_users", "dt = '" + runDate + "'", 
        inputFields, UserDimensionsMapper.class);

    job.setInputFormatClass(HCatMultipleInputFormat.class);

    job.setMapOutputKeyClass(DimKeyUserMetrics.class);
    job.setMapOutputValueClass(MerchantPayloadV2.class);   
    
    job.setPartitionerClass(OutboundPartnerFeedPartitioner.class);  
    // Defaults to 128 reducers when mapreduce.reduce.tasks is unset.
    job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 128));
       
    job.setReducerClass(OutboundPartnerFeedReducer.class);    
    
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    
    // LazyOutputFormat creates a file only on its first write; the reducer writes only through
    // MultipleOutputs, so no empty default part files appear.
    job.setOutputFormatClass(LazyOutputFormat.class);
    LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

    // Submitting first makes the tracking URL available to print; waitForCompletion then only
    // monitors the running job.
    job.submit();       
    System.out.println("Job tracking URL: " + job.getTrackingURL());      
    boolean status = job.waitForCompletion(true);      

    if (status) {        
      System.out.println("Job history URL: " + job.getHistoryUrl());
      return 0;
    } else {             
      // A failed job throws instead of returning a nonzero code, so main never reaches System.exit
      // with a failure status.
      throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
    }    
  }
  
  public static void main(String[] args) throws Exception {
    // ToolRunner parses generic options such as -D settings into the configuration before calling
    // run.
    int result = ToolRunner.run(new OutboundPartnerFeedV2(), args);
    System.exit(result);
  }
}
