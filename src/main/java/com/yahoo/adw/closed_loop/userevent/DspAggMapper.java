/*
 * Maps rows of the DSP aggregate Hive table, read through HCatalog, into closed-loop Event
 * payloads keyed by user sid. Rows whose order has no measurement setup for the YAM+ ad system are
 * dropped. Null columns are replaced with -1 or 0, and nulls and zeros are tallied in counters.
 * The key comes from s_id, else from bidding_time_s_id, else from a generated placeholder. The
 * DspAggView enum fixes the column names, and the static helpers give the drivers the column
 * projection and the hour-partition filter. setup loads the schema and the measurement cache that
 * map depends on.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.DateUtils;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelPayload;
import com.yahoo.adw.closed_loop.mr.SidKey;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class DspAggMapper extends
        Mapper<WritableComparable, HCatRecord, SidKey, EventPanelPayload> {

    /**
     * Column names read from the table; the declaration order of the constants is the order of the
     * projected column list.
     */
    enum DspAggView {
        SID("s_id"), 
        BIDDING_TIME_SID("bidding_time_s_id"), 
        ACCOUNT_ID("account_id"), 
        ORDER_ID("order_id"), 
        LINE_ID("line_id"), 
        AD_ID("ad_id"), 
        AGE("age"), 
        GENDER("gender"), 
        DEVICE_TYPE_ID("device_type_id"), 
        PUBLISHER_ID("publisher_id"), 
        SEGMENT_ID("targeted_segment"), 
        IMPRESSION_TIME("impression_time"), 
        IMPRESSIONS("impressions"), 
        CLICKS("clicks"), 
        ADVERTISER_COST("advertiser_cost");
        
        private final String tableColumnName;

        private DspAggView(String colName) {
            this.tableColumnName = colName;
        }
        
        String getName() {
            return tableColumnName;
        }

        /**
         * Joins the column names with commas, adding no comma before the first, giving
         * "s_id,bidding_time_s_id,account_id,...,advertiser_cost".
         */
        static String getNameList() {
            String columns = "";

            for (DspAggView col : DspAggView.values()) {
                columns += columns.isEmpty() ? col.getName() : "," + col.getName();
            }
            return columns;
        }
    };

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(DspAggMapper.class);

  public static final String COUNTER_GROUP = "DspAggMapper";

  protected final Logger logger = Logger.getLogger(this.getClass());

  /**
   * Selects the run date's 24 hourly partitions by string comparison on hour_id; for example,
   * runDate "YYYYMMDD" yields "hour_id >= 'YYYYMMDD00' and hour_id <= 'YYYYMMDD23'".
   */
  public static String getTableFilter(String runDate) {
    return "hour_id >= '" + runDate + "00' and hour_id <= '" + runDate + "23'";
  }
  
  public static String getTableColumns() {

    return DspAggView.getNameList();
  }

  /**
   * Filled once in setup from the job configuration and used by every getter call in map.
   */
  HCatSchema schema = null;
  private long epochTime = 0L;
  private PanelMetaCache.MeasurementOrder measurementOrder = null;
  /**
   * The ad system id used as the key for the measurement-setup lookup; the emitted event instead
   * carries AdSystem.YAMP's id.
   */
  private final int adSystemId = PanelMetaCache.AdSystem.getAdSystemId("YAM+");
  /**
   * mapperId is the task number and nullSidCounter is reset in setup, together making each
   * generated sid distinct across tasks.
   */
  private int mapperId;
  private long nullSidCounter;
    


  // placeholder sid for records without one, unique within this mapper
  String generateSid() {
    // For example, the second sid-less record in task 3 gets "--3-2".
    nullSidCounter++;
    return "--" + mapperId + "-" + nullSidCounter;
  }

  @Override
  public void map(WritableComparable key, HCatRecord value, Context context)
      throws IOException, InterruptedException {

    context.getCounter(COUNTER_GROUP, "Records").increment(1);

    String stringValue;
    Integer intValue;
    Long longValue;
    Double doubleValue;

    // Rows without an order id, or whose order has no setup, are dropped before any payload is
    // built.
    longValue = value.getLong(DspAggView.ORDER_ID.getName(), schema);
    if (longValue == null) {
        context.getCounter(COUNTER_GROUP, "Null YAMP order_id").increment(1);
        return;
    }
    if (! measurementOrder.setupExists(longValue, adSystemId)) {
        context.getCounter(COUNTER_GROUP, "order_id not in panel").increment(1);
        return;
    }
    
    EventPanelPayload payload = new EventPanelPayload();
    payload.setSource(ClosedLoopConstants.MAPPER_TYPE_EVENT);
    payload.setPanelValue(Constructors.newPanelValue());

    Event event = Constructors.newEvent();
    event.setAdSystemId(PanelMetaCache.AdSystem.YAMP.getId());
    // A null account id is stored as -1, while a zero is kept as 0 but counted; the same pattern
    // applies to line, ad and publisher ids.
    longValue = value.getLong(DspAggView.ACCOUNT_ID.getName(), schema);
    if (longValue == null) {
        context.getCounter(COUNTER_GROUP, "NULL account_id").increment(1);
    } else if (longValue == 0) {
        context.getCounter(COUNTER_GROUP, "ZERO account_id").increment(1);
    }
    event.setAccountId(longValue == null ? -1L : longValue);
    longValue = value.getLong(DspAggView.ORDER_ID.getName(), schema);
    event.setOrderId(longValue == null ? -1L : longValue);
    longValue = value.getLong(DspAggView.LINE_ID.getName(), schema);
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "NULL line_id").increment(1);
    } else if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO line_id").increment(1);
    }
    event.setLineId(longValue == null ? -1L : longValue);
    longValue = value.getLong(DspAggView.AD_ID.getName(), schema);
    event.setAdId(longValue == null ? -1L : longValue);
    if (longValue == null) {
        context.getCounter(COUNTER_GROUP, "NULL ad_id").increment(1);
      } else if (longValue == 0) {
        context.getCounter(COUNTER_GROUP, "ZERO ad_id").increment(1);
      }
    // A null age is passed to the age-group lookup as -1.
    intValue = value.getInteger(DspAggView.AGE.getName(), schema);
    intValue = intValue == null ? -1 : intValue;
    event.setAgeGroupId(PanelMetaCache.AgeGroup.getAgeGroup(intValue).getAgeGroupId());
    // Gender is taken as the stored integer, with -1 when null, and is not remapped.
    intValue = value.getInteger(DspAggView.GENDER.getName(), schema);
    intValue = intValue == null ? -1 : intValue;
    event.setGenderId(intValue);
    intValue = value.getInteger(DspAggView.DEVICE_TYPE_ID.getName(), schema);
    event.setDeviceTypeId(intValue == null ? -1 : intValue);
    longValue = value.getLong(DspAggView.PUBLISHER_ID.getName(), schema);
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "NULL publisher_id").increment(1);
    } else if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO publisher_id").increment(1);
    }
    event.setPublisherId(longValue == null ? -1L : longValue);
    // A null or empty segment leaves the event's default segment id; an unparseable one is set to
    // -1 and counted.
    stringValue = value.getString(DspAggView.SEGMENT_ID.getName(), schema);
    if (stringValue == null || stringValue.isEmpty()) {
      // do nothing
    } else {
      try {
        event.setSegmentId(Long.parseLong(stringValue));
      } catch (NumberFormatException nfe) {
        event.setSegmentId(-1L);
        context.getCounter(COUNTER_GROUP, "invalid segment id").increment(1);
      }
    }

    // metrics
    EventMetric metric = Constructors.newEventMetric();
    // Missing impressions, clicks or cost count as zero, so a row still contributes an event with
    // empty metrics.
    longValue = value.getLong(DspAggView.IMPRESSIONS.getName(), schema);
    metric.setImpressions(longValue == null ? 0L : longValue);
    longValue = value.getLong(DspAggView.CLICKS.getName(), schema);
    metric.setClicks(longValue == null ? 0L : longValue);
    doubleValue = value.getDouble(DspAggView.ADVERTISER_COST.getName(), schema);
    metric.setRevenue (doubleValue == null ? 0D : doubleValue);

    stringValue = value.getString(DspAggView.IMPRESSION_TIME.getName(), schema);
    if (stringValue == null || stringValue.isEmpty()) {
      // do nothing
    } else {
      // A non-numeric impression_time throws NumberFormatException here, which is not caught, and
      // the task fails.
      metric.setImpressionTime(Long.valueOf(stringValue));
    }
     
    event.getMetricList().add(metric);
    payload.setEvent(event);

    SidKey compositeKey = new SidKey();

    String biddingTimeSidString = null;
    String sidString = null;

    stringValue = value.getString(DspAggView.BIDDING_TIME_SID.getName(), schema);
    if (stringValue == null || stringValue.isEmpty()) {
      // do nothing
    } else {
      biddingTimeSidString = stringValue;
    }

    stringValue = value.getString(DspAggView.SID.getName(), schema);
    if (stringValue == null || stringValue.isEmpty()) {
      // do nothing
    } else {
      sidString = stringValue;
    }
    // s_id takes precedence over bidding_time_s_id. When both are present, s_id is used even if
    // they differ, and the counters only record whether they agreed. When neither is present, the
    // row still goes out under a generated key.
    if (sidString == null && biddingTimeSidString == null) {
      context.getCounter(COUNTER_GROUP, "null sid and bidding_time_sid").increment(1);
      sidString = generateSid();
      compositeKey.setSid(sidString);

      context.write(compositeKey, payload);
    } else if (sidString == null) {
      context.getCounter(COUNTER_GROUP, "bidding_time_sid").increment(1);
      compositeKey.setSid(biddingTimeSidString);
      context.write(compositeKey, payload);
    } else if (biddingTimeSidString == null) {
      context.getCounter(COUNTER_GROUP, "sid").increment(1);
      compositeKey.setSid(sidString);
      context.write(compositeKey, payload);
    } else {
      if (sidString.equals(biddingTimeSidString)) {
        context.getCounter(COUNTER_GROUP, "sid equals bidding_time_sid").increment(1);
      } else {
        context.getCounter(COUNTER_GROUP, "sid not equals bidding_time_sid").increment(1);
      }
      compositeKey.setSid(sidString);
      context.write(compositeKey, payload);
    }

  }

  @Override
  public void setup(Context context) throws IOException, InterruptedException {
    try {

      // The schema is fetched only when unset, so a preset schema is kept.
      if (schema == null) {
        schema = HCatInputFormat.getTableSchema(context.getConfiguration());
      }
      // The run date is converted to epoch milliseconds; clp.date must be present and parseable,
      // or the task fails.
      epochTime = DateUtils.yyyymmdd2ms(context.getConfiguration().get("clp.date"));
      measurementOrder =
          new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
      mapperId = context.getTaskAttemptID().getTaskID().getId();
      nullSidCounter = 0L;
    } catch (IOException ioe) {
      logger.error("Failed to get table schema");
      throw new RuntimeException(ioe);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
