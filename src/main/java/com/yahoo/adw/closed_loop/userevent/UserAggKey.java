/*
 * Holds the ten dimension fields of an Event, and LifetimeReducer uses it as a HashMap key to
 * group metrics. build copies these fields out of an event and writeTo copies them back into
 * another, so the rebuilt event carries the same dimensions. The constructor is private, so
 * instances come only from build. equals and hashCode cover the same ten fields, so events whose
 * ten fields are all equal share one map entry.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.mr.Event;

import lombok.Getter;
import lombok.NonNull;

public class UserAggKey
{
	@Getter private int adSystemId;
	@Getter private long accountId;
	@Getter private long orderId;
	@Getter private long lineId;
	@Getter private long adId;
	@Getter private int ageGroupId;
	@Getter private int genderId;
	@Getter private int deviceTypeId;
	@Getter private long publisherId;
	@Getter private long segmentId;

	public static UserAggKey build(@NonNull Event event)
	{
		UserAggKey aggKey = new UserAggKey();

		aggKey.setAdSystemId(event.getAdSystemId());
		aggKey.setAccountId(event.getAccountId());
		aggKey.setOrderId(event.getOrderId());
		aggKey.setLineId(event.getLineId());
		aggKey.setAdId(event.getAdId());
		aggKey.setAgeGroupId(event.getAgeGroupId());
		aggKey.setGenderId(event.getGenderId());
		aggKey.setDeviceTypeId(event.getDeviceTypeId());
		aggKey.setPublisherId(event.getPublisherId());
		aggKey.setSegmentId(event.getSegmentId());

		return aggKey;
	}

	public void writeTo(@NonNull Event event)
	{
		event.setAdSystemId(getAdSystemId());
		event.setAccountId(getAccountId());
		event.setOrderId(getOrderId());
		event.setLineId(getLineId());
		event.setAdId(getAdId());
		event.setAgeGroupId(getAgeGroupId());
		event.setGenderId(getGenderId());
		event.setDeviceTypeId(getDeviceTypeId());
		event.setPublisherId(getPublisherId());
		event.setSegmentId(getSegmentId());
	}

	private UserAggKey()
	{
	}

	protected void setAdSystemId(int adSystemId)
	{
		this.adSystemId = adSystemId;
	}

	protected void setAccountId(long accountId)
	{
		this.accountId = accountId;
	}

	protected void setOrderId(long orderId)
	{
		this.orderId = orderId;
	}

	protected void setLineId(long lineId)
	{
		this.lineId = lineId;
	}

	protected void setAdId(long adId)
	{
		this.adId = adId;
	}

	protected void setAgeGroupId(int ageGroupId)
	{
		this.ageGroupId = ageGroupId;
	}

	protected void setGenderId(int genderId)
	{
		this.genderId = genderId;
	}

	protected void setDeviceTypeId(int deviceTypeId)
	{
		this.deviceTypeId = deviceTypeId;
	}

	protected void setPublisherId(long publisherId)
	{
		this.publisherId = publisherId;
	}

	protected void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof UserAggKey)) return false;
		UserAggKey other = (UserAggKey) o;
		// canEqual lets a subclass that overrides it refuse equality with a plain UserAggKey,
		// which keeps equals symmetric.
		if (!other.canEqual(this)) return false;
		if (this.getAdSystemId() != other.getAdSystemId()) return false;
		if (this.getAccountId() != other.getAccountId()) return false;
		if (this.getOrderId() != other.getOrderId()) return false;
		if (this.getLineId() != other.getLineId()) return false;
		if (this.getAdId() != other.getAdId()) return false;
		if (this.getAgeGroupId() != other.getAgeGroupId()) return false;
		if (this.getGenderId() != other.getGenderId()) return false;
		if (this.getDeviceTypeId() != other.getDeviceTypeId()) return false;
		if (this.getPublisherId() != other.getPublisherId()) return false;
		if (this.getSegmentId() != other.getSegmentId()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof UserAggKey;
	}

	@Override
	public int hashCode()
	{
		// Each field is folded in as result * 59 + field hash, and int overflow wraps as in all
		// Java int arithmetic.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getAdSystemId();

		final long $accountId = this.getAccountId();
		// Long fields are reduced to an int by XOR-ing their high and low halves; an accountId of
		// 4294967296 (1 << 32) becomes 0x100000001, whose int cast is 1, so it hashes like an
		// accountId of 1.
		result = result * PRIME + (int)($accountId ^ ($accountId >>> 32));

		final long $orderId = this.getOrderId();
		result = result * PRIME + (int)($orderId ^ ($orderId >>> 32));

		final long $lineId = this.getLineId();
		result = result * PRIME + (int)($lineId ^ ($lineId >>> 32));

		final long $adId = this.getAdId();
		result = result * PRIME + (int)($adId ^ ($adId >>> 32));

		result = result * PRIME + this.getAgeGroupId();
		result = result * PRIME + this.getGenderId();
		result = result * PRIME + this.getDeviceTypeId();

		final long $publisherId = this.getPublisherId();
		result = result * PRIME + (int)($publisherId ^ ($publisherId >>> 32));

		final long $segmentId = this.getSegmentId();
		result = result * PRIME + (int)($segmentId ^ ($segmentId >>> 32));

		return result;
	}
}
