/*
 * Loads clp_lookalike_cohort_details from a SQLite file into memory once, then answers index
 * lookups without touching the database again. The Index constructor reads every row and builds a
 * LookalikeOrderIndexKey from the sid type, ad system, order, panel grid name and lift window. It
 * maps that key to the row's _index value. getIndex rebuilds a key from a LiftCohort and looks it
 * up.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.common.Constructors;
import com.yahoo.adw.closed_loop.mr.LiftCohort;
import com.yahoo.adw.closed_loop.mr.LookalikeOrderIndexKey;
import com.yahoo.adw.closed_loop.mr.LookalikeOrderIndexValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class LookalikeCohortCache {	
	public static class Index {
		private HashMap<LookalikeOrderIndexKey, LookalikeOrderIndexValue> indexMap = new HashMap<LookalikeOrderIndexKey, LookalikeOrderIndexValue>();
		public static final String query = "select sid_type, ad_system_id, order_id, panel_gridname, lift_start_ts, lift_end_ts, _index from clp_lookalike_cohort_details;";
        public static final String SEED_COHORT  = "seed";
        public static final String LOOKALIKE_COHORT  = "lookalike";
		
		/**
		 * Opens the file read-only. Any failure while loading the driver class, opening the file
		 * or reading rows is rethrown as a RuntimeException, so the caller either gets a fully
		 * loaded map or no Index at all.
		 */
		public Index(String sqliteFile) {
			indexMap = new HashMap<LookalikeOrderIndexKey, LookalikeOrderIndexValue>();
			try {
				Class.forName("org.sqlite.JDBC");
				SQLiteConfig sqliteConfig = new SQLiteConfig();
				sqliteConfig.setReadOnly(true);
				Properties properties = sqliteConfig.toProperties();
				Connection dbConnect = JDBC
						.createConnection("jdbc:sqlite:" + sqliteFile,
								properties);
				PreparedStatement dbPrepare = dbConnect
						.prepareStatement(query);
				ResultSet rs = dbPrepare.executeQuery();
				while (rs.next()) {
					String sidType = rs.getString(1);
					int adSystemId = rs.getInt(2);
					long orderId = rs.getLong(3);
					String panelGridName = rs.getString(4);
					long liftStartTs = rs.getLong(5);
					long liftEndTs = rs.getLong(6);
					long index = rs.getLong(7);
					LookalikeOrderIndexKey key = new LookalikeOrderIndexKey();
					key.setSidType(sidType);
					key.setAdSystemId(adSystemId);
					key.setOrderId(orderId);
					key.setPanelGridName(panelGridName);
					key.setLiftStartTs(liftStartTs);
					key.setLiftEndTs(liftEndTs);
					// If two rows produce equal keys, the later row replaces the earlier one.
					indexMap.put(key, new LookalikeOrderIndexValue(index));
				}
				dbPrepare.close();
				dbConnect.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returns null when no row matched the cohort's key with this sid type.
		 */
		public LookalikeOrderIndexValue getIndex(LiftCohort cohort,
				String sidType) {
		    LookalikeOrderIndexKey key = Constructors.newOrderIndexKeyFrom(cohort);
			key.setSidType(sidType);
			return indexMap.get(key);
		}		
	}
}
