/*
 * Maps each row of a partitioned HCatalog table to one SidKey and EventPanelPayload pair for a
 * MapReduce job. setup must run first. It loads the table schema, the run-date time, and the order
 * and device caches from the configured database, and it resets the per-task counter used for
 * generated sids. map keeps only rows whose order has a measurement setup for the APT ad system.
 * It then parses the id, age, gender, device and publisher columns into an Event, attaches one
 * metric, and writes the result under the row's sid. An unparsable field drops the row and
 * increments a named counter in COUNTER_GROUP.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AptAggMapper extends Mapper<WritableComparable, HCatRecord, SidKey, EventPanelPayload> {

  private static final Logger log = LoggerFactory.getLogger(AptAggMapper.class);

  public static final String COUNTER_GROUP = "AptAggMapper";  
  
  /**
   * Each constant pairs an event field with its source column name. map reads columns by these
   * names, and getTableColumns joins them into the projected column list, so adding a constant
   * adds a column to the read.
   */
  enum AptAggView {
     SID("sid"), ACCOUNT_ID("advertiser_acct_id"), ORDER_ID("order_id"), LINE_ID("ad_grp_placement_id"), 
       AD_ID("adv_creative_id"), AGE("blob_age_id"), GENDER("blob_gender"), DEVICE_CATEGORY_ID("mobl_device_id"),
       PUBLISHER_ID("publisher_acct_id"), IMPRESSIONS("impressions"),
       CLICKS("clicks"), ADVERTISER_COST("spend_order_currency");

    private final String tableColumnName;

    AptAggView(String colName) {
      tableColumnName = colName;
    }

    String getName() {
      return tableColumnName;
    }

    /**
     * Joins the names with commas in declaration order. The first name is added without a comma,
     * so the list starts sid,advertiser_acct_id and has no leading comma.
     */
    static String getNameList() {
      String columns = "";
      for (AptAggView col : AptAggView.values()) {
        columns += columns.isEmpty() ? col.getName() : "," + col.getName();
      }
      return columns;
    }
  }

  /**
   * Device type ids written into the event. A row whose device cannot be classed gets -1 instead.
   */
  public static class Device {
    public static final int DESKTOP = 1;
    public static final int PHONE = 2;
    public static final int TABLET = 3;
    public static final int TV = 4; 
  }
  
  /**
   * dt is compared as a string, so the filter selects every partition value that sorts between the
   * two bounds.
   */
  public static String getTableFilter(String runDate) {
    // all dt partitions of the run date, from <runDate>0000 to <runDate>2345
    return "dt >= '" + runDate + "0000' and dt <= '" + runDate + "2345'";
  }

  public static String getTableColumns() {
    return AptAggView.getNameList();
  }

  HCatSchema schema = null;
  private long epochTime = 0;
  private PanelMetaCache.AptDeviceType deviceTypeMap = null;
  private PanelMetaCache.MeasurementOrder measurementOrder = null;
  /**
   * Looked up by name when the mapper is constructed and passed to setupExists. The event itself
   * takes its id from AdSystem.APT.
   */
  private int adSystemId = PanelMetaCache.AdSystem.getAdSystemId("APT");
  // used to generate a 'fake' sid to make sure that the group-by rows will be non-overlapping. 
  private int mapperId;
  /**
   * Reset in setup. Together with mapperId, it keeps generated sids distinct within a task.
   */
  private long nullSidCounter;

  /**
   * Produces ids of the form --<mapperId>-<n>. For example, the second sid-less row in task 3 gets
   * --3-2. The task id in the value keeps one task's generated sids apart from another's.
   */
  String generateSid() {
    nullSidCounter++;
    return "--" + mapperId + "-" + nullSidCounter;
  }
  
  @Override
  public void map(WritableComparable key, HCatRecord value, Context context) throws IOException, InterruptedException {

    // Counts every input row, including rows dropped below.
    context.getCounter(COUNTER_GROUP, "Records").increment(1);
    // first check if order is in the panel
    String strOrderId = value.getString(AptAggView.ORDER_ID.getName(), schema);
    // A row whose order has no measurement setup is dropped before any payload is built.
    // Long.parseLong also throws NumberFormatException on null, so a missing order_id is counted
    // as unparsable.
    try {
      Long orderId = Long.parseLong(strOrderId);
      if (!measurementOrder.setupExists(orderId, adSystemId)) {
        context.getCounter(COUNTER_GROUP, "order_id not in panel").increment(1);
        return;
      }
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse order_id").increment(1);
      return;
    }
    
    EventPanelPayload payload = new EventPanelPayload();
    payload.setSource(ClosedLoopConstants.MAPPER_TYPE_EVENT);
    payload.setPanelValue(Constructors.newPanelValue());
    Event event = Constructors.newEvent();
    event.setAdSystemId(PanelMetaCache.AdSystem.APT.getId());
    
    // Each id column below follows the same rule: a missing or non-numeric value drops the whole
    // row and increments that column's own counter.
    String strLongValue = value.getString(AptAggView.ACCOUNT_ID.getName(), schema);
    Long longValue = null;
    try {
      longValue = Long.parseLong(strLongValue);
      event.setAccountId(longValue == null ? -1L : longValue);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse account_id").increment(1);
      return;
    }
    
    strLongValue = value.getString(AptAggView.ORDER_ID.getName(), schema);
    try {
      longValue = Long.parseLong(strLongValue);
      event.setOrderId(longValue == null ? -1L : longValue);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse order_id").increment(1);
      return;
    }
    
    strLongValue = value.getString(AptAggView.LINE_ID.getName(), schema);
    try {
      longValue = Long.parseLong(strLongValue);
      event.setLineId(longValue == null ? -1L : longValue);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse line_id").increment(1);
      return;
    }
    
    strLongValue = value.getString(AptAggView.AD_ID.getName(), schema);
    try {
      longValue = Long.parseLong(strLongValue);
      event.setAdId(longValue == null ? -1L : longValue);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse ad_id").increment(1);
      return;
    }

    // Age is parsed as an int and mapped to a group id through PanelMetaCache.AgeGroup. A null or
    // non-numeric age drops the row.
    String strAge = value.getString(AptAggView.AGE.getName(), schema);
    try {
      Integer age = Integer.parseInt(strAge);
      event.setAgeGroupId(age == null ? -1 : PanelMetaCache.AgeGroup.getAgeGroup(age).getAgeGroupId());
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse age").increment(1);
      return;
    }

    String genderCode = value.getString(AptAggView.GENDER.getName(), schema);
    // A null gender is unknown, as in the default below.
    switch (genderCode == null ? "" : genderCode) {
      // Only these two exact codes map to gender ids 1 and 2. Any other value, including the empty
      // string used for null, becomes -1.
      case "2006501": 
        event.setGenderId(1);
        break;
      case "2007001":
        event.setGenderId(2);
        break;
      default:
        event.setGenderId(-1); // unknown
    }
    
    String strDeviceCategoryId = value.getString(AptAggView.DEVICE_CATEGORY_ID.getName(), schema);
      
    // A device id that parses but has no path in deviceTypeMap does not drop the row, unlike the
    // ids above. It yields device type -1 instead.
    long aptDeviceId = -1;
    try {
      aptDeviceId = Long.parseLong(strDeviceCategoryId);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse " + AptAggView.DEVICE_CATEGORY_ID.getName()).increment(1);
      return;
    }
    
    String devicePath = deviceTypeMap.getDevicePath(aptDeviceId);
    if (devicePath != null) {
      // The Tablets prefix must be tested before the broader Device/Mobile prefix. Otherwise
      // tablets would be classed as phones.
      if (devicePath.startsWith("Device/Mobile/Tablets")) {
        event.setDeviceTypeId(Device.TABLET);
      } else if (devicePath.startsWith("Device/Mobile")) {
        event.setDeviceTypeId(Device.PHONE);
      } else if (devicePath.startsWith("Device/Connected TV") || devicePath.startsWith("Device/Setbox")) {
        event.setDeviceTypeId(Device.TV);
      } else if (devicePath.startsWith("Device/PC")) {
        event.setDeviceTypeId(Device.DESKTOP);
      } else {
        event.setDeviceTypeId(-1);  // unknown device type
      }          
    } else {
      event.setDeviceTypeId(-1); // unknown device type
    }
    
    String strPublisherId = value.getString(AptAggView.PUBLISHER_ID.getName(), schema);
    Long publisherId = -1L;
    try {
      publisherId = Long.parseLong(strPublisherId);
    } catch (java.lang.NumberFormatException e) {
      context.getCounter(COUNTER_GROUP, "cannot parse " + AptAggView.PUBLISHER_ID.getName()).increment(1);
      return;
    }

    event.setPublisherId(publisherId == null ? -1L : publisherId);
    // This source carries no segment, so every event gets segment -1.
    event.setSegmentId(-1L);

    EventMetric metric = Constructors.newEventMetric();
    // A null metric column counts as zero rather than dropping the row. Impression time is the run
    // date converted in setup, so it is the same for every row of the task.
    longValue = value.getLong(AptAggView.IMPRESSIONS.getName(), schema);
    metric.setImpressions(longValue == null ? 0 : longValue);
    longValue = value.getLong(AptAggView.CLICKS.getName(), schema);
    metric.setClicks(longValue == null ? 0 : longValue);
    Double doubleValue = value.getDouble(AptAggView.ADVERTISER_COST.getName(), schema);
    metric.setRevenue(doubleValue == null ? 0.0 : doubleValue);
    metric.setImpressionTime(epochTime);
    
    event.getMetricList().add(metric);
    payload.setEvent(event);    
    SidKey sidKey = new SidKey();
    
    String sid = null;

    String strSid = value.getString(AptAggView.SID.getName(), schema);
    if ((strSid != null) && !strSid.isEmpty()) {
      sid = strSid;
    }
    
    // A null or empty sid is replaced by a generated one. These rows still reach the reducer,
    // under keys that do not collide with each other.
    if (sid == null) {
      context.getCounter(COUNTER_GROUP, "null sid").increment(1);
      sid = generateSid();
    } else {
      context.getCounter(COUNTER_GROUP, "sid").increment(1);
    }
    sidKey.setSid(sid);
    context.write(sidKey, payload);
  }

  @Override
  public void setup(Context context) throws IOException {
    try {
      // perform this only once
      if (schema == null) {
        // Read from the HCatInputFormat settings in the job configuration, and kept if already
        // set.
        schema = HCatInputFormat.getTableSchema(context.getConfiguration());
      }

      // run date (yyyymmdd) comes in through the job configuration
      epochTime = DateUtils.yyyymmdd2ms(context.getConfiguration().get("clp.date")); 
      // Both caches are built from the database path in clp.closed_loop_db. map uses them on every
      // row, so setup must succeed before any map call.
      measurementOrder = new PanelMetaCache.MeasurementOrder(context.getConfiguration().get("clp.closed_loop_db"));
      deviceTypeMap = new PanelMetaCache.AptDeviceType(context.getConfiguration().get("clp.closed_loop_db"));
      // This is the task id, not the attempt id, so a retried attempt generates the same sids.
      mapperId = context.getTaskAttemptID().getTaskID().getId();
      nullSidCounter = 0;
    } catch (Exception e) {
      // Any setup failure is rethrown unchecked, which fails the task instead of letting map run
      // with null caches.
      throw new RuntimeException(e);
    }
  }
}
