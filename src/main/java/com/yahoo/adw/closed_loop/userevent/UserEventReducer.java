/*
 * Reduces each SidKey's mixed panel and event records into one EventPanelValues record. reduce
 * gathers distinct panel values in a set and folds each event's metrics into a list per UserAggKey
 * through mergeMetrics, which keeps each list ordered by impression time with one entry per time.
 * Keys with no values, or with panels but no events, are only counted; the rest are written once
 * and counted by whether any panel arrived.
 */
package com.yahoo.adw.closed_loop.userevent;

import com.yahoo.adw.closed_loop.common.ClosedLoopConstants;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.mr.EventPanelPayload;
import com.yahoo.adw.closed_loop.mr.EventPanelValues;
import com.yahoo.adw.closed_loop.mr.PanelValue;
import com.yahoo.adw.closed_loop.mr.SidKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserEventReducer extends Reducer<SidKey, EventPanelPayload, SidKey, EventPanelValues> {
	
	private static final Logger log = LoggerFactory.getLogger(UserEventReducer.class);
	
	/**
	 * Group name for every counter this reducer increments; the counter names separate invalid,
	 * unmatched-panel, in-panel and not-in-panel keys.
	 */
	public static final String COUNTER_GROUP = "Reducer";

	public static final String IS_UNIT_TEST = "com.yahoo.adw.exposure_report.DspDailyUserEntries.unitTest";
	
	public void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
	}

	/**
	 * Keeps the target in descending impression-time order with one entry per time. Each source
	 * metric is inserted before the first target entry with a smaller time, summed into an entry
	 * with the same time, or appended when the target is empty or every entry has a larger time.
	 * Example: target times [30, 10] and source [20, 10] give [30, 20, 10], with the two 10s
	 * summed. Inserted source objects become target members, so later same-time sums change those
	 * objects.
	 */
	private void mergeMetrics(ArrayList<EventMetric> srcMetricList, ArrayList<EventMetric> tgtMetricList)
	{
		for ( int i=0; i<srcMetricList.size(); i++ ) {
			EventMetric srcMetric = srcMetricList.get(i);
			boolean processed = false;
			for ( int j=0; j<tgtMetricList.size(); j++ ) {
				EventMetric tgtMetric = tgtMetricList.get(j);
				if ( srcMetric.getImpressionTime() > tgtMetric.getImpressionTime() ) {
					tgtMetricList.add(j, srcMetric);
					processed = true;
					break;
				} else if ( srcMetric.getImpressionTime() == tgtMetric.getImpressionTime() ) {
					tgtMetric.setImpressions(tgtMetric.getImpressions() + srcMetric.getImpressions());
					tgtMetric.setClicks(tgtMetric.getClicks() + srcMetric.getClicks());
					tgtMetric.setRevenue(tgtMetric.getRevenue() + srcMetric.getRevenue());
					processed = true;
					break;
				}
			}
			if ( !processed ) {
				tgtMetricList.add(srcMetric);
			}
		}
	}
	
	public void reduce(SidKey key, Iterable<EventPanelPayload> values, Context context) throws IOException, InterruptedException {
		// generate <aggKey, metricList>
		Map<UserAggKey, ArrayList<EventMetric>> aggregationMap = new HashMap<UserAggKey, ArrayList<EventMetric>>();
		ArrayList<EventMetric> preMergeMetricList = new ArrayList<EventMetric>();
		Set<PanelValue> panels = new HashSet<PanelValue>(); 
		
		// Values whose source matches neither constant are ignored.
		for ( EventPanelPayload value : values ) {
			// source 2 carries a panel value, source 1 an event
			if ( value.getSource() == ClosedLoopConstants.MAPPER_TYPE_PANEL ) {
				panels.add( value.getPanelValue() );
			} else if ( value.getSource() == ClosedLoopConstants.MAPPER_TYPE_EVENT ) {
				// Events with equal UserAggKey share one metric list, so their metrics merge
				// across every record for this key.
				UserAggKey aggKey = UserAggKey.build( value.getEvent() );
				ArrayList<EventMetric> aggValue = aggregationMap.get(aggKey);
				if ( aggValue == null ) {
					aggValue = new ArrayList<EventMetric>();
					aggregationMap.put(aggKey, aggValue);
				}
				mergeMetrics( value.getEvent().getMetricList(), aggValue );
            }
		}

		if ( aggregationMap.isEmpty() && panels.isEmpty() ) {
			// no value for this key.
			context.getCounter(COUNTER_GROUP, "Invalid").increment(1);
			return;
		}
		
		if ( aggregationMap.isEmpty() && !panels.isEmpty() ) {
			// panels without any event for this key.
			context.getCounter(COUNTER_GROUP, "Unmatched panel-id-mapping").increment(1);
			return;
		}

		// Build output record
		EventPanelValues outValues = new EventPanelValues();

		// The set drops duplicate panels; the list's order follows the set's iteration, not
		// arrival order.
		outValues.setPanels( new ArrayList<PanelValue>( panels ) );
		outValues.setEvents( new ArrayList<Event>() );
		for ( Map.Entry<UserAggKey, ArrayList<EventMetric>> aggEntry : aggregationMap.entrySet() ) {
			Event event = new Event();
			// Each output event takes its fields from the aggregation key and carries the merged,
			// time-ordered metric list.
			aggEntry.getKey().writeTo(event);
			ArrayList<EventMetric> preMergedMetricList = new ArrayList<EventMetric>();
			event.setMetricList( aggEntry.getValue() );
			outValues.getEvents().add(event);
		}
		
		// generate the final record
		if ( panels.size() > 0 ) {
			context.getCounter(COUNTER_GROUP, "In-panel").increment(1);
			context.write(key, outValues);
		} else {
			context.getCounter(COUNTER_GROUP, "Not-in-panel").increment(1);
			context.write(key, outValues);
		}
	}
	
	public void cleanup(Context context) throws IOException, InterruptedException {
		super.cleanup(context);
	}
	
}
