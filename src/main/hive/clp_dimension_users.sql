CREATE TABLE IF NOT EXISTS clp_dimension_users (
  ad_system_id int,
  order_id bigint,
  recency int,
  line_id bigint,
  ad_id bigint,
  exchange_id bigint,
  age_group int,
  gender_id int,
  frequency int,
  device_type_id int,
  segment_id bigint,
  ext_user_ids array<string>
) PARTITIONED BY (dt string);
