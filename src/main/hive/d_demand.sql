CREATE TABLE IF NOT EXISTS d_demand (
  order_id bigint,
  line_id bigint,
  ad_id bigint,
  creative_id bigint
);
