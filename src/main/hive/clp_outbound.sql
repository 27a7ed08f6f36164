CREATE TABLE IF NOT EXISTS clp_outbound (
  urn string,
  index bigint
) PARTITIONED BY (dt string, ext_partner string);
