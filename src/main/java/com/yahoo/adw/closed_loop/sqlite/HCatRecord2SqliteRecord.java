/*
 * Converts selected fields of an HCatalog record into a list of SqliteValue entries. Each entry
 * carries the column name, a type tag and the value as text bytes from Assistant. get() walks the
 * column list in order and calls copyFromHCatRecord once per column, so the output list matches
 * the input list in order and length.
 */
package com.yahoo.adw.closed_loop.sqlite;

import java.util.ArrayList;
import java.util.List;

import org.apache.hive.hcatalog.common.HCatException;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hive.hcatalog.data.schema.HCatSchema;

public class HCatRecord2SqliteRecord {

	public ArrayList<SqliteValue> get(HCatSchema hcatSchema, HCatRecord hCatRecord, List<String> columns) throws HCatException{
		ArrayList<SqliteValue> values = new ArrayList<SqliteValue>();
		SqliteValue sqliteValue;
		for (String column : columns)
		{
			sqliteValue = copyFromHCatRecord(hcatSchema, hCatRecord, column);
			values.add(sqliteValue);
		}
		return values;
	}
	
	/**
	 * The type tag is the HCatalog type name. For example, an INT column holding 7 becomes the
	 * column name, "INT" and the bytes of "7". A null field becomes an empty Buffer.
	 */
	SqliteValue copyFromHCatRecord(HCatSchema hcatSchema, HCatRecord hCatRecord, String column) throws HCatException
	{
		SqliteValue sqliteValue = new SqliteValue();
		sqliteValue.setName(column);
		HCatFieldSchema.Type type = hcatSchema.get(column)
				.getType();
		if (type == HCatFieldSchema.Type.STRING) {
			sqliteValue.setType("STRING");
			String value = hCatRecord.getString(column,
					hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.SMALLINT) {
			sqliteValue.setType("SMALLINT");
			Short value = hCatRecord.getShort(column,
					hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.INT) {
			sqliteValue.setType("INT");
			Integer value = hCatRecord
					.getInteger(column, hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.BIGINT) {
			sqliteValue.setType("BIGINT");
			Long value = hCatRecord
					.getLong(column, hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.DOUBLE) {
			sqliteValue.setType("DOUBLE");
			Double value = hCatRecord
					.getDouble(column, hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.FLOAT) {
			sqliteValue.setType("FLOAT");
			Float value = hCatRecord
					.getFloat(column, hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else if (type == HCatFieldSchema.Type.BOOLEAN) {
			sqliteValue.setType("BOOLEAN");
			Boolean value = hCatRecord
					.getBoolean(column, hcatSchema);
			sqliteValue.setValue(Assistant.getBuffer(value));
		} else {
			// Column types other than the seven handled here, such as DATE or DECIMAL, stop the
			// conversion with a RuntimeException.
			throw new RuntimeException(
					"Unexpected column type " + type);
		}
		return sqliteValue;
	}


}
