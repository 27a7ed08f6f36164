CREATE TABLE IF NOT EXISTS panel_id_mapping (
  sid string,
  urn string,
  panel_gridname string
) PARTITIONED BY (ext_partner string);
