/*
 * Loads the two tables of an OutboundLookup SQLite file into memory so they can be queried without
 * database access. Each nested class opens the file read-only in its constructor, copies every row
 * into HashMaps, and closes the connection. After that, every getter is a plain map lookup. Any
 * failure while reading is rethrown as a RuntimeException, so a bad file path fails at
 * construction rather than at lookup time.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.mr.DimGrpKey;
import com.yahoo.adw.closed_loop.mr.MeasurementPanelKey;
import com.yahoo.adw.closed_loop.mr.MeasurementPartnerValue;
import com.yahoo.adw.closed_loop.mr.OrderAdSystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class OutboundLookupCache {

    public static class DimGroupIndex {
        HashMap<DimGrpKey, Integer> dimGroupIndexMap;
        /**
         * The table name and the first three columns match what OutboundLookup's
         * DimGroupIndexMapper writes. The count column is not loaded.
         */
        final String query = "select dim_group, bucket, idx from clp_dimgroup_index;";

        public DimGroupIndex(String sqliteFile) {
            dimGroupIndexMap = new HashMap<DimGrpKey, Integer>();
            try {
                Class.forName("org.sqlite.JDBC");

                SQLiteConfig sqliteConfig = new SQLiteConfig();
                // A read-only connection means the cache can never modify the file it reads.
                sqliteConfig.setReadOnly(true);
                Properties properties = sqliteConfig.toProperties();

                Connection dbConnect = JDBC.createConnection("jdbc:sqlite:" + sqliteFile,
                                                             properties);
                PreparedStatement dbPrepare = dbConnect.prepareStatement(query);
                ResultSet rs = dbPrepare.executeQuery();
                while (rs.next()) {
                    String dimGroup = rs.getString(1);
                    int bucket = rs.getInt(2);
                    int index = rs.getInt(3);
                    DimGrpKey key = new DimGrpKey(dimGroup, bucket);
                    // Rows are keyed by dim group and bucket. If two rows share that pair, the
                    // later row read replaces the earlier one. A NULL bucket or idx reads as 0
                    // through JDBC getInt.
                    dimGroupIndexMap.put(key, index);
                }
                dbPrepare.close();
                dbConnect.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns null when no row was loaded for the pair, so callers must check before unboxing.
         */
        public Integer getIndex(String dimGroup, Integer bucket) {
            DimGrpKey key = new DimGrpKey(dimGroup, bucket);
            return dimGroupIndexMap.get(key);
        }
    }

    public static class MeasurementPanel {
        HashMap<MeasurementPanelKey, String> measurementPanelMap;
        /**
         * Both maps are filled from the same rows. The second map drops ext_partner from the key,
         * so its entries are keyed by platform and order only.
         */
        HashMap<OrderAdSystem, MeasurementPartnerValue> measurementPartnerMap;
        final String query = "select ad_platform_id, ext_partner, order_id, merchant_id from clp_measurement_panel;";

        public MeasurementPanel(String sqliteFile) {
            measurementPanelMap = new HashMap<MeasurementPanelKey, String>();
            measurementPartnerMap = new HashMap<OrderAdSystem, MeasurementPartnerValue>();
            try {
                Class.forName("org.sqlite.JDBC");

                SQLiteConfig sqliteConfig = new SQLiteConfig();
                sqliteConfig.setReadOnly(true);
                Properties properties = sqliteConfig.toProperties();

                Connection dbConnect = JDBC.createConnection("jdbc:sqlite:" + sqliteFile,
                                                             properties);
                PreparedStatement dbPrepare = dbConnect.prepareStatement(query);
                ResultSet rs = dbPrepare.executeQuery();
                while (rs.next()) {
                    int adPlatform = rs.getInt(1);
                    String extPartner = rs.getString(2);
                    long orderId = rs.getLong(3);
                    String merchantId = rs.getString(4);
                    System.err.println("---> platform:" + adPlatform + " extPartner:" + extPartner + " orderId:" +
                                       orderId + " merchantId:" + merchantId);
                    // The full key of platform, partner and order stores only the merchant id.
                    MeasurementPanelKey key = new MeasurementPanelKey(adPlatform, extPartner, orderId);
                    measurementPanelMap.put(key, merchantId);
                    OrderAdSystem orderKey = new OrderAdSystem();
                    orderKey.setAdSystemId(adPlatform);
                    orderKey.setOrderId(orderId);
                    MeasurementPartnerValue partnerValue = new MeasurementPartnerValue();
                    partnerValue.setExtPartner(extPartner);
                    partnerValue.setMerchantId(merchantId);
                    // When several partners share one platform and order pair, each row overwrites
                    // the previous entry, so the last row read is what getMeasurementPartnerValue
                    // returns.
                    measurementPartnerMap.put(orderKey, partnerValue);
                }
                dbPrepare.close();
                dbConnect.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Needs an exact match on all three parts and returns null when nothing matches.
         */
        public String getMerchantId(Integer adPlatform, String extPartner, Long orderId) {
            MeasurementPanelKey key = new MeasurementPanelKey(adPlatform, extPartner, orderId);
            return measurementPanelMap.get(key);
        }

        public MeasurementPartnerValue getMeasurementPartnerValue(Integer adPlatform, Long orderId) {
            OrderAdSystem key = new OrderAdSystem();
            key.setAdSystemId(adPlatform);
            key.setOrderId(orderId);
            return measurementPartnerMap.get(key);
        }
    }

}
