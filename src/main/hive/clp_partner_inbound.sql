CREATE TABLE IF NOT EXISTS clp_partner_inbound (
  index bigint,
  channel string,
  status_code tinyint,
  transaction_cnt bigint,
  transaction_amt_usd double,
  transactor_cnt bigint
) PARTITIONED BY (dt string, ext_partner string);
