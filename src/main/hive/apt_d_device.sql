CREATE TABLE IF NOT EXISTS apt_d_device (
  src_device_id string,
  device_name string,
  device_path string
);
