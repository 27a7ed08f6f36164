/*
 * Reads the sid, urn and panel grid name from HCatalog panel id mapping rows and keeps them for
 * the caller, counting records and rejects under one counter group. setup must run first, because
 * extract needs the stored task context and the table schema fetched from the job configuration.
 * After an accepted extract, the three getters return that row's values. The static helpers supply
 * the table name, the column list and a partner filter for reading the table.
 */
package com.yahoo.adw.closed_loop.userevent;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.apache.hive.hcatalog.data.schema.HCatSchema;
import org.apache.hive.hcatalog.mapreduce.HCatInputFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelIdExtractor
{
	private static final Logger log = LoggerFactory.getLogger(PanelIdExtractor.class);

	private static final String COUNTER_GROUP = "PanelIdExtractor";

	public static enum PanelIdFeedView
	{
		SID("sid"),
		URN("urn"),
		PANEL_GRIDNAME("panel_gridname");

	    private final String tableColumnName;

	    PanelIdFeedView(String colName) {
	        this.tableColumnName = colName;
	    }

	    public String getName() {
	        return this.tableColumnName;
	    }

	    /**
	     * Joins the column names in declaration order with commas, giving
	     * "sid,urn,panel_gridname".
	     */
	    public static String getNameList() {
	    	String columns = "";
	        for (PanelIdFeedView col : PanelIdFeedView.values())
	        {
	        	columns = columns + (columns.isEmpty() ? col.getName() : "," + col.getName());
	        }
	        return columns;
	    }
	}

	private HCatSchema schema;
	private String URN;
	private String sid;
	private String panelGridName;

	private Mapper.Context context;

	public static String getTableName()
	{
		return "panel_id_mapping";
	}

	/**
	 * Builds an or-chain with one equality test for each comma-separated partner; "a,b" gives
	 * "ext_partner = 'a' or ext_partner = 'b'".
	 */
	public static String getTableFilter(String partners)
	{
		String filter = "";

		String[] partnerList = partners.split(",");

		for (int i = 0; i < partnerList.length; i++)
		{
			filter = filter + (i > 0 ? " or " : "") + "ext_partner = '" + partnerList[i] + "'";
		}

		return filter;
	}

	/**
	 * Returns false when sid or panel grid name is null or empty. A missing urn is only counted,
	 * and the record is still accepted with an empty urn. Fields from a rejected record may be left
	 * over from this call.
	 */
	public boolean extract(HCatRecord record) throws IOException, InterruptedException
	{
		// Counted on every call, so Records equals the accepted rows plus the EmptySid and
		// EmptyPanelGridName rejects.
		context.getCounter(COUNTER_GROUP, "Records").increment(1);

        // skip records with empty sid
		sid = record.getString(PanelIdFeedView.SID.getName(), schema);
		if (sid == null || sid.isEmpty())
		{
        	context.getCounter(COUNTER_GROUP, "EmptySid").increment(1);
        	return false;
		}

		// Checked only after sid passes, so a row missing both is counted as EmptySid alone.
		panelGridName = record.getString(PanelIdFeedView.PANEL_GRIDNAME.getName(), schema);
		if (panelGridName == null || panelGridName.isEmpty())
		{
        	context.getCounter(COUNTER_GROUP, "EmptyPanelGridName").increment(1);
        	return false;
		}

		URN = record.getString(PanelIdFeedView.URN.getName(), schema);
		if (URN == null || URN.isEmpty())
		{
			context.getCounter(COUNTER_GROUP, "EmptyUrn").increment(1);
			URN = "";
		}

		return true;
	}

	public PanelIdExtractor()
	{
	}

	public PanelIdExtractor(Mapper.Context context)
	{
		this();
		setup(context);
	}

	/**
	 * An IOException from fetching the schema is rethrown unchecked, which fails the task.
	 */
	public void setup(Mapper.Context context)
	{
		try
		{
			this.context = context;
			schema = HCatInputFormat.getTableSchema(context.getConfiguration());
		}
		catch (IOException ioe)
		{
			log.error("Fail to get table schema");
			throw new RuntimeException(ioe);
		}
	}

	public HCatSchema getSchema()
	{
		return schema;
	}

	public String getURN()
	{
		return URN;
	}

	public String getSid()
	{
		return sid;
	}

	public String getPanelGridName()
	{
		return panelGridName;
	}

	public Mapper.Context getContext()
	{
		return context;
	}
}
