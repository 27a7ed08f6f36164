CREATE TABLE IF NOT EXISTS clp_outbound_feed (
  p_val string,
  ext_partner string,
  dimgrp_id string,
  bucket int
) PARTITIONED BY (dt string);
