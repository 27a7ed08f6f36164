package com.yahoo.adw.closed_loop.sqlite;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.record.Buffer;
import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

/**
 * Writes the rows of one table into a SQLite file on local disk; writeToHdfs copies the file to its
 * output path. Writers of the same task and output file share one local file, so each table's
 * rows are committed as they are written.
 */
public class SqliteRecordWriter extends RecordWriter<Text, SqlitePayload> {

	private final Configuration conf;
	private final Path outputFile;
	private final File localFile;
	private final Connection connection;
	private final PreparedStatement insert;
	private final String[] types;
	private boolean closed = false;

	/**
	 * The schema maps each column name to its HCatalog type name; when createTable is set the
	 * table is created with those columns.
	 */
	public SqliteRecordWriter(TaskAttemptContext context, boolean createTable, Path outputFile, String table,
			LinkedHashMap<String, String> schema) throws IOException, SQLException {
		this.conf = context.getConfiguration();
		this.outputFile = outputFile;
		// The task attempt ID in the name keeps attempts on one host from sharing a local file.
		// Writers of the same attempt and output file share it.
		this.localFile = new File(System.getProperty("java.io.tmpdir"), context.getTaskAttemptID() + "_" + outputFile.getName());

		SQLiteConfig sqliteConfig = new SQLiteConfig();
		// Sync is off because this is a local scratch file that writeToHdfs copies out. An OS
		// crash while writing can leave the file corrupt.
		sqliteConfig.setSynchronous(SQLiteConfig.SynchronousMode.OFF);
		connection = JDBC.createConnection("jdbc:sqlite:" + localFile.getAbsolutePath(), sqliteConfig.toProperties());

		// Keywords such as index can't stand bare as a column name: they take a leading underscore.
		Set<String> keywords = new HashSet<String>(Arrays.asList(connection.getMetaData().getSQLKeywords().toUpperCase().split(",")));
		StringBuilder columns = new StringBuilder();
		StringBuilder params = new StringBuilder();
		// Both types and the column list follow the schema's insertion order. That order must
		// match the payload's field order and the table's columns, since the INSERT names no
		// columns.
		types = schema.values().toArray(new String[0]);
		for (Map.Entry<String, String> column : schema.entrySet()) {
			String name = column.getKey();
			if (keywords.contains(name.toUpperCase()))
				name = "_" + name;
			columns.append(columns.length() == 0 ? "" : ", ").append(name);
			// STRING becomes TEXT; any other type name passes through as the declared column type.
			if (createTable)
				columns.append(" ").append("STRING".equals(column.getValue()) ? "TEXT" : column.getValue());
			params.append(params.length() == 0 ? "?" : ", ?");
		}
		// CREATE TABLE has no IF NOT EXISTS, so only one writer per table may pass createTable.
		if (createTable)
			connection.createStatement().executeUpdate("CREATE TABLE " + table + " (" + columns + ")");
		// With one ? per schema column, e.g. three columns give "VALUES (?, ?, ?)".
		insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + params + ")");
	}

	@Override
	public void write(Text key, SqlitePayload value) throws IOException {
		try {
			// JDBC parameters count from 1, and field i is decoded by type i.
			for (int i = 0; i < types.length; i++)
				insert.setObject(i + 1, decode(types[i], value.getFields().get(i).getValue()));
			insert.executeUpdate();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads a value back from the text that Assistant encoded for its HCatalog type.
	 */
	static Object decode(String type, Buffer value) {
		switch (type) {
		case "STRING": return Assistant.getStringValue(value);
		case "SMALLINT": return Assistant.getShortValue(value);
		case "INT": return Assistant.getIntegerValue(value);
		case "BIGINT": return Assistant.getLongValue(value);
		case "DOUBLE": return Assistant.getDoubleValue(value);
		case "FLOAT": return Assistant.getFloatValue(value);
		case "BOOLEAN": return Assistant.getBoolValue(value);
		// A column of any other type makes every write fail.
		default: throw new IllegalArgumentException("Unexpected column type " + type);
		}
	}

	@Override
	public void close(TaskAttemptContext context) throws IOException {
		try {
			insert.close();
			connection.close();
			// This is set only after both closes succeed, so a failed close leaves isClosed false.
			closed = true;
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void writeToHdfs() throws IOException {
		// This deletes the local file and overwrites any existing output. Call it after close so
		// the connection has released the file.
		outputFile.getFileSystem(conf).copyFromLocalFile(true, true, new Path(localFile.getAbsolutePath()), outputFile);
	}
}
