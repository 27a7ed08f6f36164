/*
 * Lets one MapReduce job read several HCatalog tables, each handled by its own mapper class. Each
 * addInput call asks HCatalog for the table's splits, tags every split with the mapper class name,
 * the column positions to read and an offset, and appends it to a static list that getSplits
 * returns. The table's job info is moved to a configuration key suffixed with that offset. At task
 * time createRecordReader restores that job info and the column settings, and stores the mapper
 * name, which DelegatingMapper then reads to build and run the real mapper.
 */
package com.yahoo.adw.closed_loop;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hive.hcatalog.mapreduce.HCatSplit;

/**
 * Input format that lets one job read several HCatalog tables, each with its own mapper. Splits
 * are gathered up front by addInput into static state, which starts anew for each job that adds
 * input.
 */
public class HCatMultipleInputFormat extends HCatInputFormat {
    /**
     * Configuration key through which createRecordReader passes the split's mapper class name to
     * DelegatingMapper in the same task.
     */
    private static final String DELEGATED_MAPPER_CLASS_NAME = "com.yahoo.adw.hive.HCatMultipleInputFormat.mapper";
    
    /**
     * Set as the job's mapper by addInput; in each task it builds the mapper named by the split
     * and hands the whole run to it.
     */
    public static class DelegatingMapper<K1, V1, K2, V2> extends Mapper<K1, V1, K2, V2> {
        
        private Mapper<K1, V1, K2, V2> mapper;

        @Override
        protected void setup(Context context) throws IOException,
        InterruptedException {
            HCatMultipleInputSplit inputSplit = (HCatMultipleInputSplit)context.getInputSplit();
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
     * An HCatSplit that also carries the mapper class name, the comma-separated column positions
     * to read (empty means all) and the offset of its table's job info key.
     */
    public static class HCatMultipleInputSplit extends HCatSplit {
        
        Text classNameText;
        Text readColumnsText;
        IntWritable jobInfoOffset;
        
        public HCatMultipleInputSplit() {
            classNameText = new Text();
            readColumnsText = new Text();
            jobInfoOffset = new IntWritable();

        }
        
        public HCatMultipleInputSplit(HCatSplit split, String className, String readColumnIds,
                int jobInfoOffset) {
            super(split.getPartitionInfo(), split.getBaseSplit());
            classNameText = new Text(className);
            readColumnsText = new Text(readColumnIds);
            this.jobInfoOffset = new IntWritable(jobInfoOffset);
        }

        @Override
        public long getLength() {
            // Base length plus the byte lengths of the two strings plus 4 bytes for the int
            // offset: a 1000-byte split with a 20-byte class name and "0,2" reports 1000 + 20 + 3
            // + 4 = 1027.
            return super.getLength() + classNameText.getLength() + readColumnsText.getLength() + 4;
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
        public void readFields(DataInput input) throws IOException {
            // Reads the fields in the same order write emits them: class name, column ids, offset,
            // then the base split. Changing one side alone misaligns the stream.
            classNameText.clear();
            classNameText.readFields(input);
            readColumnsText.clear();
            readColumnsText.readFields(input);
            jobInfoOffset.readFields(input);
            super.readFields(input);
        }

        @Override
        public void write(DataOutput out) throws IOException {
            classNameText.write(out);
            readColumnsText.write(out);
            jobInfoOffset.write(out);
            super.write(out);
        }
        
    }
    
    @Override
    public RecordReader<WritableComparable, HCatRecord> createRecordReader(
            InputSplit split, TaskAttemptContext taskContext)
    throws IOException, InterruptedException {        
        HCatMultipleInputSplit hcatSplit = (HCatMultipleInputSplit) split;
        taskContext.getConfiguration().set(DELEGATED_MAPPER_CLASS_NAME, hcatSplit.getMapperClassName());
        String readColumnIds = hcatSplit.getReadColumnIds();
        if (readColumnIds.isEmpty()) {
            /* read all columns */
            taskContext.getConfiguration().setBoolean("hive.io.file.read.all.columns", true);
        } else {
            taskContext.getConfiguration().setBoolean("hive.io.file.read.all.columns", false);
            taskContext.getConfiguration().set("hive.io.file.readcolumn.ids", readColumnIds);
        }
        // Restores the job info that addInput saved for this split's table, so the base reader
        // sees the right table: offset 1 copies mapreduce.lib.hcat.job.info1 into
        // mapreduce.lib.hcat.job.info.
        int jobInfoOffset = hcatSplit.getJobInfoOffset();
        taskContext.getConfiguration().set("mapreduce.lib.hcat.job.info", 
                taskContext.getConfiguration().get("mapreduce.lib.hcat.job.info" + jobInfoOffset));
        return super.createRecordReader(split, taskContext);
    }
    
    
    /**
     * The splits and offsets of the job that added input last; a job that adds input after
     * another starts them anew.
     */
    public static ArrayList<InputSplit> inputSplits = null;
    /**
     * Number of tables added to the current job so far; it becomes the offset and key suffix for
     * the next table.
     */
    public static int mapCount = 0;
    private static Job inputJob = null;

    public static void addInput(Job job, String database, String table, String filter, Class<? extends Mapper> mapper) {
        addInput(job, database, table, filter, null, mapper);
    }
    
    public static void addInput(Job job, String database, String table, String filter, String readColumnNames, Class<? extends Mapper> mapper) {
        // A new list is started when none exists or when a different Job instance calls, which
        // drops the splits of any earlier job.
        if (inputSplits == null || inputJob != job) {
            // The first call of a job switches it to the delegating mapper. Later calls just add
            // more splits.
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
                // The TreeSet sorts the positions and drops duplicates: names "c,a,c", with a at
                // position 0 and c at position 2, give "0,2".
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
            // key. The first table's job info lands in mapreduce.lib.hcat.job.info0 and the second
            // table's in mapreduce.lib.hcat.job.info1.
            String hcatKeyJobInfo = job.getConfiguration().get("mapreduce.lib.hcat.job.info");
            job.getConfiguration().set("mapreduce.lib.hcat.job.info" + HCatMultipleInputFormat.mapCount, hcatKeyJobInfo);
            job.getConfiguration().set("mapreduce.lib.hcat.job.info", "");
            
            for (InputSplit split : splits) {
                HCatMultipleInputSplit mapSplit = new HCatMultipleInputSplit((HCatSplit)split,
                        mapper.getName(),
                        readColumnIds,
                        HCatMultipleInputFormat.mapCount);
                HCatMultipleInputFormat.inputSplits.add(mapSplit);
            }
            // Incremented only after every split of this table has the current offset, so the
            // offsets and the saved keys stay in step.
            HCatMultipleInputFormat.mapCount++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }       
    }
    
    @Override
    public List<InputSplit> getSplits(JobContext jobContext) {
        // Ignores the context and returns the static list that addInput filled in this JVM; the
        // result is null if addInput was never called here.
        return HCatMultipleInputFormat.inputSplits;
    }
}
