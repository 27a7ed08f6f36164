/*
 * Runs a Hadoop MapReduce job that joins, per index value, one row of online dimension metrics
 * with the CP and CNP offline rows from a partner's inbound table for a single date. Each of the
 * two mappers reads HCatalog records, validates every column it needs and emits a payload keyed by
 * the index, tagged with its source. The reducer merges the payloads of one index into two
 * parallel records. It writes them only when the online row and at least one offline channel are
 * present: one record goes to the clp_partner_report table partition and the other becomes a line
 * in a "csv" named output. run wires inputs, outputs and compression together, and main launches
 * it through ToolRunner.
 */
package com.yahoo.adw.closed_loop.inbound_feed;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;
import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.common.MRUtils;
import com.yahoo.adw.closed_loop.dimension.ClpReport;
import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.dimension.InboundFeedPayload;
import com.yahoo.adw.closed_loop.dimension.Metrics;
import com.yahoo.adw.closed_loop.dimension.OfflineMetrics;
import com.yahoo.adw.closed_loop.hcat.ClpReportRecord;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hive.hcatalog.data.DefaultHCatRecord;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hive.hcatalog.mapreduce.OutputJobInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements Tool so that ToolRunner can apply generic command-line options to the Configuration
 * returned by getConf before run is called.
 */
public class InboundFeed extends Configured implements Tool {

	/**
	 * Maps each column read from the inbound table to its name; the declaration order here sets
	 * the order of the column list that run builds for that input.
	 */
	enum ClpInboundView{
		INDEX("index"),
		CHANNEL("channel"),
	    STATUS_CODE("status_code"), 
	    TRANSACTION_CNT("transaction_cnt"),
	    TRANSACTION_AMT_USD("transaction_amt_usd"), 
	    TRANSACTOR_CNT("transactor_cnt");

		private final String tableColumnName;

		private ClpInboundView(String colName) {
			tableColumnName = colName;
		}

		String getName() { 
			return tableColumnName;
		}
	};

	/**
	 * Maps each column requested from the dimension metrics table to its name; run joins these
	 * names, in declaration order, into the projection for that input.
	 */
	enum DimensionMetricsView{
		AD_SYSTEM_ID("ad_system_id"),
	    ORDER_ID("order_id"),
	    RECENCY("recency"),
	    LINE_ID("line_id"),
	    AD_ID("ad_id"),
	    EXCHANGE_ID("exchange_id"),
	    AGE_GROUP("age_group"),
	    GENDER_ID("gender_id"),
	    FREQUENCY("frequency"),
	    DEVICE_TYPE_ID("device_type_id"),
	    SEGMENT_ID("segment_id"),
		INDEX("index"),
		COUNT("count"),
	    M_IMPRESSIONS("m_impressions"),
		M_CLICKS("m_clicks"),
		M_REVENUE("m_revenue"),
		U_IMPRESSIONS("u_impressions"),
		U_CLICKS("u_clicks"),
		U_REVENUE("u_revenue");

		private final String tableColumnName;

		private DimensionMetricsView(String colName) {
			tableColumnName = colName;
		}

		String getName() { 
			return tableColumnName;
		}
	};
	
	private final static Logger log =
	LoggerFactory.getLogger(InboundFeed.class);

	/**
	 * Turns one inbound row into a payload that carries channel, status code and offline metrics.
	 * DimKey and Metrics get newly constructed defaults because the reducer reads only those three
	 * parts from offline payloads.
	 */
	public static class OfflineMetricsMapper 
	extends Mapper<WritableComparable, HCatRecord, LongWritable, InboundFeedPayload>{

		/**
		 * Set once per task in setup and used by every getter below to resolve column names to
		 * positions.
		 */
		HCatSchema schema = null;
		/**
		 * Package-private overload that sets the schema directly; the framework itself calls only
		 * the Context overload.
		 */
		void setup(HCatSchema tableSchema) {
			schema = tableSchema;
		}

		@Override
		public void setup(Context context) throws IOException {
			try {
				// Reads the input table schema from the task configuration, so each column lookup
				// in map depends on this having run first.
				schema = HCatInputFormat.getTableSchema(context.getConfiguration());
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		public void map(WritableComparable mapKey, HCatRecord record, Context context
				) throws IOException, InterruptedException {
			// Every rejected record bumps exactly one "Invalid Records" counter. So Input Records
			// minus the sum of those counters equals the number of payloads emitted.
			context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Input Records").increment(1);
			// The index is the join key shared with the online mapper; without it the record
			// cannot be matched and is dropped.
			Long longValue = record.getLong(ClpInboundView.INDEX.getName(), schema);
			if (longValue == null) {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - index").increment(1);
				return;
			}
			final LongWritable key = new LongWritable(longValue);
			final InboundFeedPayload payload = new InboundFeedPayload();
			
			payload.setDimKey(Constructors.newDimKey());
			payload.setMetrics(Constructors.newMetrics());
			// The source tag is what the reducer branches on, so it must be set on every emitted
			// payload.
			payload.setSource(ClosedLoopConstants.MAPPER_TYPE_OFFLINE);
			
			// Columns are checked one by one and the first null drops the record, so only that
			// first missing column is counted even if later ones are also null.
			String stringValue = record.getString(ClpInboundView.CHANNEL.getName(), schema);
			if (stringValue == null) {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - channel").increment(1);
				return;
			}			
			payload.setChannel(stringValue);
			
			Byte byteValue = (record.getByte(ClpInboundView.STATUS_CODE.getName(), schema));
			if (byteValue == null)  {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - statusCode").increment(1);
				return;
			}
			payload.setStatusCode(byteValue);
			
			// Attached before its fields are filled; if a later column is null the whole payload
			// is discarded, so a partly filled object never leaves the mapper.
			OfflineMetrics offlineMetrics = Constructors.newOfflineMetrics();
			payload.setOfflineMetrics(offlineMetrics);
			
			longValue = record.getLong(ClpInboundView.TRANSACTION_CNT.getName(), schema);
			if (longValue == null) {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - transactionCnt").increment(1);
				return;
			}
			offlineMetrics.setTransactionCnt(longValue);
			
			Double doubleValue = record.getDouble(ClpInboundView.TRANSACTION_AMT_USD.getName(), schema);
			if (doubleValue == null) {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - transactionAmtUsd").increment(1);
				return;
			}
			offlineMetrics.setTransactionAmtUsd(doubleValue);

			longValue = record.getLong(ClpInboundView.TRANSACTOR_CNT.getName(), schema);
			if (longValue == null) {
				context.getCounter(OfflineMetricsMapper.class.getSimpleName(), "Invalid Records - transactorCnt").increment(1);
				return;
			}
			offlineMetrics.setTransactorCnt(longValue);

			// Reached only when all six columns were non-null.
			context.write(key, payload);
		}
	}

	/**
	 * Turns one dimension metrics row into a payload carrying DimKey and Metrics, keyed by the
	 * same index column as the offline mapper.
	 */
	public static class OnlineMetricsMapper 
	extends Mapper<WritableComparable, HCatRecord, LongWritable, InboundFeedPayload>{

		HCatSchema schema = null;
		
		void setup(HCatSchema tableSchema) {
			schema = tableSchema;
		}

		@Override
		public void setup(Context context) throws IOException {
			try {
				schema = HCatInputFormat.getTableSchema(context.getConfiguration());
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}

		public void map(WritableComparable mapKey, HCatRecord record, Context context
				) throws IOException, InterruptedException {
			context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Input Records").increment(1);
			Long longValue = record.getLong(DimensionMetricsView.INDEX.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - index").increment(1);
				return;
			}
			final LongWritable key = new LongWritable(longValue);
			final InboundFeedPayload payload = new InboundFeedPayload();
			
			// Empty channel, zero status code and empty offline metrics are placeholders. The
			// reducer ignores them for online payloads, but they give the payload a value in every
			// part.
			payload.setChannel("");
			payload.setStatusCode((byte)0);
			payload.setOfflineMetrics(Constructors.newOfflineMetrics());
			payload.setSource(ClosedLoopConstants.MAPPER_TYPE_ONLINE);
			
			DimKey dimKey = Constructors.newDimKey();
			payload.setDimKey(dimKey);
			
			// Eleven dimension columns and six metric columns are checked in turn; any null one
			// drops the record and counts under that column's name.
			Integer intValue = record.getInteger(DimensionMetricsView.AD_SYSTEM_ID.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - ad_system_id").increment(1);
				return;
			}
			dimKey.setAdSystemId( intValue );
			
			longValue = record.getLong(DimensionMetricsView.ORDER_ID.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - order_id").increment(1);
				return;
			}
			dimKey.setOrderId( longValue );
			
			longValue = record.getLong(DimensionMetricsView.LINE_ID.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - line_id").increment(1);
				return;
			}
			dimKey.setLineId( longValue );
			
			longValue = record.getLong(DimensionMetricsView.AD_ID.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - ad_id").increment(1);
				return;
			}
			dimKey.setAdId( longValue );
			
			longValue = record.getLong(DimensionMetricsView.EXCHANGE_ID.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - exchange_id").increment(1);
				return;
			}
			dimKey.setExchangeId( longValue );
			
			intValue = record.getInteger(DimensionMetricsView.AGE_GROUP.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - age_group").increment(1);
				return;
			}
			dimKey.setAgeGroupId( intValue );
			
			intValue = record.getInteger(DimensionMetricsView.GENDER_ID.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - gender_id").increment(1);
				return;
			}
			dimKey.setGenderId( intValue );
			
			intValue = record.getInteger(DimensionMetricsView.DEVICE_TYPE_ID.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - device_type_id").increment(1);
				return;
			}
			dimKey.setDeviceTypeId( intValue );
			
			longValue = record.getLong(DimensionMetricsView.SEGMENT_ID.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - segment_id").increment(1);
				return;
			}
			dimKey.setSegmentId( longValue );
			
			
			intValue = record.getInteger(DimensionMetricsView.FREQUENCY.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - frequency").increment(1);
				return;
			}
			dimKey.setFrequency( intValue );
			
			intValue = record.getInteger(DimensionMetricsView.RECENCY.getName(), schema);
			if (intValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - recency").increment(1);
				return;
			}
			dimKey.setRecency( intValue );
			
			// Same early-return rule as above: a null metric discards the payload, including the
			// DimKey already built.
			Metrics metrics = Constructors.newMetrics();
			payload.setMetrics(metrics);
			
			longValue = record.getLong(DimensionMetricsView.M_IMPRESSIONS.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - m_impressions").increment(1);
				return;
			}
			metrics.setMImpressions(longValue);
			
			longValue = record.getLong(DimensionMetricsView.M_CLICKS.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - m_clicks").increment(1);
				return;
			}
			metrics.setMClicks(longValue);
		
			Double doubleValue = record.getDouble(DimensionMetricsView.M_REVENUE.getName(), schema);
			if (doubleValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - m_revenue").increment(1);
				return;
			}
			metrics.setMRevenue(doubleValue);

			longValue = record.getLong(DimensionMetricsView.U_IMPRESSIONS.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - u_impressions").increment(1);
				return;
			}
			metrics.setUImpressions(longValue);
			
			longValue = record.getLong(DimensionMetricsView.U_CLICKS.getName(), schema);
			if (longValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - u_clicks").increment(1);
				return;
			}
			metrics.setUClicks(longValue);
			
			doubleValue = record.getDouble(DimensionMetricsView.U_REVENUE.getName(), schema);
			if (doubleValue == null) {
				context.getCounter(OnlineMetricsMapper.class.getSimpleName(), "Invalid Records - u_revenue").increment(1);
				return;
			}
			metrics.setURevenue(doubleValue);

			// Emitted only when the index, all dimensions and all metrics were present.
			context.write(key, payload);
		}
	}

	/**
	 * Joins all payloads sharing one index and writes matched results both to the HCatalog output
	 * table and to CSV text.
	 */
	public static class InboundFeedReducer 
	extends Reducer<LongWritable, InboundFeedPayload, WritableComparable, HCatRecord> {
		/**
		 * Holds the "csv" named output registered in run; it must be closed in cleanup or the CSV
		 * files are not completed.
		 */
		private MultipleOutputs mos; 
		
		private String dt;
		private String extPartner;
		private String csvFile;

		@Override
		public void setup(Reducer.Context context) {
			mos = new MultipleOutputs(context);
			// The reducer reads these keys from its own task configuration and fails at startup if
			// any is absent, rather than failing on the first write.
			this.dt = context.getConfiguration().get( "clp.date");
			if (dt == null)
				throw new RuntimeException("date is not set for V2toV1 conversion!");
			this.extPartner = context.getConfiguration().get( "clp.ext_partner");
			if (extPartner == null)
				throw new RuntimeException("clp.ext_partner is not set!");
			// This rename affects only the partner name passed to the CSV builder; the output
			// table partition set in run still uses the value as configured.
			if (this.extPartner.equals("ARGUS"))
				this.extPartner = "Yahoo";
			// Used as the base output path for every CSV line this task writes.
			this.csvFile = context.getConfiguration().get( "clp.clp_report_csv_path");
			if (csvFile == null)
				throw new RuntimeException("CSV output path is not set!");
		}

		@Override
		public void reduce(LongWritable key, Iterable<InboundFeedPayload> values,
				Context context)
				throws IOException, InterruptedException {
			// reportRecord feeds the output table and report feeds the CSV line; both receive the
			// same fields from the same payloads.
			ClpReportRecord reportRecord = new ClpReportRecord();
			ClpReport report = new ClpReport();
			boolean onlineIndexExist = false;
			boolean cpExist = false;
			boolean cnpExist = false;
			// Values for one key arrive in no guaranteed order, so the three flags record which
			// sources were seen; each source fills only its own fields, so order does not change
			// the result.
			for (InboundFeedPayload value : values) {
				if (value.getSource() == ClosedLoopConstants.MAPPER_TYPE_ONLINE) { 
					// {"ad_system_id":1,"order_id":111,"recency":1,"line_id":222,"ad_id":333,"exchange_id":444,"age_group":1,
					//"gender_id":2,"frequency":1,"device_type_id":1,"segment_id":555, ...
					if (onlineIndexExist) {
						// A second online row for the same index fails the task, whereas an
						// offline duplicate is only counted and skipped.
						throw new RuntimeException("Found duplicate index from online feed, index id: " + key);
					}
					onlineIndexExist = true;
					DimKey dimKey = value.getDimKey();
					reportRecord.setAdSystemId( dimKey.getAdSystemId() );
					reportRecord.setOrderId( dimKey.getOrderId() );
					reportRecord.setRecency( dimKey.getRecency() );
					reportRecord.setLineId( dimKey.getLineId() );
					reportRecord.setAdId( dimKey.getAdId() );
					reportRecord.setExchangeId( dimKey.getExchangeId() );
					reportRecord.setAgeGroupId( dimKey.getAgeGroupId() );
					reportRecord.setGenderId( dimKey.getGenderId() );
					reportRecord.setFrequency( dimKey.getFrequency() );
					reportRecord.setDeviceTypeId( dimKey.getDeviceTypeId() );
					reportRecord.setSegmentId( dimKey.getSegmentId() );
					
					report.setAdSystemId( dimKey.getAdSystemId() );
					report.setOrderId( dimKey.getOrderId() );
					report.setRecency( dimKey.getRecency() );
					report.setLineId( dimKey.getLineId() );
					report.setAdId( dimKey.getAdId() );
					report.setExchangeId( dimKey.getExchangeId() );
					report.setAgeGroupId( dimKey.getAgeGroupId() );
					report.setGenderId( dimKey.getGenderId() );
					report.setFrequency( dimKey.getFrequency() );
					report.setDeviceTypeId( dimKey.getDeviceTypeId() );
					report.setSegmentId( dimKey.getSegmentId() );

					Metrics metrics = value.getMetrics();
					reportRecord.setMImpressions(metrics.getMImpressions());
					reportRecord.setMClicks(metrics.getMClicks());
					reportRecord.setMRevenue(metrics.getMRevenue());
					reportRecord.setUImpressions(metrics.getUImpressions());
					reportRecord.setUClicks(metrics.getUClicks());
					reportRecord.setURevenue(metrics.getURevenue());

					// Construct V2 CSV record
					// raw counts
					report.setMImpressions(metrics.getMImpressions());
					report.setMClicks(metrics.getMClicks());
					report.setMRevenue(metrics.getMRevenue());
					report.setUImpressions(metrics.getUImpressions());
					report.setUClicks(metrics.getUClicks());
					report.setURevenue(metrics.getURevenue());
				} else if (value.getSource() == ClosedLoopConstants.MAPPER_TYPE_OFFLINE) {
					// process raw conversion metrics: cp or cnp metrics
					OfflineMetrics offlineMetrics = value.getOfflineMetrics();
					// "cp_status_code":0,"cp_transaction_cnt":0,"cp_transaction_amt_usd":0.0,"cp_transactor_cnt":0,
					// "cnp_status_code":0,"cnp_transaction_cnt":0,"cnp_transaction_amt_usd":0.0,"cnp_transactor_cnt":0,
					String channel = value.getChannel();
					// The channel match ignores case, so "cp" and "Cp" both count as CP. Any value
					// other than CP or CNP fails the task.
					if (channel.equalsIgnoreCase("CP")) {
						if (cpExist) {
							context.getCounter(InboundFeedReducer.class.getSimpleName(), "Duplicate offline cp index").increment(1);
							// Only the first CP payload seen is kept. Since value order is not
							// fixed, which duplicate survives is not determined by the data.
							continue;
						}
						cpExist = true;
						reportRecord.setCpStatusCode(value.getStatusCode());
						reportRecord.setCpTransactionCnt(offlineMetrics.getTransactionCnt());
						reportRecord.setCpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
						reportRecord.setCpTransactorCnt(offlineMetrics.getTransactorCnt());

						report.setCpStatusCode(value.getStatusCode());
						report.setCpTransactionCnt(offlineMetrics.getTransactionCnt());
						report.setCpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
						report.setCpTransactorCnt(offlineMetrics.getTransactorCnt());
					} else if (channel.equalsIgnoreCase("CNP")) {
						if (cnpExist) {
							context.getCounter(InboundFeedReducer.class.getSimpleName(), "Duplicate offline cnp index").increment(1);
							continue;
						}
						cnpExist = true;
						reportRecord.setCnpStatusCode(value.getStatusCode());
						reportRecord.setCnpTransactionCnt(offlineMetrics.getTransactionCnt());
						reportRecord.setCnpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
						reportRecord.setCnpTransactorCnt(offlineMetrics.getTransactorCnt());

						report.setCnpStatusCode(value.getStatusCode());
						report.setCnpTransactionCnt(offlineMetrics.getTransactionCnt());
						report.setCnpTransactionAmtUsd(offlineMetrics.getTransactionAmtUsd());
						report.setCnpTransactorCnt(offlineMetrics.getTransactorCnt());
					} else {
						// An empty channel also lands here, which can happen only for offline
						// payloads, because online ones never reach this branch.
						throw new RuntimeException("Invalid Inbound channel: " + channel);
					}
				} else {
					throw new RuntimeException("Unknown source type: " + value.getSource());
				}
			}
			// For example, an index with one online row and only a CNP row is written with its CP
			// fields left at the new record's defaults. An index with only offline rows, or only
			// an online row, produces nothing.
			if (onlineIndexExist && (cpExist || cnpExist)) { // only write out the ones with index shows up in online dimension metrics table
				context.write(NullWritable.get(), reportRecord);
				// Each written table row has exactly one matching CSV line, built from report with
				// the possibly renamed partner and the run date.
				mos.write("csv", new Text(ClpReportBuilder.getV2CSV(report, extPartner, dt)), NullWritable.get(), csvFile);
			}
		}

		@Override
		public void cleanup(Reducer.Context context)
				throws IOException, InterruptedException {
			// Closing the named outputs flushes and finalizes the CSV files; skipping it would
			// leave them incomplete.
			super.cleanup(context);
			mos.close();
		}
	}

	/**
	 * Configures the two HCatalog inputs, the reducer, the table output and the CSV named output,
	 * then blocks until the job ends.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();

		// Gzip compression applies to file outputs such as the CSV named output; arguments parsed
		// below can override these defaults.
		conf.set("mapreduce.output.fileoutputformat.compress", "true");
		conf.set("mapreduce.output.fileoutputformat.compress.type", "BLOCK");
		conf.set("mapreduce.output.fileoutputformat.compress.codec", "org.apache.hadoop.io.compress.GzipCodec");

		// When the launching environment provides a token file, the job is pointed at it so those
		// credentials carry over to the tasks.
		if (System.getenv("HADOOP_TOKEN_FILE_LOCATION") != null) {
			conf.set("mapreduce.job.credentials.binary", System.getenv("HADOOP_TOKEN_FILE_LOCATION"));
		}

		// Arguments are applied after the defaults above, so they can override the compression
		// settings, and before the required-key checks, so they can supply clp.database, clp.date
		// or clp.ext_partner.
		for (String arg : args) {
			MRUtils.UpdateConfiguration(conf, arg);
		}

		// The database, date and partner are all required because they name the input partitions
		// and the output partition.
		String db = conf.get("clp.database");
		if (db == null)
			throw new RuntimeException("clp.database is not set!");
		
		String dt = conf.get("clp.date");
		if (dt == null)
			throw new RuntimeException("clp.date is not set!. -Dclp.date=YYYYMMDD");
		
		String extPartner = conf.get("clp.ext_partner");
		if (extPartner == null)
			throw new RuntimeException("clp.ext_partner is not set!. -Dclp.ext_partner=<ExtPartner>");
		
		// The job name can be supplied through mapreduce.job.name; otherwise it is
		// "ClpInboundFeed_" followed by the partner.
		Job job = Job.getInstance(conf, conf.get("mapreduce.job.name", "ClpInboundFeed_" + extPartner));
		job.setJarByClass(InboundFeed.class);

		// Builds a comma-separated list without a leading comma, since the separator is added only
		// once the string is non-empty, e.g. "ad_system_id,order_id,recency,...".
		String columns = "";
		for (DimensionMetricsView col : DimensionMetricsView.values()) {
			columns += columns.isEmpty() ? col.getName() : "," + col.getName();
		}
		// Reads only the requested date's partition, in the form dt = '<date>', and routes these
		// splits to OnlineMetricsMapper.
		HCatMultipleInputFormat.addInput(job, db, "clp_dimension_metrics", "dt = '" + dt + "'", columns, OnlineMetricsMapper.class);
		
		columns = "";
		for (ClpInboundView col : ClpInboundView.values()) {
			columns += columns.isEmpty() ? col.getName() : "," + col.getName();
		}
		// Filters on both date and partner, so the offline side holds only the configured
		// partner's rows for that day.
		HCatMultipleInputFormat.addInput(job, db, "clp_partner_inbound", "dt = '" + dt + "' and ext_partner = '" + extPartner + "'", columns, OfflineMetricsMapper.class);
		job.setInputFormatClass(HCatMultipleInputFormat.class);

		job.setMapOutputKeyClass(LongWritable.class);
		job.setMapOutputValueClass(InboundFeedPayload.class);
		// Uses 64 reducers unless mapreduce.reduce.tasks is set; every payload for one index
		// reaches the same reducer either way.
		job.setNumReduceTasks(conf.getInt("mapreduce.reduce.tasks", 64));

		job.setReducerClass(InboundFeedReducer.class);
		// The reducer always writes a NullWritable key; only the HCatRecord value carries data.
		job.setOutputKeyClass(WritableComparable.class);
		job.setOutputValueClass(DefaultHCatRecord.class);

		HashMap<String, String> partitions =  new HashMap<String, String>(2);
		partitions.put( "dt" , dt);
		partitions.put( "ext_partner" , extPartner);
		// Writes into the partition named by dt and the partner as configured, without the rename
		// the reducer applies for CSV.
		OutputJobInfo outputJobInfo = OutputJobInfo.create(db, "clp_partner_report", partitions);
		HCatOutputFormat.setOutput(job, outputJobInfo);
		// The write schema is the output table's own schema, so the fields of ClpReportRecord must
		// line up with that table's columns.
		HCatSchema schema = HCatOutputFormat.getTableSchema(job.getConfiguration());
		HCatOutputFormat.setSchema(job.getConfiguration(), schema);
		job.setOutputFormatClass(HCatOutputFormat.class);

		// The name "csv" must match the one the reducer passes to mos.write, or those writes fail.
		MultipleOutputs.addNamedOutput(job, "csv", TextOutputFormat.class, Text.class, NullWritable.class);

		// Submitting first makes the tracking URL available to print before waitForCompletion
		// blocks to monitor the job.
		job.submit();  
		System.out.println("Job tracking URL: " + job.getTrackingURL());
		boolean completion = job.waitForCompletion(true);
		if (completion) {
			System.out.println("Job history URL: " + job.getHistoryUrl());
			return 0;
		}
		// A failed job throws instead of returning a nonzero code, so run returns only 0.
		throw new Exception(job.getJobName() + "Status :" + job.isSuccessful());
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic -D options to the configuration before run sees it; the
		// process exits with 0 on success, and a failure surfaces as an exception from run.
		int exitCode = ToolRunner.run(new InboundFeed(), args);
		System.exit(exitCode);
	}

}
