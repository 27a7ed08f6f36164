CREATE TABLE IF NOT EXISTS curveball_agg (
  sid string,
  advertiser_acct_id bigint,
  cmpgn_id bigint,
  ad_id bigint,
  publisher_id string,
  targeted_segments array<string>,
  device_type_id int,
  revenue_adv_usd double,
  impressions bigint,
  clicks bigint,
  user_age int,
  user_gender string
) PARTITIONED BY (dt string);
