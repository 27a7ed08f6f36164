/*
 * Passes each SqlitePayload grouped under a table-name key straight to the job output, counting
 * each one in the SQLITE_REDUCER group under that table's name. After the key's last value, it
 * asks SqliteFileOutputFormat to close the writer it holds for that table.
 */
package com.yahoo.adw.closed_loop.sqlite;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;

public class Reducer extends org.apache.hadoop.mapreduce.Reducer<Text, SqlitePayload, Text, SqlitePayload>
{
	protected final Logger logger = Logger.getLogger(getClass());
	
	public static final String COUNTER_GROUP = "SQLITE_REDUCER"; 

	@Override
    	public void reduce(Text key, Iterable<SqlitePayload> values, Context context) 
    			throws IOException, InterruptedException {
		
		/* just write payloads */
		for(SqlitePayload value : values) {
			context.write(key, value);
			
			// There is one counter per key string, so the counts add up per table.
			context.getCounter(COUNTER_GROUP, key.toString()).increment(1);
		}
		
		/* close the writer for this table */
		SqliteFileOutputFormat.closeGivenWriter(key.toString(), context);
    	}
	
	@Override
	public void setup(Context context) 
			throws IOException, InterruptedException {
		super.setup(context);
	}
	
	@Override
	public void cleanup(Context context) 
			throws IOException, InterruptedException {
		
		super.cleanup(context);
	}
}
