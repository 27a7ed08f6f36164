/*
 * Base mapper shared by every table-specific mapper. setup loads the input table's HCatalog
 * schema, then subclasses set sqliteTable and columns, and map converts each record into a
 * SqlitePayload written under the table name. Subclasses must call super.setup before they use
 * hcatSchema.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.HCatMultipleInputFormat;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.log4j.Logger;

public abstract class Mapper
		extends
		org.apache.hadoop.mapreduce.Mapper<WritableComparable, HCatRecord, Text, SqlitePayload> {
	protected final Logger logger = Logger.getLogger(getClass());
	protected String sqliteTable;
	protected ArrayList<String> columns;
	protected HCatSchema hcatSchema;
	public static final String COUNTER_GROUP = "SQLITE_MAPPER";
	
	public void map(WritableComparable Lines, HCatRecord hcatRecord,
			Context context) throws IOException, InterruptedException {
		// Counts records per target table under the SQLITE_MAPPER group.
		context.getCounter(COUNTER_GROUP, sqliteTable).increment(1);

		// Keying by table name makes the reduce side receive each table's rows grouped together.
		Text key = new Text(sqliteTable);
		HCatRecord2SqliteRecord hcat2sqlite = new HCatRecord2SqliteRecord();
		ArrayList<SqliteValue> values = hcat2sqlite.get(
				hcatSchema, hcatRecord, columns);
		SqlitePayload payload = new SqlitePayload();
		payload.setFields(values);
		context.write(key, payload);
	}

	@Override
	public void setup(Context context) throws IOException,
			InterruptedException {
		this.hcatSchema = HCatMultipleInputFormat.getTableSchema(context
				.getConfiguration());
	}

	@Override
	public void cleanup(Context context) throws IOException,
			InterruptedException {
		super.cleanup(context);
	}
}
