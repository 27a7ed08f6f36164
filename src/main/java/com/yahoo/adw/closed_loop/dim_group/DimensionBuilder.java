package com.yahoo.adw.closed_loop.dim_group;

import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.dimension.DimKey;
import com.yahoo.adw.closed_loop.mr.Event;
import com.yahoo.adw.closed_loop.mr.EventMetric;
import com.yahoo.adw.closed_loop.sqlite.PanelMetaCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;

/** DimensionBuilder implements any combination of any dimension keys for
 *  group-by aggregation.
 *
 *  For each user: call startUser(), then build(event, value) for each of
 *  the user's events, then endUser(). The aggregated values per dimension
 *  key are returned by get().
 **/ 
public class
DimensionBuilder<V extends Accumulator> {
    /**
     * Aggregated value per dimension key across all users; survives startUser and is returned by
     * get.
     */
    TreeMap<DimKey, V>  dim_key_vals;

    class EventValue {
        Event   event;
        V       value;

        EventValue(Event event, V value) {
            this.event= event;
            this.value= value;
        }
    };

    /**
     * Per-user impression total per key, capped at 10; only keys with nonzero impressions get an
     * entry.
     */
    HashMap<DimKey, Integer>                           freq_rec;
    /**
     * Per-user minimal day seen per key; every key in user_dim_events has an entry here.
     */
    HashMap<DimKey, Integer>                           rec_rec;
    TreeMap<DimKey, ArrayList<EventValue>>    user_dim_events;

    /**
     * @param configure not used
     */
    public
    DimensionBuilder(Configuration configure) {
	try {
	    dim_key_vals= new TreeMap<DimKey, V>();
	    freq_rec= new HashMap<DimKey, Integer>();
	    rec_rec= new HashMap<DimKey, Integer>();
	    user_dim_events= new TreeMap<DimKey, ArrayList<EventValue>>();
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Takes the day of the first metric; throws if the event has no metrics, so callers must drop
     * empty events first.
     */
    int
    getRecency(Event event)
    {
        {
            List<EventMetric> event_metrics= event.getMetricList();
            return event_metrics.get(0).getDay();
        }
    }

    void
    startUser()
    {
	// per-user state; the aggregated dimension values are kept
	freq_rec= new HashMap<DimKey, Integer>();
	rec_rec= new HashMap<DimKey, Integer>();
	user_dim_events= new TreeMap<DimKey, ArrayList<EventValue>>();
    }

    void
    endUser()
    {
        // update dimension values with events supplied in the daily user event series.
        TreeMap<DimKey, ArrayList<EventValue>> freq_user_dim_events
	    = new TreeMap<DimKey, ArrayList<EventValue>>();;
        {
            // put all lineId with frequencies in freq_user_dim_events
            for(Map.Entry<DimKey, ArrayList<EventValue>> dimEvent : user_dim_events.entrySet()) {
                DimKey dkey= dimEvent.getKey();
                // Only plain line keys (line set, every other dimension zero) get a
                // frequency/recency variant.
                if (dkey.getLineId()>0
	                && dkey.getAdId()==0
	                && dkey.getExchangeId()==0
	                && dkey.getAgeGroupId()==0
	                && dkey.getGenderId()==0
	                && dkey.getDeviceTypeId()==0
	                && dkey.getSegmentId()==0) {
		    // No entry means the user had zero impressions on this line, so no frequency key is
		    // made.
		    Integer freq= freq_rec.get(dkey);
		    if (freq!=null) {
	                // The copy carries frequency and recency, so it sorts apart from dkey and adds
	                // a new entry instead of replacing it.
	                DimKey dkey2= Constructors.newDimKey(dkey);
	                dkey2.setFrequency(freq.intValue());
	                // Safe to unbox: update always records a recency for every key it stores.
	                int rec= rec_rec.get(dkey);
	                dkey2.setRecency(rec);
	                // only one freq key for each line per user is put in here; rather than one per event.
	                freq_user_dim_events.put(dkey2, dimEvent.getValue());
		    }
                }
            }

            // since each freq & rec key per user is put once, do not worry about memory
            user_dim_events.putAll(freq_user_dim_events);
        }

        // Each key here is applied once per user; events under the same key all fold into one
        // accumulator.
        for(Map.Entry<DimKey, ArrayList<EventValue>> dimEvent : user_dim_events.entrySet()) {
            DimKey dkey= dimEvent.getKey();
            ArrayList<EventValue> events= dimEvent.getValue();
        
            V  dimKeyVal=null;
	    // Work on a copy so the per-user map key is not changed while iterating.
	    DimKey dkey2= Constructors.newDimKey(dkey);
	    // Frequency keys already carry recency; looking them up in rec_rec would miss, since that
	    // map is keyed without frequency.
	    if (dkey2.getFrequency() == 0) {
	         // 0==freq value for normal keys; freq value 1-10 is for freq-enabled keys.
	         int rec= rec_rec.get(dkey2);
	         // only the minimal recency value is used as the recency for each user
	         dkey2.setRecency(rec);
	    }
            // Recency is part of the key, so the same dimensions at different recencies aggregate
            // separately.
            dimKeyVal= dim_key_vals.get(dkey2);

            for(EventValue event_val : events) {
                if (dimKeyVal==null) {
                    // The first event's value is cloned as the stored accumulator, then the loop
                    // applies the same event into it.
                    dimKeyVal= (V)event_val.value.clone();
                    dim_key_vals.put(dkey2, dimKeyVal);
                } 

                dimKeyVal.apply(event_val.event, dkey2, event_val.value);
            }
        }
    }

    /**
     * Records one event under dim_key for the current user, updating its frequency and minimal
     * recency.
     */
    void
    update(DimKey dim_key, Event event, V value)
    {
	try {
	    List<EventMetric> event_metrics= event.getMetricList();
	    // Cloned so later setters on the caller's key cannot change a stored map key.
	    DimKey key2= (DimKey)dim_key.clone();
            int freq= 0;

	    for(EventMetric eventMetrics: event_metrics) {
        	long imps= eventMetrics.getImpressions();
        	// Impressions are long but summed into an int; with the cap at 10 only the per-call
        	// sum can overflow.
        	freq+= imps;
	    }

	    Integer freqval=freq_rec.get(key2);
	    // Example: 7 earlier plus 5 now gives 12, stored as 10.
	    freq+= (freqval==null ? 0 : freqval);
	    if (freq!=0) {
		freq_rec.put(key2, (freq>10 ? 10 : freq));  // frequency is capped at 10
	    } 

	    Integer rec=rec_rec.get(key2);
	    int new_rec= getRecency(event);
            if (rec==null) {
	        rec= new_rec;
	    } else {
	        // Keeps the smaller day, e.g. earlier 5 and now 3 keeps 3.
	        rec= (rec.intValue()<new_rec ? rec.intValue() : new_rec);
	    }
	    // keep the minimal recency seen for this key.
	    rec_rec.put(key2, rec);

	    ArrayList<EventValue> eventValues= user_dim_events.get(key2);
	    if (eventValues==null) {
		    eventValues= new ArrayList<EventValue> ();
		    user_dim_events.put(key2, eventValues);
	    }

	    eventValues.add(new EventValue(event, value));
	} catch (CloneNotSupportedException e) {
	}
    }

    /**
     * Emits every dimension combination for the event into the current user's state; always
     * returns true.
     */
    public boolean
    build(Event event, V value)
    {
        // Unset dimensions stay at zero, which endUser reads as "not part of this key".
        DimKey dim_key= Constructors.newDimKey();
	try {
	    //////////////////////////////////////////////////////////
	    // 1. generate first set of dimension keys (adsystem, order and line; optionally with ad, exchange, segment, age, gender or device).
	    //////////////////////////////////////////////////////////
	    dim_key.setAdSystemId(event.getAdSystemId());
	    // A missing line id becomes -1 (one line), so the first set of keys never matches the
	    // order-level keys of the second set, which have line id 0.
	    dim_key.setOrderId(event.getOrderId());
	    dim_key.setLineId(event.getLineId()==0L ? -1L : event.getLineId());
	    {
		// generate key with adsystem, order and line;
		DimKey key2= (DimKey)dim_key.clone();
		update(key2, event, value);
	    }

	    {
		// generate key with adsystem, order, line and ad;
		DimKey key2= (DimKey)dim_key.clone();
		// A missing ad id becomes -1 so this key never matches the plain line key, which has ad id
		// 0 and gets frequency keys.
		key2.setAdId(event.getAdId()==0L ? -1L : event.getAdId());
		update(key2, event, value);
	    }

	    {
		// generate key with adsystem, order, line and exchange
		DimKey key2= (DimKey)dim_key.clone();
		// Same -1 substitution for a missing publisher, keeping this key apart from the plain line
		// key.
		key2.setExchangeId(event.getPublisherId()==0L ? -1L : event.getPublisherId());
		update(key2, event, value);
	    }

	    if (event.getSegmentId()>0) {
		// generate key with adsystem, order, line and segment
		DimKey key2= (DimKey)dim_key.clone();
		key2.setSegmentId(event.getSegmentId());
		update(key2, event, value);
	    }

	    if (event.getAgeGroupId()>0) {
		// generate key with adsystem, order, line and age group
		DimKey key2= (DimKey)dim_key.clone();
		key2.setAgeGroupId(event.getAgeGroupId());
		update(key2, event, value);
	    }

	    if (event.getGenderId()>0) {
		// generate key with adsystem, order, line and gender group
		DimKey key2= (DimKey)dim_key.clone();
		key2.setGenderId(event.getGenderId());
		update(key2, event, value);
	    }

	    if (event.getDeviceTypeId()>0) {
		// generate key with adsystem, order, line and device type
		DimKey key2= (DimKey)dim_key.clone();
		key2.setDeviceTypeId(event.getDeviceTypeId());
		update(key2, event, value);
	    }

	    //////////////////////////////////////////////////////////
	    // 2. generate second set of dimension keys (adsystem and order over all lines; optionally with device, age, gender or segment).
	    //////////////////////////////////////////////////////////
	    // ignore line dimension
	    dim_key.setLineId(0L);

	    {
		// generate key with adsystem, order
		DimKey key2= (DimKey)dim_key.clone();
		update(key2, event, value);
	    }

	    if (event.getDeviceTypeId()>0) {
		// generate key with adsystem, order, device type
		DimKey key2= (DimKey)dim_key.clone();
		key2.setDeviceTypeId(event.getDeviceTypeId());
		update(key2, event, value);
	    }

	    if (event.getAgeGroupId()>0) {
		// generate key with adsystem, order, age group
		DimKey key2= (DimKey)dim_key.clone();
		key2.setAgeGroupId(event.getAgeGroupId());
		update(key2, event, value);
	    }

	    if (event.getGenderId()>0) {
		// generate key with adsystem, order, gender group
		DimKey key2= (DimKey)dim_key.clone();
		key2.setGenderId(event.getGenderId());
		update(key2, event, value);
	    }

	    if (event.getSegmentId()>0) {
		// generate key with adsystem, order, segment type
		DimKey key2= (DimKey)dim_key.clone();
		key2.setSegmentId(event.getSegmentId());
		update(key2, event, value);
	    }


	    //////////////////////////////////////////////////////////
	    // 3. generate third set of dimension keys (adsystem and order over all lines; with ad id or exchange id, depending on the ad system)
	    //////////////////////////////////////////////////////////

	    if ((event.getAdSystemId()==PanelMetaCache.AdSystem.APT.getId()
	            || event.getAdSystemId()==PanelMetaCache.AdSystem.YAMP.getId())
		&& event.getAdId()>0) {
		// generate key with adsystem, order; ad
		DimKey key2= (DimKey)dim_key.clone();
		key2.setAdId(event.getAdId());
		update(key2, event, value);
	    }

	    if (event.getAdSystemId()==PanelMetaCache.AdSystem.GEMINI.getId()) {
		// generate key with adsystem, order; exchange
		DimKey key2= (DimKey)dim_key.clone();
		// The -1 substitution keeps this key apart from the plain order key.
		key2.setExchangeId(event.getPublisherId()==0L ? -1L : event.getPublisherId());
		update(key2, event, value);
	    }
	} catch (CloneNotSupportedException exception) {
	    // should never happen;
	}
	// Clone failures are swallowed, so a partial set of keys may have been recorded.
	return true;
    }

    /**
     * Returns the live map, not a copy; callers that reset must build a new DimensionBuilder.
     */
    public Map<DimKey, V>
    get(){return dim_key_vals;}
}
