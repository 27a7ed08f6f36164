CREATE TABLE IF NOT EXISTS clp_dimgroup_index (
  dim_group string,
  bucket int,
  idx int,
  count bigint
) PARTITIONED BY (dt string);
