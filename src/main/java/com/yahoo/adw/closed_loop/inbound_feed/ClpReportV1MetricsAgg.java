/*
 * Holds running sums of V1 payload metrics for one dimension group. Each build call adds one
 * payload's values to the sums. All fields start at zero, so an aggregate that never sees a build
 * call reports zeros, and getV1CSV's guards turn its ratios into 0.0. getV1CSV reads the sums
 * through the getters and does the divisions there, so this class itself stores only sums. equals
 * and hashCode cover the same 13 fields.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.dimension.ClpReportV1Payload;

public class ClpReportV1MetricsAgg {

  /**
   * Each "total" field adds the matched (M) and unmatched (U) parts of a payload, while each
   * "matched" field adds only the M part.
   */
  private long totalImpressions = 0;
  private long matchedImpressions = 0;
  private long totalClicks = 0;
  private double totalAdvSpend = 0;
  private double matchedAdvSpend = 0;

  private double cnpTransactionAmount = 0;
  private long cnpTransactionCount = 0;
  /**
   * Holds the sum of recency times transactor count. Dividing it by cnpTotalTransactors gives the
   * transactor-weighted mean recency.
   */
  private double cnpTransactorCntTimesRecency = 0;
  private double cpTransactionAmount = 0;
  private long cpTransactionCount = 0;
  private double cpTransactorCntTimesRecency = 0;
  private long cnpTotalTransactors = 0;
  private long cpTotalTransactors = 0;

  /**
   * Adds to the sums and never resets them, so each payload must be passed in exactly once per
   * aggregate. Passing a payload twice doubles its share.
   */
  public void build(ClpReportV1Payload value) {
    // For example, 80 matched plus 20 unmatched impressions add 100 to the total and 80 to
    // matched.
    this.totalImpressions += (value.getMImpressions() + value.getUImpressions());
    this.matchedImpressions += value.getMImpressions();
    this.totalClicks += (value.getMClicks() + value.getUClicks());
    this.totalAdvSpend += (value.getMRevenue() + value.getURevenue());
    this.matchedAdvSpend += value.getMRevenue();
    this.cnpTransactionAmount += value.getCnpTransactionAmtUsd();
    this.cnpTransactionCount += value.getCnpTransactionCnt();
    // For example, recency 3 with 4 cnp transactors adds 12 here, and adds 4 to
    // cnpTotalTransactors.
    this.cnpTransactorCntTimesRecency += value.getRecency() * value.getCnpTransactorCnt();
    this.cpTransactionAmount += value.getCpTransactionAmtUsd();
    this.cpTransactionCount += value.getCpTransactionCnt();
    this.cpTransactorCntTimesRecency += value.getRecency() * value.getCpTransactorCnt();
    this.cnpTotalTransactors += value.getCnpTransactorCnt();
    this.cpTotalTransactors += value.getCpTransactorCnt();
  }

  public long getTotalImpressions() {
    return totalImpressions;
  }

  public long getMatchedImpressions() {
    return matchedImpressions;
  }

  public long getTotalClicks() {
    return totalClicks;
  }

  public double getTotalAdvSpend() {
    return totalAdvSpend;
  }

  public double getMatchedAdvSpend() {
    return matchedAdvSpend;
  }

  public double getCnpTransactionAmount() {
    return cnpTransactionAmount;
  }

  public long getCnpTransactionCount() {
    return cnpTransactionCount;
  }

  public double getCnpTransactorCntTimesRecency() {
    return cnpTransactorCntTimesRecency;
  }

  public double getCpTransactionAmount() {
    return cpTransactionAmount;
  }

  public long getCpTransactionCount() {
    return cpTransactionCount;
  }

  public double getCpTransactorCntTimesRecency() {
    return cpTransactorCntTimesRecency;
  }

  public long getCnpTotalTransactors() {
    return cnpTotalTransactors;
  }

  public long getCpTotalTransactors() {
    return cpTotalTransactors;
  }

  /**
   * The setters replace a sum instead of adding to it. They are protected, so they are reachable
   * only from subclasses and from this package.
   */
  protected void setTotalImpressions(long totalImpressions) {
    this.totalImpressions = totalImpressions;
  }

  protected void setMatchedImpressions(long matchedImpressions) {
    this.matchedImpressions = matchedImpressions;
  }

  protected void setTotalClicks(long totalClicks) {
    this.totalClicks = totalClicks;
  }

  protected void setTotalAdvSpend(double totalAdvSpend) {
    this.totalAdvSpend = totalAdvSpend;
  }

  protected void setMatchedAdvSpend(double matchedAdvSpend) {
    this.matchedAdvSpend = matchedAdvSpend;
  }

  protected void setCnpTransactionAmount(double cnpTransactionAmount) {
    this.cnpTransactionAmount = cnpTransactionAmount;
  }

  protected void setCnpTransactionCount(long cnpTransactionCount) {
    this.cnpTransactionCount = cnpTransactionCount;
  }

  protected void setCnpTransactorCntTimesRecency(double cnpTransactorCntTimesRecency) {
    this.cnpTransactorCntTimesRecency = cnpTransactorCntTimesRecency;
  }

  protected void setCpTransactionAmount(double cpTransactionAmount) {
    this.cpTransactionAmount = cpTransactionAmount;
  }

  protected void setCpTransactionCount(long cpTransactionCount) {
    this.cpTransactionCount = cpTransactionCount;
  }

  protected void setCpTransactorCntTimesRecency(double cpTransactorCntTimesRecency) {
    this.cpTransactorCntTimesRecency = cpTransactorCntTimesRecency;
  }

  protected void setCnpTotalTransactors(long cnpTotalTransactors) {
    this.cnpTotalTransactors = cnpTotalTransactors;
  }

  protected void setCpTotalTransactors(long cpTotalTransactors) {
    this.cpTotalTransactors = cpTotalTransactors;
  }

  /**
   * Double fields are compared with Double.compare rather than ==. Under that rule NaN equals NaN,
   * and 0.0 differs from -0.0. Double sums built from the same payloads in a different order can
   * differ in their last bits, and then the aggregates are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ClpReportV1MetricsAgg)) {
      return false;
    }
    ClpReportV1MetricsAgg other = (ClpReportV1MetricsAgg) o;
    // Checking canEqual on the other object keeps equals symmetric when a subclass overrides
    // canEqual to refuse plain aggregates.
    if (!other.canEqual(this)) {
      return false;
    }
    if (this.getTotalImpressions() != other.getTotalImpressions()) {
      return false;
    }
    if (this.getMatchedImpressions() != other.getMatchedImpressions()) {
      return false;
    }
    if (this.getTotalClicks() != other.getTotalClicks()) {
      return false;
    }
    if (Double.compare(this.getTotalAdvSpend(), other.getTotalAdvSpend()) != 0) {
      return false;
    }
    if (Double.compare(this.getMatchedAdvSpend(), other.getMatchedAdvSpend()) != 0) {
      return false;
    }
    if (Double.compare(this.getCnpTransactionAmount(), other.getCnpTransactionAmount()) != 0) {
      return false;
    }
    if (this.getCnpTransactionCount() != other.getCnpTransactionCount()) {
      return false;
    }
    if (Double.compare(this.getCnpTransactorCntTimesRecency(), other.getCnpTransactorCntTimesRecency()) != 0) {
      return false;
    }
    if (Double.compare(this.getCpTransactionAmount(), other.getCpTransactionAmount()) != 0) {
      return false;
    }
    if (this.getCpTransactionCount() != other.getCpTransactionCount()) {
      return false;
    }
    if (Double.compare(this.getCpTransactorCntTimesRecency(), other.getCpTransactorCntTimesRecency()) != 0) {
      return false;
    }
    if (this.getCnpTotalTransactors() != other.getCnpTotalTransactors()) {
      return false;
    }
    if (this.getCpTotalTransactors() != other.getCpTotalTransactors()) {
      return false;
    }
    return true;
  }

  /**
   * Subclasses that add fields should override this so that they do not compare equal to a base
   * aggregate.
   */
  protected boolean canEqual(Object other) {
    return other instanceof ClpReportV1MetricsAgg;
  }

  @Override
  public int hashCode() {
    // Folds each field into the result by multiplying by 59 and adding. Doubles go through
    // doubleToLongBits, which matches the Double.compare rule in equals.
    int PRIME = 59;
    int result = 1;
    long $totalImpressions = this.getTotalImpressions();
    // >>> binds tighter than ^, so each long is XORed with its own upper 32 bits before the int
    // cast. For example, 5 becomes 5, while 2^32 becomes 1.
    result = result * PRIME + (int) ($totalImpressions ^ $totalImpressions >>> 32);
    long $matchedImpressions = this.getMatchedImpressions();
    result = result * PRIME + (int) ($matchedImpressions ^ $matchedImpressions >>> 32);
    long $totalClicks = this.getTotalClicks();
    result = result * PRIME + (int) ($totalClicks ^ $totalClicks >>> 32);
    long $totalAdvSpend = Double.doubleToLongBits(this.getTotalAdvSpend());
    result = result * PRIME + (int) ($totalAdvSpend ^ $totalAdvSpend >>> 32);
    long $matchedAdvSpend = Double.doubleToLongBits(this.getMatchedAdvSpend());
    result = result * PRIME + (int) ($matchedAdvSpend ^ $matchedAdvSpend >>> 32);
    long $cnpTransactionAmount = Double.doubleToLongBits(this.getCnpTransactionAmount());
    result = result * PRIME + (int) ($cnpTransactionAmount ^ $cnpTransactionAmount >>> 32);
    long $cnpTransactionCount = this.getCnpTransactionCount();
    result = result * PRIME + (int) ($cnpTransactionCount ^ $cnpTransactionCount >>> 32);
    long $cnpTransactorCntTimesRecency = Double.doubleToLongBits(this.getCnpTransactorCntTimesRecency());
    result = result * PRIME + (int) ($cnpTransactorCntTimesRecency ^ $cnpTransactorCntTimesRecency >>> 32);
    long $cpTransactionAmount = Double.doubleToLongBits(this.getCpTransactionAmount());
    result = result * PRIME + (int) ($cpTransactionAmount ^ $cpTransactionAmount >>> 32);
    long $cpTransactionCount = this.getCpTransactionCount();
    result = result * PRIME + (int) ($cpTransactionCount ^ $cpTransactionCount >>> 32);
    long $cpTransactorCntTimesRecency = Double.doubleToLongBits(this.getCpTransactorCntTimesRecency());
    result = result * PRIME + (int) ($cpTransactorCntTimesRecency ^ $cpTransactorCntTimesRecency >>> 32);
    long $cnpTotalTransactors = this.getCnpTotalTransactors();
    result = result * PRIME + (int) ($cnpTotalTransactors ^ $cnpTotalTransactors >>> 32);
    long $cpTotalTransactors = this.getCpTotalTransactors();
    result = result * PRIME + (int) ($cpTotalTransactors ^ $cpTotalTransactors >>> 32);
    return result;
  }
}
