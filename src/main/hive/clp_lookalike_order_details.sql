CREATE TABLE IF NOT EXISTS clp_lookalike_order_details (
  ad_system_id int,
  order_id bigint,
  start_date string,
  end_date string,
  lookback int,
  partner_name string,
  partner_gridname string,
  panel_gridname string
) PARTITIONED BY (dt string);
