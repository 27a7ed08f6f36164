/*
 * Turns closed-loop report records into single comma-joined CSV lines, and every line ends with
 * the caller's partnerName and dt strings. getV1CSV pairs a dimension key with its summed metrics:
 * its first column is the key's group id, and it also derives ratio and latency columns from those
 * sums. getV2CSV and getCSV write the fields of one report record mostly as they are, turning
 * selected zero ids into empty fields. Fields are joined as is, with no quoting or escaping.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.dimension.ClpReport;
import com.yahoo.adw.closed_loop.mr.ClpLiftReport;

public class ClpReportBuilder {
  /**
   * The one separator used by all three formats, so changing it changes every output line.
   */
  private static final String delimiter = ",";

  /**
   * Emits the V1 column order: group id, total and matched impressions, total clicks, total and
   * matched spend, a fixed 0 column, a block of six columns for cnp, the same six for cp, then
   * both transactor totals, partner and date.
   */
  public static String getV1CSV(ClpReportV1DimensionKey key, ClpReportV1MetricsAgg value, String partnerName,
      String dt) {
    StringBuilder sb = new StringBuilder();
    // Every ratio is guarded and writes 0.0 in place of a division by zero. Counts are checked
    // with == 0. Amounts are doubles, so they are checked with < 1e-06, and tiny positive amounts
    // also give 0.0. For example, an amount of 150.0 over a count of 3 gives 50.0 per transaction,
    // and a matched spend of 30.0 over that count of 3 gives 10.0. Latency is the recency-weighted
    // sum over total transactors: 5 transactors at recency 2 and 5 at recency 4 give (10+20)/10 =
    // 3.0.
    sb.append(key.getDimGroupId()).append(delimiter).append(value.getTotalImpressions()).append(delimiter)
        .append(value.getMatchedImpressions()).append(delimiter).append(value.getTotalClicks()).append(delimiter)
        .append(value.getTotalAdvSpend()).append(delimiter).append(value.getMatchedAdvSpend()).append(delimiter)
        .append(0).append(delimiter)
        // cnp transaction amount
        .append(value.getCnpTransactionAmount()).append(delimiter)
        // cnp transaction count
        .append(value.getCnpTransactionCount()).append(delimiter)
        // cnp txn amt per bd txn cnt
        .append(value.getCnpTransactionCount() == 0 ? 0.0
            : value.getCnpTransactionAmount() / value.getCnpTransactionCount()).append(delimiter)
        // cnp spend per transaction
        .append(value.getCnpTransactionCount() == 0 ? 0.0
            : value.getMatchedAdvSpend() / value.getCnpTransactionCount()).append(delimiter)
        // cnp spend per transaction amount
        .append(value.getCnpTransactionAmount() < 1e-06 ? 0.0
            : value.getMatchedAdvSpend() / value.getCnpTransactionAmount()).append(delimiter)
        // cnp latency
        .append(value.getCnpTotalTransactors() == 0 ? 0.0
            : value.getCnpTransactorCntTimesRecency() / value.getCnpTotalTransactors()).append(delimiter)
        // cp transaction amount
        .append(value.getCpTransactionAmount()).append(delimiter)
        // cp transaction count
        .append(value.getCpTransactionCount()).append(delimiter)
        // cp txn amt per bd txn cnt
        .append(value.getCpTransactionCount() == 0 ? 0.0
            : value.getCpTransactionAmount() / value.getCpTransactionCount()).append(delimiter)
        // cp spend per transaction
        .append(value.getCpTransactionCount() == 0 ? 0.0
            : value.getMatchedAdvSpend() / value.getCpTransactionCount()).append(delimiter)
        // cp spend per transaction amount
        .append(value.getCpTransactionAmount() < 1e-06 ? 0.0
            : value.getMatchedAdvSpend() / value.getCpTransactionAmount()).append(delimiter)
        // cp latency
        .append(value.getCpTotalTransactors() == 0 ? 0.0
            : value.getCpTransactorCntTimesRecency() / value.getCpTotalTransactors()).append(delimiter).append(value.getCnpTotalTransactors()).append(delimiter)
        .append(value.getCpTotalTransactors()).append(delimiter).append(partnerName).append(delimiter).append(dt);

    return sb.toString();
  }

  /**
   * Writes one ClpReport row. Each id dimension that is zero becomes an empty field, but recency
   * and all metrics are written even when they are zero.
   */
  public static String getV2CSV(ClpReport report, String partnerName, String dt) {
    StringBuilder sb = new StringBuilder();
    // The recency times transactor count columns carry the same weighted sums that
    // ClpReportV1MetricsAgg accumulates. For example, recency 3 with 4 cp transactors writes 12.
    // This lets a reader recompute a mean latency from V2 rows.
    sb.append(report.getAdSystemId() == 0 ? "" : report.getAdSystemId()).append(delimiter)
        .append(report.getOrderId() == 0 ? "" : report.getOrderId()).append(delimiter).append(report.getRecency())
        .append(delimiter).append(report.getLineId() == 0 ? "" : report.getLineId()).append(delimiter)
        .append(report.getAdId() == 0 ? "" : report.getAdId()).append(delimiter)
        .append(report.getExchangeId() == 0 ? "" : report.getExchangeId()).append(delimiter)
        .append(report.getAgeGroupId() == 0 ? "" : report.getAgeGroupId()).append(delimiter)
        .append(report.getGenderId() == 0 ? "" : report.getGenderId()).append(delimiter)
        .append(report.getFrequency() == 0 ? "" : report.getFrequency()).append(delimiter)
        .append(report.getDeviceTypeId() == 0 ? "" : report.getDeviceTypeId()).append(delimiter)
        .append(report.getSegmentId() == 0 ? "" : report.getSegmentId()).append(delimiter)
        .append(report.getMImpressions()).append(delimiter).append(report.getMClicks()).append(delimiter)
        .append(report.getMRevenue()).append(delimiter).append(report.getUImpressions()).append(delimiter)
        .append(report.getUClicks()).append(delimiter).append(report.getURevenue()).append(delimiter)
        .append(report.getCpStatusCode()).append(delimiter).append(report.getCpTransactionCnt()).append(delimiter)
        .append(report.getCpTransactionAmtUsd()).append(delimiter).append(report.getCpTransactorCnt()).append(delimiter)
        .append(report.getRecency() * report.getCpTransactorCnt()).append(delimiter).append(report.getCnpStatusCode())
        .append(delimiter).append(report.getCnpTransactionCnt()).append(delimiter)
        .append(report.getCnpTransactionAmtUsd()).append(delimiter).append(report.getCnpTransactorCnt())
        .append(delimiter).append(report.getRecency() * report.getCnpTransactorCnt()).append(delimiter)
        .append(partnerName).append(delimiter).append(dt);
    return sb.toString();
  }

  /**
   * Writes one ClpLiftReport row, where only the ad system and order ids are blanked when they are
   * zero. The report's own partner name column appears near the start, and the partnerName
   * argument is written again near the end, so the two can differ.
   */
  public static String getCSV(ClpLiftReport report, String partnerName, String dt) {
    StringBuilder sb = new StringBuilder();
    sb.append(report.getAdSystemId() == 0 ? "" : report.getAdSystemId()).append(delimiter)
        .append(report.getOrderId() == 0 ? "" : report.getOrderId()).append(delimiter)
        .append(report.getStartDate()).append(delimiter)
        .append(report.getEndDate()).append(delimiter)
        .append(report.getLookBack()).append(delimiter)
        .append(report.getSidType()).append(delimiter)
        .append(report.getPartnerName()).append(delimiter)
        .append(report.getPartnerGridName()).append(delimiter)
        .append(report.getPanelGridName()).append(delimiter)
        .append(report.getCpStatusCode()).append(delimiter)
        .append(report.getCpTransactionCnt()).append(delimiter)
        .append(report.getCpTransactionAmtUsd()).append(delimiter)
        .append(report.getCpTransactorCnt()).append(delimiter)
        .append(report.getCnpStatusCode()).append(delimiter)
        .append(report.getCnpTransactionCnt()).append(delimiter)
        .append(report.getCnpTransactionAmtUsd()).append(delimiter)
        .append(report.getCnpTransactorCnt()).append(delimiter)
        .append(report.getMatchedUserCnt()).append(delimiter)
        .append(partnerName).append(delimiter).append(dt);
    return sb.toString();
  }

}
