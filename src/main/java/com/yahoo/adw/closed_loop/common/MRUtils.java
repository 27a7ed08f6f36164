package com.yahoo.adw.closed_loop.common;

import org.apache.hadoop.conf.Configuration;

public final class MRUtils {

  // Applies a "-Dkey=value" line to the configuration; "client." prefixes are stripped
  public static Configuration UpdateConfiguration(Configuration conf, String line) {
    // Only lines starting with "-D" are applied, and only keys beginning with mapred, adw, clp or
    // "client." are set; all other lines leave conf unchanged.
    line = line.trim();
    if (line.startsWith("-D")) {
      line = line.replaceFirst("-D", "");
      if (line.startsWith("mapred") || line.startsWith("adw") || line.startsWith("clp")) {
        // Split at the first "=" only, so a value may hold "="; a line with no "=" throws
        // ArrayIndexOutOfBoundsException.
        String[] arr = line.split("=", 2);
        conf.set(arr[0], arr[1]);
      }
      if (line.startsWith("client.")) {
        String[] arr = line.split("=", 2);
        // substring(7) drops the seven characters of "client.", so "client.clp.x=1" sets "clp.x".
        conf.set(arr[0].substring(7), arr[1]);
      }
    }
    return conf;
  }

  private MRUtils() {
  }
}
