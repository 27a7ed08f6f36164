/*
 * Validates one row of the outbound feed and holds its user id, dimension group, external partner
 * and bucket for the caller to read. setup must run first to load the input table schema, which
 * extract uses to read each column by the name given in OutboundFeedView. One instance is reused
 * across rows, so the getters reflect the latest extract call.
 */
package com.yahoo.adw.closed_loop.outbound;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.apache.log4j.Logger;

/**
 * Data structure that encapsulates clp_outbound_feed data. 
 *
 */

class OutboundFeedRecord
{
	/**
	 * Maps each field to its table column; DimGroupIndexer also joins these names to choose which
	 * columns to read.
	 */
	public enum OutboundFeedView
	{
		DIMGRP_ID("dimgrp_id"),
		BUCKET("bucket"),
		EXT_PARTNER("ext_partner"),
		EXT_USER_ID("p_val");

		private final String tableColumnName;
		OutboundFeedView(String columnName)
		{
			this.tableColumnName = columnName;
		}
		String getName()
		{
			return this.tableColumnName;
		}
	}
	
	private static final String CounterGroup = "OutboundFeedRecord";
	
	protected final Logger logger = Logger.getLogger(getClass());
	HCatSchema schema = null;

	String urn;
	String dimGroup;
	String extPartner;
	Integer bucket;	
	
	public String getURN()
	{
		return urn;
	}
	
	public String getDimGroup()
	{
		return dimGroup;
	}
	
	public String getExtPartner()
	{
		return extPartner;
	}
	
	public Integer getBucket()
	{
		return bucket;
	}

	/**
	 * Checks run in a fixed order, and the first failure bumps its own counter and returns false.
	 * Fields read before that point hold this row's values, while later ones still hold the
	 * previous row's, so the getters describe the current row only after a true result.
	 */
	public boolean extract(HCatRecord value, Mapper.Context context) throws IOException, InterruptedException
	{
		context.getCounter(CounterGroup, "Records").increment(1);		
	
		urn = value.getString(OutboundFeedView.EXT_USER_ID.getName(), schema);
		if(null == urn || urn.isEmpty())
		{
			context.getCounter(CounterGroup, "EmptyURN").increment(1);		
			return false;			
		}

		dimGroup =  value.getString(OutboundFeedView.DIMGRP_ID.getName(), schema);
		if(null == dimGroup || dimGroup.isEmpty())
		{
			context.getCounter(CounterGroup, "EmptyDimGroupId").increment(1);		
			return false;			
		}


		extPartner = value.getString(OutboundFeedView.EXT_PARTNER.getName(), schema);
		if(null == extPartner || extPartner.isEmpty())
		{
			context.getCounter(CounterGroup, "EmptyExtPartner").increment(1);		
			return false;			
		}

		// a dimension group id needs at least two '_'-separated parts
		String[] dimensions = dimGroup.split("_");
		// For example, ab_cd passes with two parts, while abcd fails, and so does abcd_, because
		// split drops the trailing empty part.
		if (dimensions.length < 2)
		{
			context.getCounter(CounterGroup, "InvalidDimension").increment(1);		
			return false;
		}
		
		// Bucket is read as an Integer, and a null value rejects the row.
		bucket = value.getInteger(OutboundFeedView.BUCKET.getName(), schema);
		if (null == bucket)
		{
			context.getCounter(CounterGroup, "NullBucket").increment(1);		
			return false;			
		}

		return true;
	}
	
	public void setup(Mapper.Context context) throws IOException
	{
		try
		{
			schema = HCatInputFormat.getTableSchema(context.getConfiguration());
		}
		catch (IOException ioe)
		{
			logger.error("Fail to get table schema");
			throw new RuntimeException(ioe);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
