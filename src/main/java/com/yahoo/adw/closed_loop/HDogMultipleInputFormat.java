/*
 * Lets one MapReduce job read a mix of sequence files, Avro files and HCatalog tables, each
 * handled by its own mapper class. addInput and addAvroInput compute the splits of each source and
 * wrap them in HDogMultipleInputSplit, whose column-ids text also serves as a tag: "SEQ", "AVRO",
 * or HCatalog column positions. The wrapped splits go into a static list that getSplits returns.
 * At task time createRecordReader uses the tag to choose a sequence-file, Avro or HCatalog reader
 * and wraps it in a proxy that exposes WritableComparable keys and Writable values. It also stores
 * the mapper name, which DelegatingMapper uses to create and run the real mapper.
 */
package com.yahoo.adw.closed_loop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroKeyInputFormat;
import org.apache.avro.mapreduce.AvroKeyRecordReader;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;

public class HDogMultipleInputFormat extends FileInputFormat<WritableComparable, Writable> {
    /**
     * Configuration key through which createRecordReader passes the split's mapper class name to
     * DelegatingMapper in the same task.
     */
    private static final String DELEGATED_MAPPER_CLASS_NAME = "com.yahoo.adw.hive.HDogMultipleInputFormat.mapper";

    /**
     * Adapts an Avro key reader to this format's key and value types. The framework calls
     * initialize with the wrapping split, so the proxy unwraps it to the FileSplit first.
     */
    public static class AvroRecordProxy<T> extends RecordReader<WritableComparable, Writable> {
        RecordReader<AvroKey<T>, NullWritable> reader;

	/**
	 * Wraps the Avro datum so that it can stand as a WritableComparable key. The datum exists only
	 * in memory: write and readFields do nothing, and compareTo treats every pair as equal.
	 */
	public static class AvroKeyProxy<T> extends AvroKey<T> implements WritableComparable {
            public AvroKeyProxy(AvroKey<T> datum) {
		super(datum.datum());
	    }
            public int compareTo(Object o) {
                return 0;
            }
            public void write(DataOutput out) throws IOException {}

            public void readFields(DataInput in) throws IOException {}
        }
        
        public AvroRecordProxy(RecordReader<WritableComparable, NullWritable> reader) {
            // The reader arrives typed as the generic interface; casting through Object lets it be
            // held as the Avro key reader that createRecordReader built.
            this.reader = (AvroKeyRecordReader<T>)(Object)reader; 
        }
    
        @Override
        public void close() throws IOException {
            this.reader.close();
        }

        @Override
        public WritableComparable getCurrentKey()
        throws IOException, InterruptedException {
            // Every call makes a new wrapper around the reader's current datum.
            return new AvroKeyProxy<T>(this.reader.getCurrentKey());
        }

        @Override
        public Writable getCurrentValue() throws IOException, InterruptedException {
            // Avro key readers yield NullWritable values, so a mapper finds the record in the key.
            return this.reader.getCurrentValue(); 
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return this.reader.getProgress();
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context)
        throws IOException, InterruptedException {
            // The inner reader needs the FileSplit, not the wrapper the framework passes, so it
            // receives the unwrapped split.
            HDogMultipleInputSplit hDogInputSplit = (HDogMultipleInputSplit)split;
            this.reader.initialize(hDogInputSplit.getFileSplit(), context);            
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            return this.reader.nextKeyValue();
        }
    }

    /**
     * Passes every call straight to an HCatalog reader; initialize unwraps the outer split to its
     * HCatSplit.
     */
    public static class HCatRecordProxy extends RecordReader<WritableComparable, Writable> {
        RecordReader<WritableComparable, HCatRecord> reader;
        public HCatRecordProxy(RecordReader<WritableComparable, HCatRecord> hcatReader) {
            this.reader = hcatReader;
        }

        @Override
        public void close() throws IOException {
            this.reader.close();
        }

        @Override
        public WritableComparable getCurrentKey()
        throws IOException, InterruptedException {
            return this.reader.getCurrentKey();
        }

        @Override
        public Writable getCurrentValue() throws IOException, InterruptedException {
            return this.reader.getCurrentValue(); 
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return this.reader.getProgress();
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context)
        throws IOException, InterruptedException {
            HDogMultipleInputSplit hDogInputSplit = (HDogMultipleInputSplit)split;
            this.reader.initialize(hDogInputSplit.getHCatSplit(), context);            
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            return this.reader.nextKeyValue();
        }
    }

    /**
     * Passes every call straight to a sequence-file reader; initialize unwraps the outer split to
     * its FileSplit.
     */
    public static class SEQRecordProxy extends RecordReader<WritableComparable, Writable> {
        RecordReader<WritableComparable, Writable> reader;
        
        public SEQRecordProxy(RecordReader<WritableComparable, Writable> reader) {
            this.reader = reader; 
        }
    
        @Override
        public void close() throws IOException {
            this.reader.close();
        }

        @Override
        public WritableComparable getCurrentKey()
        throws IOException, InterruptedException {
            return this.reader.getCurrentKey();
        }

        @Override
        public Writable getCurrentValue() throws IOException, InterruptedException {
            return this.reader.getCurrentValue(); 
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return this.reader.getProgress();
        }

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context)
        throws IOException, InterruptedException {
            HDogMultipleInputSplit hDogInputSplit = (HDogMultipleInputSplit)split;
            this.reader.initialize(hDogInputSplit.getFileSplit(), context);            
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            return this.reader.nextKeyValue();
        }
    }

    /**
     * Set as the job's mapper by each add method; in each task it builds the mapper named by the
     * split and hands the whole run to it.
     */
    public static class DelegatingMapper<K1, V1, K2, V2> extends Mapper<K1, V1, K2, V2> {
        
        private Mapper<K1, V1, K2, V2> mapper;

        @Override
        protected void setup(Context context) throws IOException,
        InterruptedException {
            HDogMultipleInputSplit inputSplit = (HDogMultipleInputSplit)context.getInputSplit();
            // createRecordReader has already copied the split's mapper class name into the task
            // configuration; if the entry is missing, this is null and Class.forName fails.
            String mapperClassName = context.getConfiguration().get(DELEGATED_MAPPER_CLASS_NAME, null);
            try {
                mapper = (Mapper<K1,V1,K2,V2>) ReflectionUtils.newInstance(Class.forName(mapperClassName), context.getConfiguration());
            } catch (ClassNotFoundException cnfe) {
                throw new RuntimeException(cnfe);
            }
        }
        
        @Override
        public void run(Context context) throws IOException, InterruptedException {
            // The delegate's own run calls its setup, map and cleanup, so this setup only has to
            // create the delegate first.
            setup(context);
            mapper.run(context);
            cleanup(context);
        }
    }

    /**
     * Holds either a FileSplit or an HCatSplit, plus the mapper name and the job info offset. The
     * column-ids text chooses between them: "SEQ" or "AVRO" selects the file split, and any other
     * value selects the HCatalog split. getLength, getLocations, readFields and write all make
     * this same choice.
     */
    public static class HDogMultipleInputSplit extends InputSplit implements org.apache.hadoop.io.Writable {
            
        Text classNameText;
        /**
         * Decides which inner split the other methods use, so it must agree with the constructor
         * that was called.
         */
        Text readColumnsText;  // "SEQ" or "AVRO" for file-based inputs, otherwise HCatalog column ids
        IntWritable jobInfoOffset;
        FileSplit fileSplit;
        HCatSplit hcatSplit;
        
        /**
         * Creates both inner splits so that readFields can fill whichever one the tag it reads
         * first selects.
         */
        public HDogMultipleInputSplit() {
            classNameText = new Text();
            readColumnsText = new Text();
            jobInfoOffset = new IntWritable();
            fileSplit = new FileSplit();
            hcatSplit = new HCatSplit();
        }

        /**
         * Leaves fileSplit null, so the tag passed here must not be "SEQ" or "AVRO", or the
         * methods that check the tag would reach the null split.
         */
        public HDogMultipleInputSplit(HCatSplit split, String className, String readColumnIds,
                int jobInfoOffset) {
            this.classNameText = new Text(className);
            this.readColumnsText = new Text(readColumnIds);
            this.jobInfoOffset = new IntWritable(jobInfoOffset);
            this.hcatSplit = split;
        }
        
        /**
         * Leaves hcatSplit null; the callers pass "SEQ" or "AVRO" so that the file split is the
         * one used.
         */
        public HDogMultipleInputSplit(FileSplit split, String className, String readColumnIds,
                int jobInfoOffset) {
            this.classNameText = new Text(className);
            this.readColumnsText = new Text(readColumnIds);
            this.jobInfoOffset = new IntWritable(jobInfoOffset);
            this.fileSplit = split;
        }

        @Override
        public long getLength() {
            // Length of the active inner split plus the byte lengths of the strings plus 4 bytes
            // for the offset: a 1000-byte sequence-file split with a 30-byte class name reports
            // 1000 + 30 + 3 + 4 = 1037.
            if (readColumnsText.toString().equals("SEQ") || readColumnsText.toString().equals("AVRO")) {
                return this.fileSplit.getLength()
                + this.classNameText.getLength()
                + this.readColumnsText.getLength()
                + 4;
            } else {
                return this.hcatSplit.getLength()
                + this.classNameText.getLength() 
                + this.readColumnsText.getLength()
                + 4;
            }
        }
        
        public String getMapperClassName() {
            return classNameText.toString();
        }
        
        public String getReadColumnIds() {
            return readColumnsText.toString();
        }
        
        public int getJobInfoOffset() {
            return jobInfoOffset.get();
        }

        @Override
        public String[] getLocations() throws IOException, InterruptedException {
            // Reports the hosts of whichever inner split is active.
            if (readColumnsText.toString().equals("SEQ") || readColumnsText.toString().equals("AVRO")) {
                return this.fileSplit.getLocations();
            } else {
                return this.hcatSplit.getLocations();
            }
        }
        
        @Override
        public void readFields(DataInput input) throws IOException {
            classNameText.clear();
            classNameText.readFields(input);
            readColumnsText.clear();
            readColumnsText.readFields(input);
            jobInfoOffset.readFields(input);
            // The tag is read before the inner split, so it decides which format the remaining
            // bytes are parsed as; write emits fields in this same order.
            if (readColumnsText.toString().equals("SEQ") || readColumnsText.toString().equals("AVRO")) {
                this.fileSplit.readFields(input);
            } else {
                this.hcatSplit.readFields(input);
            }
        }

        @Override
        public void write(DataOutput out) throws IOException {
            classNameText.write(out);
            readColumnsText.write(out);
            jobInfoOffset.write(out);
            if (readColumnsText.toString().equals("SEQ") || readColumnsText.toString().equals("AVRO")) {
                this.fileSplit.write(out);
            } else {
                this.hcatSplit.write(out);
            }            
        }
        
        public FileSplit getFileSplit() {
            return this.fileSplit;
        }
        
        public HCatSplit getHCatSplit() {
            return this.hcatSplit;
        }
    }
        
    public RecordReader<WritableComparable, Writable> createRecordReader(
            InputSplit split, TaskAttemptContext taskContext)
    throws IOException, InterruptedException {        
        HDogMultipleInputSplit hDogSplit = (HDogMultipleInputSplit) split;
        // Stored for DelegatingMapper, which runs later in this task and reads the name from the
        // configuration.
        taskContext.getConfiguration().set(DELEGATED_MAPPER_CLASS_NAME, hDogSplit.getMapperClassName());
        String readColumnIds = hDogSplit.getReadColumnIds();
        // Sequence-file and Avro splits need no column or job info settings; they only get a
        // reader over the unwrapped FileSplit.
        if (readColumnIds.equals("SEQ")) {
            SequenceFileInputFormat seqFormat = new SequenceFileInputFormat();
            return new SEQRecordProxy(seqFormat.createRecordReader(hDogSplit.getFileSplit(), taskContext));
        } else if (readColumnIds.equals("AVRO")) {
            AvroKeyInputFormat avroFormat = new AvroKeyInputFormat();
            return new AvroRecordProxy(avroFormat.createRecordReader(hDogSplit.getFileSplit(), taskContext));
        } else {
            // An empty column-ids string tells Hive's column settings to read every column.
            if (readColumnIds.isEmpty()) {
                /* read all columns */
                taskContext.getConfiguration().setBoolean("hive.io.file.read.all.columns", true);
            } else {
                taskContext.getConfiguration().setBoolean("hive.io.file.read.all.columns", false);
                taskContext.getConfiguration().set("hive.io.file.readcolumn.ids", readColumnIds);
            }
            // Restores the job info that addInput saved for this split's table: offset 2 copies
            // mapreduce.lib.hcat.job.info2 into mapreduce.lib.hcat.job.info before the HCatalog
            // reader is made.
            int jobInfoOffset = hDogSplit.getJobInfoOffset();
            taskContext.getConfiguration().set("mapreduce.lib.hcat.job.info", 
                    taskContext.getConfiguration().get("mapreduce.lib.hcat.job.info" + jobInfoOffset));
            HCatInputFormat hcatFormat = new HCatInputFormat();
            try {
                // The proxy's initialize unwraps the split again when the framework later calls it
                // with the outer split.
                return new HCatRecordProxy(hcatFormat.createRecordReader(hDogSplit.getHCatSplit(), taskContext));
            } catch (InterruptedException ie) {
                throw new RuntimeException(ie);
            }
        }
    }
    
    /**
     * Static, and started anew for each job that adds input; mapCount counts only HCatalog inputs.
     */
    public static ArrayList<InputSplit> inputSplits = null;
    /**
     * Counts HCatalog tables only. File inputs use offset -1 and leave it unchanged, so the
     * HCatalog keys stay numbered 0, 1, 2 even when file inputs come between them.
     */
    public static int mapCount = 0;
    private static Job inputJob = null;

    public static void addInput(Job job, Path path, Class<? extends Mapper> mapper) throws IOException {
        // A new list is started when none exists or when a different Job instance calls, which
        // drops the splits of any earlier job.
        if (inputSplits == null || inputJob != job) {
            job.setMapperClass(DelegatingMapper.class);
            inputSplits = new ArrayList<InputSplit>();
            mapCount = 0;
            inputJob = job;
        }        
        // A separate Job holds the path, so listing the files adds no input paths to the real
        // job's configuration.
        Job localJob = new Job();
        SequenceFileInputFormat.setInputPaths(localJob, path);
        SequenceFileInputFormat seqFormat = new SequenceFileInputFormat();
        List<InputSplit> splits = seqFormat.getSplits(localJob);
        for(InputSplit split : splits) {
            HDogMultipleInputSplit mapSplit = new HDogMultipleInputSplit((FileSplit)split, 
                    mapper.getName(), 
                    "SEQ", -1);
            HDogMultipleInputFormat.inputSplits.add(mapSplit);
        }
    }
    
    public static void addAvroInput(Job job, Path path, Class<? extends Mapper> mapper) throws IOException {
        
        if (inputSplits == null || inputJob != job) {
            job.setMapperClass(DelegatingMapper.class);
            inputSplits = new ArrayList<InputSplit>();
            mapCount = 0;
            inputJob = job;
        }        
        // A separate Job holds the path, so the real job's input paths stay unchanged.
        Job localJob = new Job();
        AvroKeyInputFormat.setInputPaths(localJob, path);
        AvroKeyInputFormat avroFormat = new AvroKeyInputFormat();
        List<InputSplit> splits = avroFormat.getSplits(localJob);
        for(InputSplit split : splits) {
            HDogMultipleInputSplit mapSplit = new HDogMultipleInputSplit((FileSplit)split, 
                    mapper.getName(), 
                    "AVRO", -1);
            HDogMultipleInputFormat.inputSplits.add(mapSplit);
        }
    }

    public static void addInput(Job job, String database, String table, String filter, Class<? extends Mapper> mapper) {
        addInput(job, database, table, filter, null, mapper);
    }
    
    public static void addInput(Job job, String database, String table, String filter, String readColumnNames, Class<? extends Mapper> mapper) {
        
        if (inputSplits == null || inputJob != job) {
            job.setMapperClass(DelegatingMapper.class);
            inputSplits = new ArrayList<InputSplit>();
            mapCount = 0;
            inputJob = job;
        }
        
        try {
            HCatInputFormat hcatInputFormat = new HCatInputFormat();
            // setInput writes this table's job info into the job configuration; getSplits reads
            // it, and it is moved to a numbered key below.
            HCatInputFormat.setInput(job, database, table, filter);
            List<InputSplit> splits = hcatInputFormat.getSplits(job);
            String readColumnIds = "";
            if (readColumnNames != null && !readColumnNames.isEmpty()) {                
                // The TreeSet sorts the positions and drops duplicates: names "b,a", with a at
                // position 0 and b at position 1, give "0,1".
                TreeSet<Integer> colIds = new TreeSet<Integer>();
                String [] readcolumns = readColumnNames.split(",");
                HCatSchema schema = HCatInputFormat.getTableSchema(job.getConfiguration());
                for (int i = 0; i < readcolumns.length; i++) {
                    Integer position = schema.getPosition(readcolumns[i]);
                    if (null == position) {
                        throw new RuntimeException("No such column " 
                                + readcolumns[i]
                                                      + " in the table "
                                                      + table);
                    }
                    colIds.add(schema.getPosition(readcolumns[i]));
                }
                readColumnIds = "";
                for (Integer id: colIds) {
                    if (readColumnIds.isEmpty()) {
                        readColumnIds += id;
                    } else {
                        readColumnIds += "," + id;
                    }
                }
            } else {
                readColumnIds = "";
            }
            
            // Saves this table's job info under a key ending in mapCount, then blanks the shared
            // key, so each table keeps its own entry for createRecordReader.
            String hcatKeyJobInfo = job.getConfiguration().get("mapreduce.lib.hcat.job.info");
            job.getConfiguration().set("mapreduce.lib.hcat.job.info" + HDogMultipleInputFormat.mapCount, hcatKeyJobInfo);
            job.getConfiguration().set("mapreduce.lib.hcat.job.info", "");
            
            for (InputSplit split : splits) {
                HDogMultipleInputSplit mapSplit = new HDogMultipleInputSplit((HCatSplit)split, mapper.getName(),
                                              readColumnIds,
                                              HDogMultipleInputFormat.mapCount);
                HDogMultipleInputFormat.inputSplits.add(mapSplit);
            }
            // Incremented only after every split of this table has the current offset, so the
            // offsets and the saved keys stay in step.
            HDogMultipleInputFormat.mapCount++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch(InterruptedException ie) {
            throw new RuntimeException(ie);
        }       
    }
    
    public List<InputSplit> getSplits(JobContext jobContext) {
        // Ignores the context and returns the static list that the add methods filled in this JVM;
        // the result is null if none of them was called here.
        return HDogMultipleInputFormat.inputSplits;
    }
}
