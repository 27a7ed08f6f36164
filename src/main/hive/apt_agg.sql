CREATE TABLE IF NOT EXISTS apt_agg (
  sid string,
  advertiser_acct_id string,
  order_id string,
  ad_grp_placement_id string,
  adv_creative_id string,
  blob_age_id string,
  blob_gender string,
  mobl_device_id string,
  publisher_acct_id string,
  impressions bigint,
  clicks bigint,
  spend_order_currency double
) PARTITIONED BY (dt string);
