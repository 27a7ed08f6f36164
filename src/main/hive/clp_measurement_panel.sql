CREATE TABLE IF NOT EXISTS clp_measurement_panel (
  ad_platform_id int,
  ext_partner string,
  order_id bigint,
  merchant_id string
) PARTITIONED BY (dt string);
