/*
 * Maps each row of a daily HCatalog table to one or more SidKey and EventPanelPayload pairs for
 * the Gemini ad system. setup loads the schema, the run-date time, a device type map and the
 * measurement order cache, and resets the counter for generated sids; map needs all of these. map
 * drops a row only when its order id is null or its order has no measurement setup. Other missing
 * ids are written as -1 and counted. The row's targeted segment list fans the event out into one
 * record per segment, all under the same sid, with the metrics split evenly across them.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurveballSegmentAggMapper extends Mapper<WritableComparable, HCatRecord, SidKey, EventPanelPayload> {

  private static final Logger log = LoggerFactory.getLogger(CurveballSegmentAggMapper.class);
  public static final String COUNTER_GROUP = "CurveballSegmentAgg"; 
  
  /**
   * Pairs each event field with its source column. map reads each column by these names, and the
   * comma-joined names form the projected column list.
   */
  enum CurveballSegmentAggView {
    SID("sid"),
    ACCOUNT_ID("advertiser_acct_id"),
    ORDER_ID("advertiser_acct_id"),
    LINE_ID("cmpgn_id"),
    CREATIVE_ID("ad_id"),
    PUBLISHER_ID("publisher_id"),
    SEGMENT_ID("targeted_segments"),
    DEVICE_TYPE_ID("device_type_id"),
    ADVERTISER_COST("revenue_adv_usd"),
    IMPRESSIONS("impressions"),
    CLICKS("clicks"),
    AGE("user_age"),
    GENDER("user_gender");
    
    private final String tableColumnName;

    CurveballSegmentAggView(String colName) {
      tableColumnName = colName;
    }

    String getName() {
      return tableColumnName;
    }

    static String getNameList() {
      String columns = "";
      for (CurveballSegmentAggView col : CurveballSegmentAggView.values()) {
        columns += columns.isEmpty() ? col.getName() : "," + col.getName();
      }
      return columns;
    }
  }

  /**
   * Selects the single dt partition equal to the run date.
   */
  public static String getTableFilter(String runDate) {
    return "dt = '" + runDate + "'";
  }

  static String getTableColumns() {
    return CurveballSegmentAggView.getNameList();
  }

  HCatSchema schema = null;
  private long epochTime = 0;
  private PanelMetaCache.CowDeviceType deviceTypeMap = null;
  private PanelMetaCache.MeasurementOrder measurementOrder = null;
  /**
   * The Gemini id is used for the panel check, while the event takes its id from AdSystem.GEMINI.
   */
  private final int adSystemId = PanelMetaCache.AdSystem.getAdSystemId("Gemini");
 
  // used to generate a 'fake' sid to make sure that the group-by rows will be non-overlapping. 
  private int mapperId;
  private long nullSidCounter;

  /**
   * Same scheme as the APT mapper: --<mapperId>-<n>, with n counting from 1 within the task.
   */
  String generateSid() {
    nullSidCounter++;
    return "--" + mapperId + "-" + nullSidCounter;
  }
  
  @Override
  public void map(WritableComparable key, HCatRecord value, Context context) throws IOException, InterruptedException {
    Double doubleValue;
    Long longValue;
    String stringValue;
    
    context.getCounter(COUNTER_GROUP, "Records").increment(1);
    
    // Only a null order id or an order without a measurement setup drops the row. Every later
    // missing value is kept, with a fallback.
    longValue = value.getLong(CurveballSegmentAggView.ORDER_ID.getName(), schema);
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "Null GEMINI order_id").increment(1);
      return;
    }
    if (!measurementOrder.setupExists(longValue, adSystemId)) {
      context.getCounter(COUNTER_GROUP, "order_id not in panel").increment(1);
      return;
    }
    
    EventPanelPayload payload = new EventPanelPayload();
    payload.setSource(ClosedLoopConstants.MAPPER_TYPE_EVENT);
    payload.setPanelValue(Constructors.newPanelValue());
    Event event = Constructors.newEvent();
    event.setAdSystemId(PanelMetaCache.AdSystem.GEMINI.getId());
    
    // Null and zero ids are both counted, but only null is replaced by -1; a zero id is written as
    // 0. line_id and ad_id below follow the same rule.
    longValue = value.getLong(CurveballSegmentAggView.ACCOUNT_ID.getName(), schema);
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "NULL account_id").increment(1);
    } else if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO account_id").increment(1);
    }    
    event.setAccountId(longValue == null ? -1L : longValue);
    
    longValue = value.getLong(CurveballSegmentAggView.ORDER_ID.getName(), schema);
    event.setOrderId(longValue == null ? -1L : longValue);
    
    longValue = value.getLong(CurveballSegmentAggView.LINE_ID.getName(), schema);
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "NULL line_id").increment(1);
    } else if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO line_id").increment(1);
    }
    event.setLineId(longValue == null ? -1L : longValue);
    
    longValue = value.getLong(CurveballSegmentAggView.CREATIVE_ID.getName(), schema);    
    if (longValue == null) {
      context.getCounter(COUNTER_GROUP, "NULL ad_id").increment(1);
    } else if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO ad_id").increment(1);
    }
    event.setAdId(longValue == null ? -1L : longValue);
    
    // Publisher arrives as a string. Null or empty gives -1 with no counter, while a non-numeric
    // value gives -1 and is counted under NULL publisher_id.
    stringValue = value.getString(CurveballSegmentAggView.PUBLISHER_ID.getName(), schema);    
    try {
      longValue = (stringValue != null && !stringValue.isEmpty()) ? Long.parseLong(stringValue) : -1L;
    } catch (java.lang.NumberFormatException e) {
      longValue = -1L;
      context.getCounter(COUNTER_GROUP, "NULL publisher_id").increment(1);
    }
    // Zero is counted before the remap below. For example, 0 is counted here and then written as
    // 2.
    if (longValue == 0) {
      context.getCounter(COUNTER_GROUP, "ZERO publisher_id").increment(1);
    }
    // every publisher id other than 1 is mapped to 2
    if (longValue != 1) {
      longValue = 2L;
    }
    event.setPublisherId(longValue);
    
    // return the cartesian product between sid and segment_id
    List segmentIdList = value.getList(CurveballSegmentAggView.SEGMENT_ID.getName(), schema);
    List<Long> segmentIds = new ArrayList<Long>();
    
    // Only String entries are parsed. Other element types and unparsable strings are counted and
    // skipped, and the remaining segments are kept.
    if ((segmentIdList != null) && !segmentIdList.isEmpty()) {
      for (Object segmentIdObj: segmentIdList) {
        try {
          if (segmentIdObj instanceof String) {
            segmentIds.add(Long.parseLong((String)segmentIdObj));
          } else {
            context.getCounter(COUNTER_GROUP, "unexpected type of segment id").increment(1);
          }
        } catch (java.lang.NumberFormatException e) {
          context.getCounter(COUNTER_GROUP, "invalid segment id").increment(1);
        }
      }    
    }
    // Guarantees at least one output record per row, and makes numSegments below equal to the list
    // size.
    if (segmentIds.isEmpty()) {
      segmentIds.add(-1L);  // unknown segment
    }
    
    // map the source device type id through the CowDeviceType table
    Integer intValue = value.getInteger(CurveballSegmentAggView.DEVICE_TYPE_ID.getName(), schema);    
    // A null device column gives -1. Otherwise the device type is whatever CowDeviceType returns
    // for that id.
    event.setDeviceTypeId(intValue == null ? -1 : deviceTypeMap.getDeviceType(intValue.longValue()));
    
    intValue = value.getInteger(CurveballSegmentAggView.AGE.getName(), schema);    
    // A missing age is passed to getAgeGroup as -1 rather than skipped.
    intValue = intValue == null ? new Integer(-1) : intValue;
    event.setAgeGroupId(PanelMetaCache.AgeGroup.getAgeGroup(intValue).getAgeGroupId());
    
    stringValue = value.getString(CurveballSegmentAggView.GENDER.getName(), schema);    
    stringValue = stringValue == null ? "" : stringValue;
    // The match is case-sensitive: only exactly M or F map to 1 and 2, and anything else maps to
    // -1.
    event.setGenderId(stringValue.equals("M") ? 1 : (stringValue.equals("F") ? 2 : -1));
    
    // Evenly distribute the metric value over each segment id  (cross product between impression and segments)
    EventMetric metric = Constructors.newEventMetric();
    // Revenue is split as a double, but impressions and clicks use long division. For example, 7
    // impressions over 3 segments give 2 per record, 6 in total.
    int numSegments = (segmentIds == null || segmentIds.size() == 0) ? 1 : segmentIds.size();
    
    doubleValue = value.getDouble(CurveballSegmentAggView.ADVERTISER_COST.getName(), schema);
    metric.setRevenue(doubleValue == null ? 0 : doubleValue / numSegments);
    
    longValue = value.getLong(CurveballSegmentAggView.IMPRESSIONS.getName(), schema);
    metric.setImpressions(longValue == null ? 0 : longValue / numSegments);

    longValue = value.getLong(CurveballSegmentAggView.CLICKS.getName(), schema);
    metric.setClicks(longValue == null ? 0 : longValue / numSegments);
    
    // Impression time is the run date set in setup, not a per-row time.
    metric.setImpressionTime(epochTime);
    event.getMetricList().add(metric);
    
    payload.setEvent(event);
    SidKey sidKey = new SidKey();
    
    String sid = null;

    stringValue = value.getString(CurveballSegmentAggView.SID.getName(), schema);
    if ((stringValue != null) && !stringValue.isEmpty()) {
      sid = stringValue;
      context.getCounter(COUNTER_GROUP, "curveball-valid-sid").increment(1);
    } else {
      context.getCounter(COUNTER_GROUP, "curveball-null-sid").increment(1);
      sid = generateSid();
    }    
    sidKey.setSid(sid);

    // Counted once per input row that gets this far, whether its sid is real or generated, not
    // once per written record.
    context.getCounter(COUNTER_GROUP, "sid").increment(1);
    
    // output each segment id with the same sid
    for (Long id : segmentIds) {
      payload.getEvent().setSegmentId(id);
      context.write(sidKey, payload);
    }
  }

  @Override
  public void setup(Context context) throws IOException {
    try {
      // perform this only once
      if (schema == null) {
        schema = HCatInputFormat.getTableSchema(context.getConfiguration());
      }

      // run date (yyyymmdd) comes in through the job configuration key 'clp.date'
      epochTime = DateUtils.yyyymmdd2ms(context.getConfiguration().get("clp.date")); 
      // Built without the database path, unlike the order cache below.
      deviceTypeMap = new PanelMetaCache.CowDeviceType();
      
      measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
      
      // This is the task id, which retried attempts share, so generated sids repeat on a retry.
      mapperId = context.getTaskAttemptID().getTaskID().getId();
      nullSidCounter = 0;
    } catch (IOException ioe) {
      log.error("Failed to get table schema.");
      throw new RuntimeException(ioe);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
