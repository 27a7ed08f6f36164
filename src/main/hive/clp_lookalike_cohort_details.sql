CREATE TABLE IF NOT EXISTS clp_lookalike_cohort_details (
  ad_system_id int,
  order_id bigint,
  panel_gridname string,
  lift_start_ts bigint,
  lift_end_ts bigint,
  sid_type string,
  index bigint
) PARTITIONED BY (dt string);
