CREATE TABLE IF NOT EXISTS adw_partner_measurement (
  order_id bigint,
  partner_name string,
  is_active string,
  ad_platform string,
  merchant_id string,
  measurement_type string
) PARTITIONED BY (dt string);
