CREATE TABLE IF NOT EXISTS panel_meta (
  partner_name string,
  ext_partner string,
  panel_name string,
  panel_gridname string,
  enable_closed_loop boolean
);
