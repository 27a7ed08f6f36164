/*
 * Turns each accepted panel id mapping row into one record keyed by its sid. The payload is marked
 * as panel-list source and carries a new event and a panel value holding the urn and panel grid
 * name. Parsing and validation are left to a PanelIdExtractor created per task in setup. The
 * static helpers pass the extractor's table name, column list and partner filter through so the
 * job can read the table.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.mr.EventPanelPayload;
import com.yahoo.adw.closed_loop.mr.SidKey;

import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hive.hcatalog.data.HCatRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelIdMapper extends Mapper<WritableComparable, HCatRecord, SidKey, EventPanelPayload>
{
	private static final Logger log = LoggerFactory.getLogger(PanelIdMapper.class);

	public static final String COUNTER_GROUP = "PanelIdMapper";

	public static String getTableName()
	{
		return PanelIdExtractor.getTableName();
	}

	public static String getTableFilter(String partners)
	{
		return PanelIdExtractor.getTableFilter(partners);
	}

	public static String getTableColumns()
	{
		return PanelIdExtractor.PanelIdFeedView.getNameList();
	}

	private PanelIdExtractor extractor;

	@Override
	public void setup(Context context) throws IOException, InterruptedException
	{
		extractor = new PanelIdExtractor();
		extractor.setup(context);
	}

    @Override
	public void map(WritableComparable key, HCatRecord value, Context context) throws IOException, InterruptedException
	{
        // Rejected rows are counted here as InvalidRecord on top of the extractor's own reason
        // counters, so InvalidRecord plus Record matches the extractor's Records count.
        if (!extractor.extract(value))
        {
        	context.getCounter(COUNTER_GROUP, "InvalidRecord").increment(1);
            return;
        }

        String urn = extractor.getURN();
        String panelGridName = extractor.getPanelGridName();
        String sid = extractor.getSid();

        // Sid key
        SidKey sidKey = new SidKey(sid);

        EventPanelPayload payload = new EventPanelPayload();
        // source type of panel list records
        payload.setSource(ClosedLoopConstants.MAPPER_TYPE_PANEL);
        // The event comes from Constructors.newEvent and takes no field from the row.
        payload.setEvent(Constructors.newEvent());
        payload.setPanelValue(Constructors.newPanelValue());
        // The urn may be empty here, since the extractor accepts rows without one.
        payload.getPanelValue().setURN(urn);
        payload.getPanelValue().setPanelGridName(panelGridName);

        context.write(sidKey, payload);

        context.getCounter(COUNTER_GROUP, "Record").increment(1);
	}

    @Override
    public void cleanup(Context context) throws IOException, InterruptedException
    {
        // Only defers to the base Mapper; this class holds nothing to release.
        super.cleanup(context);
    }

}
