/*
 * Writes (table name, payload) records through one SqliteRecordWriter per table name, kept in
 * static fields that every instance in the JVM shares. write() switches the current writer when
 * the key changes, and creates a missing one from the payload's field names and types, with its
 * file under the task attempt directory of a FileOutputCommitter. The committer from
 * getOutputCommitter delegates to that FileOutputCommitter, but skips task commit, job commit and
 * job cleanup while any table's map entry is non-null. Only the record writer's close() nulls the
 * entries, then calls writeToHdfs on the last writer it visited. init() must run before write() so
 * that fsCommitter exists, and both getRecordWriter and getOutputCommitter call it.
 */
package com.yahoo.adw.closed_loop.sqlite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.log4j.Logger;

public class SqliteFileOutputFormat extends FileOutputFormat<Text, SqlitePayload> {

	protected final Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Shared by all instances; init() rebuilds it, along with fsCommitter and committerPath, only
	 * when none exists yet or the job's output path differs from committerPath.
	 */
	protected static OutputCommitter committer = null;
	protected static FileOutputCommitter fsCommitter = null;
	protected static Path committerPath = null;
	/**
	 * Used when the configuration has no mapreduce.output.fileoutputformat.outputfile value; every
	 * table's writer gets this same file name.
	 */
	protected static String defaultFileName = "sqlite.db";
	
	/**
	 * Maps a table name to its writer; close() sets each value to null, and the committer's commit
	 * checks wait until every value is null.
	 */
	protected static HashMap<String, RecordWriter> outputWriters = new HashMap<String, RecordWriter>();
	/**
	 * Caches the entry for workTable, so consecutive records of one table skip the map lookup; an
	 * empty workTable means no table is current.
	 */
	protected static RecordWriter writer = null;
	protected static String workTable = "";
	
	/**
	 * Returns true for an empty map as well, so a task that created no writer still passes the
	 * commit checks.
	 */
	private boolean areAllWritersClosed() {
		
		for(Map.Entry<String, RecordWriter> e : outputWriters.entrySet()) {
			if (e.getValue() != null)
				return false;
		}
		
		return true;
	}
	
	private void printStack() {
		// Logs every frame of the calling thread's stack at info level, one line per frame.
		StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
		for(StackTraceElement stack : stackTraces) {
			logger.info("Caller:"+stack.getClassName()+"."+stack.getMethodName()+" "+stack.getFileName()+":"+stack.getLineNumber());
		}
	}
	
	/**
	 * Builds the committer once for each output path; later calls for the same path reuse it.
	 */
	private void init(TaskAttemptContext job) 
			throws IOException {
		
		// Example: a call for /out/a and then one for /out/b in the same JVM replaces
		// committerPath, fsCommitter and committer; a second call for /out/a reuses them.
		if (committer == null || !getOutputPath(job).equals(committerPath)) {
			committerPath = getOutputPath(job);
			
			/* initialize the filesystem committer */
			fsCommitter = new FileOutputCommitter(committerPath, job);
	
			committer = new OutputCommitter() {
		
				@Override
				public void setupJob(JobContext jobContext) 
						throws IOException {
					
					logger.info("SETUP JOB");
					printStack();
					
					fsCommitter.setupJob(jobContext);
					
					logger.info("SETUP JOB - DONE");
				}
		
				@Override
				public void cleanupJob(JobContext jobContext) 
						throws IOException {
					
					logger.info("CLEANUP JOB");
					printStack();
					
					// Job cleanup runs only once close() has nulled every writer entry; otherwise
					// it is only logged.
					if (areAllWritersClosed()) {
						logger.info("CLEANUP JOB - writer is null");
						fsCommitter.cleanupJob(jobContext);
					} else {
						logger.info("CLEANUP JOB - writer is NOT null. skipped cleanup");
					}	
					
					logger.info("CLEANUP JOB - DONE");
				}
		
				@Override
				public void commitJob(JobContext jobContext) 
						throws IOException {
					
					logger.info("COMMIT JOB");
					printStack();
				
					if (areAllWritersClosed()) {
						logger.info("COMMIT JOB - writer is null");
						fsCommitter.commitJob(jobContext);
					} else {
						logger.info("COMMIT JOB - writer is NOT null. skipped commit.");
					}	
					
					logger.info("COMMIT JOB - DONE");
				}
		
				@Override
				public void setupTask(TaskAttemptContext taskContext) 
						throws IOException {
					logger.info("SETUP TASK");
					printStack();
					
					fsCommitter.setupTask(taskContext);
					
					logger.info("SETUP TASK - DONE");
				}
		
				@Override
				public boolean needsTaskCommit(TaskAttemptContext taskContext) 
						throws IOException {
					
					logger.info("NEEDS TASKS COMMIT");
					printStack();
					
					return fsCommitter.needsTaskCommit(taskContext);
				}
		
				@Override
				public void commitTask(TaskAttemptContext taskContext) 
						throws IOException {
					
					logger.info("COMMIT TASK");
					printStack();
					
					if (areAllWritersClosed()) {
						logger.info("COMMIT TASK - writer is null");
						fsCommitter.commitTask(taskContext);
					} else {
						logger.info("COMMIT TASK - writer is NOT null. skipped commit.");
					}
					
					logger.info("COMMIT TASK - DONE");
				}
		
				@Override
				public void abortTask(TaskAttemptContext taskContext) 
						throws IOException {
					logger.info("ABORT TASK");
					printStack();
					
					// The task is aborted in both branches; the writer check changes only the log
					// line.
					if (areAllWritersClosed()) {
						logger.info("COMMIT TASK - writer is null");
						fsCommitter.abortTask(taskContext);
					} else {
						logger.info("COMMIT TASK - writer is NOT null, but aborting");
						fsCommitter.abortTask(taskContext);
					}
					
					logger.info("ABORT TASK - END");
				}
			};
		}
	}
	
	@Override
    	public RecordWriter<Text, SqlitePayload> getRecordWriter(TaskAttemptContext job)
    			throws IOException {

		// init() creates fsCommitter, which write() needs to build the task attempt path.
		init(job);
		
		final TaskAttemptContext localContext = job;
    		return new RecordWriter<Text, SqlitePayload>(){
        		@Override
        		public void write(Text key, SqlitePayload value) 
        				throws IOException, InterruptedException {
        			
        			/* check if a writer for this table has been initialized, otherwise create a new one */
				if (!workTable.equals(key.toString())) {
					workTable = key.toString();
					writer = outputWriters.get(workTable);
				}
				
        			try {
        				
        				if (writer == null) {
        				    	
						String fileName = localContext.getConfiguration().get("mapreduce.output.fileoutputformat.outputfile", defaultFileName);
						// Example: with no configured name, the file is sqlite.db under the task
						// attempt path, for every table.
						Path outputFilePath = new Path(fsCommitter.getTaskAttemptPath(localContext), fileName);	
        					
        					// The column schema comes from the first payload that needs a new
        					// writer for this table; later payloads do not change it.
        					LinkedHashMap<String, String> tableSchema = parseSchema(value.getFields());
        					
                    				writer = new SqliteRecordWriter(localContext, true, outputFilePath, workTable, tableSchema);
                					
                    				outputWriters.put(workTable, writer);
        				}
        				
        			} catch (Exception e) {
        				// Any failure while building the writer, checked or unchecked, reaches the
        				// caller as an IOException.
        				throw new IOException(e);
        			}
        			// Here writer is non-null: it was either found in the map or just created.
        			writer.write(key, value);
        		}

        		@Override
        		public void close(TaskAttemptContext context) 
        				throws IOException, InterruptedException {
        				
        			logger.info("RecordWriter.close(Context context)");
        			printStack();
        			
        			SqliteRecordWriter lastWriter = null;
        			// Closes each still-open writer, then nulls its entry, so that the committer's
        			// commit checks pass afterwards.
        			for (Map.Entry<String, RecordWriter> e : outputWriters.entrySet()) {
        				SqliteRecordWriter writer = (SqliteRecordWriter)e.getValue();
        				
        				if (writer != null && !writer.isClosed())
        					writer.close(context);
        					
        				lastWriter = writer;
        				e.setValue(null);
        			}
        			
        			// Only the writer the loop reached last is asked to writeToHdfs, and which one
        			// that is follows HashMap iteration order.
        			if (lastWriter != null)
        				lastWriter.writeToHdfs();
        			// The next task's first record looks its table up again.
        			writer = null;
        			workTable = "";
        		}
    		};
    	}
	
	/**
	 * Closes the named writer but leaves its map entry non-null, so commits still wait for the
	 * record writer's close(); close() skips writers already closed. An unknown name is ignored.
	 */
	public static void closeGivenWriter(String name, TaskAttemptContext context) 
			throws IOException, InterruptedException {
		RecordWriter writer = outputWriters.get(name);
		
		if (writer == null)
			return;
		
		writer.close(context);
	}
	
	/**
	 * Keeps field order as column order, e.g. (id, INTEGER), (name, TEXT) gives columns id then
	 * name; a repeated name keeps its first position and takes the last type.
	 */
	private LinkedHashMap<String, String> parseSchema(ArrayList<SqliteValue> values) {
		
		LinkedHashMap<String, String> schema = new LinkedHashMap<String, String>();
		
		for(SqliteValue value : values) {
			
			String name = value.getName();
			String type = value.getType();
			
			schema.put(name, type);
		}
		
		return schema;
	}
		
	@Override
	public OutputCommitter getOutputCommitter(TaskAttemptContext job) 
			throws IOException {
		
		// init() runs first, so the returned committer matches this job's output path.
		init(job);
		
		return committer;
	}
}
