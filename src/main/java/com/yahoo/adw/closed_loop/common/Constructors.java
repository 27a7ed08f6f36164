/*
 * Builds the pipeline's record objects, either filled with fixed defaults or copied from another
 * record. The default builders set numeric ids to 0 (DimKey, DimKeyUserMetrics, Metrics) or to -1
 * (Event, LiftAnalysisOnlineMetrics, CohortKey), strings to empty and lists to new empty
 * ArrayLists, so most fields start with a known value. The copy builders read the source through
 * its getters, so a null source throws NullPointerException. CohortKey and LiftCohort convert both
 * ways over the same five values: ad system id, order id, panel grid name, and the lift start and
 * end timestamps.
 */
package com.yahoo.adw.closed_loop.common;

import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.dimension.DimKeyUserMetrics;
import com.yahoo.adw.closed_loop.dimension.LiftAnalysisOnlineMetrics;
import com.yahoo.adw.closed_loop.dimension.Metrics;
import com.yahoo.adw.closed_loop.dimension.OfflineMetrics;
import com.yahoo.adw.closed_loop.dimension.Visit;
import com.yahoo.adw.closed_loop.mr.CohortKey;
import com.yahoo.adw.closed_loop.mr.CohortURNPayload;
import com.yahoo.adw.closed_loop.mr.CohortURNRecord;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.LACampaignScore;
import com.yahoo.adw.closed_loop.mr.LiftCohort;
import com.yahoo.adw.closed_loop.mr.LiftRecord;
import com.yahoo.adw.closed_loop.mr.LookalikeOrderIndexKey;
import com.yahoo.adw.closed_loop.mr.MerchantPayloadV2;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.TimeRange;

import java.util.ArrayList;

import org.apache.hadoop.record.Buffer;

/**
 * @brief Object Constructors
 *
 *        This file defines a set of factory methods which create records initialized with
 *        default values or copied from other records
 */
public class Constructors {

  /**
   * Instantiates a new DimKey Record with default value
   *
   * @return DimKey
   */

  public static DimKey newDimKey() {
    // Every id, plus the frequency and recency, starts at 0, giving the zero key that
    // newDimKey(DimKey) then overwrites.
    DimKey dimKey = new DimKey();
    dimKey.setAdSystemId(0);
    dimKey.setOrderId(0L);
    dimKey.setLineId(0L);
    dimKey.setAdId(0L);
    dimKey.setExchangeId(0L);
    dimKey.setSegmentId(0L);
    dimKey.setAgeGroupId(0);
    dimKey.setGenderId(0);
    dimKey.setDeviceTypeId(0);
    dimKey.setFrequency(0);
    dimKey.setRecency(0);
    return dimKey;
  }


  /**
   * Instantiates a new DimKey Record with value copied from key
   *
   * @return DimKey
   */

  public static DimKey newDimKey(DimKey key) {
    // Starts from the zeroed key and then copies each field that newDimKey sets, eleven in all;
    // key must not be null.
    DimKey dimKey = Constructors.newDimKey();
    dimKey.setAdSystemId(key.getAdSystemId());
    dimKey.setOrderId(key.getOrderId());
    dimKey.setLineId(key.getLineId());
    dimKey.setAdId(key.getAdId());
    dimKey.setExchangeId(key.getExchangeId());
    dimKey.setSegmentId(key.getSegmentId());
    dimKey.setAgeGroupId(key.getAgeGroupId());
    dimKey.setGenderId(key.getGenderId());
    dimKey.setDeviceTypeId(key.getDeviceTypeId());
    dimKey.setFrequency(key.getFrequency());
    dimKey.setRecency(key.getRecency());
    return dimKey;
  }


  /**
   * Instantiates a new DimKeyUserMetrics Record with default value
   *
   * @return DimKeyUserMetrics
   */

  public static DimKeyUserMetrics newDimKeyUserMetrics() {
    // Zeroes the ids, the frequency, the recency and the sort key.
    DimKeyUserMetrics dimKeyUserMetrics = new DimKeyUserMetrics();
    dimKeyUserMetrics.setAdSystemId(0);
    dimKeyUserMetrics.setOrderId(0L);
    dimKeyUserMetrics.setLineId(0L);
    dimKeyUserMetrics.setAdId(0L);
    dimKeyUserMetrics.setExchangeId(0L);
    dimKeyUserMetrics.setAgeGroupId(0);
    dimKeyUserMetrics.setGenderId(0);
    dimKeyUserMetrics.setDeviceTypeId(0);
    dimKeyUserMetrics.setFrequency(0);
    dimKeyUserMetrics.setRecency(0);
    dimKeyUserMetrics.setSortKey(0);
    return dimKeyUserMetrics;
  }

  /**
   * Instantiates a new DimKeyUserMetrics Record with value copied from key
   *
   * @return DimKeyUserMetrics
   */

  public static DimKeyUserMetrics newDimKeyUserMetrics(DimKeyUserMetrics key) {
    // Copies the same fields as the default builder plus the segment id, twelve in all.
    DimKeyUserMetrics dimKeyUserMetrics = Constructors.newDimKeyUserMetrics();
    dimKeyUserMetrics.setAdSystemId(key.getAdSystemId());
    dimKeyUserMetrics.setOrderId(key.getOrderId());
    dimKeyUserMetrics.setLineId(key.getLineId());
    dimKeyUserMetrics.setAdId(key.getAdId());
    dimKeyUserMetrics.setExchangeId(key.getExchangeId());
    dimKeyUserMetrics.setAgeGroupId(key.getAgeGroupId());
    dimKeyUserMetrics.setGenderId(key.getGenderId());
    dimKeyUserMetrics.setDeviceTypeId(key.getDeviceTypeId());
    dimKeyUserMetrics.setFrequency(key.getFrequency());
    dimKeyUserMetrics.setRecency(key.getRecency());
    dimKeyUserMetrics.setSegmentId(key.getSegmentId());
    dimKeyUserMetrics.setSortKey(key.getSortKey());
    return dimKeyUserMetrics;
  }


  /**
   * Instantiates a new Metrics Record with default value
   *
   * @return Metrics
   */

  public static Metrics newMetrics() {
    // The M- and U-prefixed impression, click and revenue counters all start at zero, and the
    // sketch gets a new empty Hadoop record Buffer instead of being left unset.
    Metrics metrics = new Metrics();
    metrics.setMImpressions(0L);
    metrics.setMClicks(0L);
    metrics.setMRevenue(0.0);
    metrics.setUImpressions(0L);
    metrics.setUClicks(0L);
    metrics.setURevenue(0.0);
    metrics.setSketch(new Buffer());
    return metrics;
  }


  /**
   * Instantiates a new MerchantPayloadV2 Record with default value
   *
   * @return MerchantPayloadV2
   */

  public static MerchantPayloadV2 newMerchantPayloadV2() {
    // The ids start as empty strings and the external user id list as a new ArrayList, so callers
    // can append ids straight away.
    MerchantPayloadV2 merchantPay = new MerchantPayloadV2();
    merchantPay.setExtPartner("");
    merchantPay.setMerchantId("");
    merchantPay.setIndex(0L);
    merchantPay.setExtUserIds(new ArrayList<String>());
    return merchantPay;
  }



  /**
   * Instantiates a new Visit Record with the given frequency and recency
   *
   * @return Visit
   */

  public static Visit newVisit(int frequency, int recency) {
    // Unlike the other builders, this one takes both of its values from the caller instead of
    // using defaults.
    Visit v = new Visit();
    v.setFrequency(frequency);
    v.setRecency(recency);
    return v;
  }


  /**
   * Instantiates a new OfflineMetrics Record with default value
   *
   * @return OfflineMetrics
   */

  public static OfflineMetrics newOfflineMetrics() {
    // Transaction count, USD amount and transactor count all start at zero, so later sums begin
    // from a clean base.
    OfflineMetrics offlineMetrics = new OfflineMetrics();
    offlineMetrics.setTransactionCnt(0L);
    offlineMetrics.setTransactionAmtUsd(0.0);
    offlineMetrics.setTransactorCnt(0L);
    return offlineMetrics;
  }


  /**
   * Instantiates a new LiftAnalysisOnlineMetrics Record with default value
   *
   * @return LiftAnalysisOnlineMetrics
   */

  public static LiftAnalysisOnlineMetrics newLiftAnalysisOnlineMetrics() {
    // Uses -1 for the numeric ids and the look-back, and empty strings for the dates, sid type and
    // grid names, marking each one as not yet filled.
    LiftAnalysisOnlineMetrics laOnlineMetrics = new LiftAnalysisOnlineMetrics();
    laOnlineMetrics.setAdSystemId(-1);
    laOnlineMetrics.setOrderId(-1L);
    laOnlineMetrics.setStartDate("");
    laOnlineMetrics.setEndDate("");
    laOnlineMetrics.setLookBack(-1);
    laOnlineMetrics.setSidType("");
    laOnlineMetrics.setPartnerName("");
    laOnlineMetrics.setPartnerGridName("");
    laOnlineMetrics.setPanelGridName("");
    return laOnlineMetrics;
  }


  /**
   * Instantiates a new Event Record with default value
   *
   * @return Event
   */

  public static Event newEvent() {
    // Every id starts at -1 rather than 0, and the metric list is a new empty ArrayList ready for
    // EventMetric entries.
    Event event = new Event();
    event.setAdSystemId(-1);
    event.setAccountId(-1L);
    event.setOrderId(-1L);
    event.setLineId(-1L);
    event.setAdId(-1L);
    event.setAgeGroupId(-1);
    event.setGenderId(-1);
    event.setDeviceTypeId(-1);
    event.setPublisherId(-1L);
    event.setSegmentId(-1L);
    event.setMetricList(new ArrayList<EventMetric>());
    return event;
  }


  /**
   * Instantiates a new EventMetric Record with default value
   *
   * @return EventMetric
   */

  public static EventMetric newEventMetric() {
    // The day starts at 1, not 0, while impressions, clicks, revenue and impression time start at
    // zero.
    EventMetric eventMetric = new EventMetric();
    eventMetric.setDay(1);
    eventMetric.setImpressions(0L);
    eventMetric.setClicks(0L);
    eventMetric.setRevenue(0.0);
    eventMetric.setImpressionTime(0L);
    return eventMetric;
  }


  /**
   * Instantiates a new PanelValue Record with default value
   *
   * @return PanelValue
   */

  public static PanelValue newPanelValue() {
    // The URN and the panel grid name both start as empty strings.
    PanelValue pv = new PanelValue();
    pv.setURN("");
    pv.setPanelGridName("");
    return pv;
  }

  /**
   * Instantiates a new CohortKey Record with default value
   *
   * @return CohortKey
   */
  public static CohortKey newCohortKey() {
    // The ad system id, the order id and both lift timestamps start at -1, and the panel grid name
    // starts empty.
    CohortKey cohortKey = new CohortKey();
    cohortKey.setAdSystemId(-1);
    cohortKey.setOrderId(-1L);
    cohortKey.setPanelGridName("");
    cohortKey.setLiftStartTs(-1L);
    cohortKey.setLiftEndTs(-1L);
    return cohortKey;
  }

  /**
   * Delegates to the LiftCohort overload with the record's cohort, so a record without a cohort
   * throws NullPointerException.
   */
  public static CohortKey newCohortKeyFrom(LiftRecord r) {
    return newCohortKeyFrom(r.getCohort());
  }

  public static CohortKey newCohortKeyFrom(LiftCohort r) {
    // Copies the cohort's ids and grid name, then flattens its lift TimeRange into separate start
    // and end timestamps; a cohort with no lift time throws NullPointerException.
    CohortKey cohortKey = new CohortKey();
    cohortKey.setAdSystemId(r.getAdSystemId());
    cohortKey.setOrderId(r.getOrderId());
    cohortKey.setPanelGridName(r.getPanelGridName());

    cohortKey.setLiftStartTs(r.getLiftTime().getStartTs());
    cohortKey.setLiftEndTs(r.getLiftTime().getEndTs());
    return cohortKey;
  }

  /**
   * Reverses newCohortKeyFrom(LiftCohort) by packing the flat start and end timestamps back into a
   * TimeRange, so a key turned into a cohort and back keeps the same five values.
   */
  public static LiftCohort newLiftCohortFrom(CohortKey r) {
    return LiftCohort.newBuilder().setAdSystemId(r.getAdSystemId())
        .setOrderId(r.getOrderId()).setPanelGridName(r.getPanelGridName())
        .setLiftTime(new TimeRange(r.getLiftStartTs(), r.getLiftEndTs())).build();
  }

  /**
   * Uses the same mapping as the LiftCohort overload, reading every value through the payload's
   * cohort.
   */
  public static CohortKey newCohortKeyFrom(CohortURNPayload r) {
    CohortKey cohortKey = new CohortKey();
    cohortKey.setAdSystemId(r.getCohort().getAdSystemId());
    cohortKey.setOrderId(r.getCohort().getOrderId());
    cohortKey.setPanelGridName(r.getCohort().getPanelGridName());

    cohortKey.setLiftStartTs(r.getCohort().getLiftTime().getStartTs());
    cohortKey.setLiftEndTs(r.getCohort().getLiftTime().getEndTs());
    return cohortKey;
  }

  public static LookalikeOrderIndexKey newOrderIndexKeyFrom(LiftCohort r) {
    LookalikeOrderIndexKey cohortKey = new LookalikeOrderIndexKey();
    // The sid type is set to empty rather than taken from the cohort; the other five values are
    // copied as in newCohortKeyFrom.
    cohortKey.setSidType("");
    cohortKey.setAdSystemId(r.getAdSystemId());
    cohortKey.setOrderId(r.getOrderId());
    cohortKey.setPanelGridName(r.getPanelGridName());
    cohortKey.setLiftStartTs(r.getLiftTime().getStartTs());
    cohortKey.setLiftEndTs(r.getLiftTime().getEndTs());
    return cohortKey;
  }


  /**
   * Instantiates a new LACampaignScore Record from the cohort and score of a CohortURNRecord
   *
   * @return LACampaignScore
   */
  public static LACampaignScore newLACampaignScoreFrom(CohortURNRecord r) {
    // Copies the cohort's five key values, then stores the score negated and scaled by 1000. For
    // example, a score of 7.9 truncates to 7 through intValue and becomes -7000, and a null score
    // becomes 0. The multiply runs in int arithmetic before the result is widened to long. The
    // sort order hint starts at -1.
    LACampaignScore laCampaignScoreKey = new LACampaignScore();
    laCampaignScoreKey.setAdSystemId(r.getCohort().getAdSystemId());
    laCampaignScoreKey.setOrderId(r.getCohort().getOrderId());
    laCampaignScoreKey.setPanelGridName(r.getCohort().getPanelGridName());
    laCampaignScoreKey.setLiftStartTs(r.getCohort().getLiftTime().getStartTs());
    laCampaignScoreKey.setLiftEndTs(r.getCohort().getLiftTime().getEndTs());
    // 0 - the highest score is always sorted at the top
    laCampaignScoreKey
        .setScore(r.getScore() == null ? 0L : 0L - r.getScore().intValue() * 1000);
    laCampaignScoreKey.setSortOrderHint(-1);
    return laCampaignScoreKey;
  }
}
