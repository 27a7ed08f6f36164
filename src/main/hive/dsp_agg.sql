CREATE TABLE IF NOT EXISTS dsp_agg (
  s_id string,
  bidding_time_s_id string,
  account_id bigint,
  order_id bigint,
  line_id bigint,
  ad_id bigint,
  age int,
  gender int,
  device_type_id int,
  publisher_id bigint,
  targeted_segment string,
  impression_time string,
  impressions bigint,
  clicks bigint,
  advertiser_cost double
) PARTITIONED BY (hour_id string);
