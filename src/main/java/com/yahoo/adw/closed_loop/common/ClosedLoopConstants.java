package com.yahoo.adw.closed_loop.common;

/**
 * @brief Closed Loop Project Constant Definitions
 *
 * This file defines a set of global vars which can be used as the parameter in any other modules
 */
public final class ClosedLoopConstants {

  ////////////////////////////////
  // Runtime Vars
  ////////////////////////////////

  /**
   * The starting date (excluded) for aggregating all events
   */
  public static final String RUN_DATE = "clp.date";

  /**
   * The ending date (included) for aggregating all events
   */
  public static final String REPORT_DATE = "clp.report_date";

  /**
   * Whether we are in debug mode
   */
  public static final String DEBUG = "clp.debug";


  ////////////////////////////////
  // Parameterized paths and db
  ////////////////////////////////

  /**
   * The cluster output path to put aggregated user records
   */
  public static final String USERS_EVENTS_PATH = "clp.user_event_path";

  /**
   * The cluster output path to put daily aggregated dimensions
   */
  public static final String DAILY_EVENTS_PATH = "clp.daily_events_path";

  /**
   * The cluster output path to put lifetime aggregated dimensions
   */
  public static final String LIFETIME_EVENTS_PATH = "clp.lifetime_events_path";

  /**
   * The local output path to put closed loop report in csv format
   */
  public static final String CLP_REPORT_CSV_PATH = "clp.clp_report_csv_path";

  /**
   * The local output path to put lift report in csv format
   */
  public static final String CLP_LIFT_REPORT_CSV_PATH = "clp.clp_lift_report_csv_path";

  /**
   * The cluster output path to put closed loop report aggregated user records
   */
  public static final String USER_DATA_PATH = "clp.user_data_path";

  /**
   * The cluster output path to put closed loop report aggregated cluster records
   */
  public static final String CLUSTER_DATA_PATH = "clp.cluster_data_path";

  /**
   * The cluster output path to put closed loop report aggregated sig metrics matrix records
   */
  public static final String SIG_MATRIX_DATA_PATH = "clp.sig_matrix_data_path";

  /**
   * Configuration keys for the databases and aggregate tables; each value is a property name to
   * look up, not a database or table name itself.
   */
  public static final String SOURCE_DATABASE = "clp.source_database";
  public static final String OUTPUT_DATABASE = "clp.database";
  /**
   * OUTPUT_DATABASE, DATABASE and WORK_DATABASE share the key "clp.database", so all three always
   * resolve to the same configured value.
   */
  public static final String DATABASE = "clp.database";
  public static final String WORK_DATABASE = "clp.database";
  public static final String DSP_AGG_TABLE = "clp.dsp_agg_table";
  public static final String CURVEBALL_AGG_TABLE = "clp.curveball_agg_table";
  public static final String APT_AGG_TABLE = "clp.apt_agg_table";

  /**
   * Literal table names, used directly rather than looked up in the configuration.
   */
  public static final String OUTBOUND_FEED_TABLE = "clp_outbound_feed";
  public static final String OUTBOUND_TABLE_NAME = "clp_outbound";
  /**
   * OUTPUT_DIMGRP_TABLE and DIMGROUP_INDEX_TABLE_NAME hold the same table name, so both constants
   * refer to one table.
   */
  public static final String OUTPUT_DIMGRP_TABLE = "clp_dimgroup_index";
  public static final String MEASUREMENT_PANEL_TABLE_NAME = "clp_measurement_panel";
  public static final String DIMGROUP_INDEX_TABLE_NAME = "clp_dimgroup_index";
  public static final String PANEL_META_TABLE = "panel_meta";
  public static final String ADW_PARTNER_MEASUREMENT_TABLE = "adw_partner_measurement";
  public static final String CLP_PARTNER_MEASUREMENT_TABLE = "clp_partner_measurement";
  public static final String APT_DEVICE_TABLE_NAME = "apt_d_device";
  public static final String DIMENSION_USERS_TABLE_NAME = "clp_dimension_users";
  public static final String DIMENSION_METRICS_TABLE_NAME =
      "clp_dimension_metrics";

  public static final String INBOUND_PARTNER_TABLE_NAME = "clp_partner_inbound";
  public static final String REPORT_TABLE_NAME = "clp_report";
  public static final String REPORT_PARTNER_TABLE_NAME = "clp_partner_report";
  public static final String LIFT_REPORT_PARTNER_TABLE_NAME = "clp_partner_lift_report";
  public static final String D_DEMAND_TABLE_NAME = "d_demand";

  /**
   * The partition filter for selecting the measurement data
   */
  public static final String MEASUREMENT_SETUP_FILTER = "clp.measurementPartitionFilter";

  /**
   * The closed-loop type for the lift analysis
   */
  public static final String CLOSED_LOOP_TYPE = "Cohort Conversion";

  /**
   * The parameters for specifying the source root and target root inside json config
   */
  public static final String SOURCE_ROOT = "sourceRoot";
  /**
   * Read as a key inside the json config, not as a "clp." configuration property.
   */
  public static final String TARGET_ROOT = "targetRoot";


  ////////////////////////////////
  // Partner and apt sql table related
  ////////////////////////////////
  // Parameterized list of partners
  public static final String PARTNERS = "clp.partners";

  /**
   * The smart filename to locate sqlitedb in distributed cache lookup
   */
  public static final String LOOKUP_SQLITEDB = "clp.outbound_lookup_db";
  /**
   * Fixed file name of the outbound lookup sqlite database; LOOKUP_SQLITEDB is the configuration
   * key used to locate it in the distributed cache.
   */
  public static final String OUTBOUND_LOOKUP_SQLITE_FILE = "OutboundLookup.db";

  /**
   * File name and configuration key of the closed loop sqlite database.
   */
  public static final String CLOSED_LOOP_SQLITE_FILE = "ClosedLoop.db";
  public static final String CLOSED_LOOP_SQLITE_FILE_PARAM = "clp.closed_loop_db";

  /**
   * Each lookalike group pairs a table name, its sqlite file name and the configuration key for
   * that file.
   */
  public static final String LOOKALIKE_ORDER_TABLE_NAME = "clp_lookalike_order_details";
  public static final String LOOKALIKE_ORDER_SQLITE_FILE = "LookalikeOrder.db";
  public static final String LOOKALIKE_ORDER_SQLITE_FILE_PARAM = "clp.lookalike_order_db";

  public static final String LOOKALIKE_COHORT_TABLE_NAME = "clp_lookalike_cohort_details";
  public static final String LOOKALIKE_COHORT_SQLITE_FILE = "LookalikeCohort.db";
  public static final String LOOKALIKE_COHORT_SQLITE_FILE_PARAM = "clp.lookalike_cohort_db";


  /**
   * The mapper type for merchant data
   */
  // @formatter:off
  public static final int MAPPER_TYPE_EVENT = 1;
  /**
   * MAPPER_TYPE_EVENT and MAPPER_TYPE_PANEL form one numbering and the online, offline and index
   * urn types form another; both use 1 and 2, so compare a value only within its own group.
   */
  public static final int MAPPER_TYPE_PANEL = 2;
  // @formatter:on

  public static final int MAPPER_TYPE_ONLINE = 0;
  /**
   * MAPPER_TYPE_OFFLINE and MAPPER_TYPE_EVENT are both 1, so a check against one also matches the
   * other.
   */
  public static final int MAPPER_TYPE_OFFLINE = 1;
  public static final int MAPPER_TYPE_INDEX_URN = 2;


  // @formatter:off
  public static final String CNP = "CNP";
  public static final String CP = "CP";
  // @formatter:on

  /**
   * External partner specified for identifying payload from inbound partners
   */
  public static final String INBOUND_EXTERNAL_PARTNER = "clp.ext_partner";

  /**
   * The segmentation threshold for inbound segments.
   */
  public static final String SEGMENT_THRESHOLD = "clp.segment_threshold";
  /**
   * Used when SEGMENT_THRESHOLD is not set in the configuration.
   */
  public static final int DEFAULT_SEGMENT_THRESHOLD = 250;


  /**
   * Fixed count of 1000 users with no configuration key.
   */
  public static final int USER_DIMENSION_THRESHOLD = 1000; // 1K users

/**
 * Default oldest retention date in days
 */
public static final int DEFAULT_OLDEST_RETENTION_DAY = 150; 
  // @formatter:off
  public static final String LIFETIME_EVENTS_RETENTION = "clp.lifetime_events_retention";
  // @formatter:on

  public static final String MAX_SID_COUNT = "clp.lookalike.max_sid_count";

  /**
   * Configuration keys for the lookalike frequency; the refresh window key is defined further
   * down.
   */
  public static final String CLOSED_LOOP_LOOKALIKE_FREQ = "clp.lookalike.frequency";

  /**
   * DUMMY_PANEL and DUMMY_URN both hold "ALL" and are told apart only by the field they fill.
   */
  public static final String DUMMY_PANEL = "ALL";

  public static final String DUMMY_URN = "ALL";

  /**
   * Path segment for all exposed users, as opposed to MATCHED_EXPOSED_PATH for matched users only.
   */
  public static final String ALL_EXPOSED_PATH = "all";

  public static final String MATCHED_EXPOSED_PATH = "matched";

  // @formatter:off
  public static final String CLOSED_LOOP_LOOKALIKE_REFRESH_WINDOW =
      "clp.lookalike.refresh_window";
  // @formatter:on

  private ClosedLoopConstants() {

  }
}
