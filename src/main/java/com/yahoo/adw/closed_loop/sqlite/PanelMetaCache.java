/*
 * Provides in-memory lookups for panel measurement, device and ad metadata used by the closed-loop
 * jobs. The AdSystem and AgeGroup enums and the Device constants translate raw ids, names and ages
 * into fixed codes. MeasurementOrder, AptDeviceType and LineCreative2AdId each read one query from
 * a SQLite file in their constructor, opened read-only, and keep the rows in HashMaps for the
 * lookups that follow. CowDeviceType fills its map in code instead. Missing keys return null, an
 * empty string, -1 or 0 depending on the class, so callers must handle each class's sentinel.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.mr.LineCreative;
import com.yahoo.adw.closed_loop.mr.MeasurementPartnerValue;
import com.yahoo.adw.closed_loop.mr.OrderAdSystem;
import com.yahoo.adw.closed_loop.mr.PanelMetaValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class PanelMetaCache {
    /**
     * Each ad system pairs a numeric id with a display name. MeasurementOrder stores the numeric
     * id in its keys.
     */
    public static enum AdSystem {
        YAMP(1, "YAM+"), 
        GEMINI(2, "GEMINI"),
        APT(3, "APT");
        
        private final Integer adSystemId;
        private final String adSystemName;
        
        AdSystem(int adSystemId, String adSystemName) {
            this.adSystemId   = adSystemId;
            this.adSystemName = adSystemName;
        }
        public Integer getId() {
            return adSystemId;
        }
        public String getName() {
            return adSystemName;
        }
        /**
         * Only ids 1, 2 and 3 are accepted; any other id throws instead of returning null.
         */
        public static AdSystem getAdSystem(int id) {
            switch (id) {
                case 1 : return YAMP;
                case 2 : return GEMINI;
                case 3 : return APT;
            }
            throw new RuntimeException("Invalid AdSystem Id " + id);
        }
        public static int getAdSystemId(String adSystemName) {
            // Matching is case-insensitive against YAMP, GEMINI and APT, and anything else falls
            // back to YAMP's id. For example, "gemini" gives 2, while the display name "YAM+" does
            // not match "YAMP" and still falls back to 1, as do null and the empty string.
            if ((adSystemName == null) || (adSystemName.isEmpty())) return YAMP.getId();
            if (adSystemName.toUpperCase().equals("YAMP")) {
                return YAMP.getId();
            } else if (adSystemName.toUpperCase().equals("GEMINI")) {
                return GEMINI.getId();
            } else if (adSystemName.toUpperCase().equals("APT")) {
                return APT.getId();
            } else {
                return YAMP.getId();
            }
        }
    }
    
    public static enum AgeGroup {
        UNKNOWN(-1, "UNKNOWN"), AG1(1, "18-24"), AG2(2, "25-34"), AG3(3, "35-44"), AG4(4, "45-54"),
        AG5(5, "55-64"), AG6(6, "65+");
        
        private final Integer ageGroupId;
        private final String ageGroupName;
        
        AgeGroup(int ageGroupId, String ageGroupName) {
            this.ageGroupId   = ageGroupId;
            this.ageGroupName = ageGroupName;
        }
        public Integer getAgeGroupId() {
            return ageGroupId;
        }
        public String getAgeGroupName() {
            return ageGroupName;
        }
        /**
         * The ranges are inclusive and checked in ascending order. For example, 17 and any
         * negative age give UNKNOWN, 24 gives AG1, 30 gives AG2, and every age from 65 up gives
         * AG6.
         */
        public static AgeGroup getAgeGroup(int age) {
            if (age < 18)                    { return UNKNOWN; }
            if ((age >= 18) && ( age <= 24)) { return AG1; }
            if ((age >= 25) && ( age <= 34)) { return AG2; }
            if ((age >= 35) && ( age <= 44)) { return AG3; }
            if ((age >= 45) && ( age <= 54)) { return AG4; }
            if ((age >= 55) && ( age <= 64)) { return AG5; }
            return AG6;
        }
    }
    
    
    /**
     * These are plain int codes returned by CowDeviceType. Unknown devices are reported as -1,
     * which is not one of these codes.
     */
    public static class Device {
        public final static int DESKTOP = 1;
        public final static int PHONE   = 2;
        public final static int TABLET  = 3;
        public final static int TV      = 4;
    }
    
    public static class MeasurementOrder {
        HashMap<OrderAdSystem, Set<PanelMetaValue>> orderAdSystemMap;
        /**
         * The WHERE clause on partner_name joins each measurement row to every panel_meta row for
         * that partner, and DISTINCT removes identical result rows.
         */
        final String query = "select distinct m.order_id, m.ad_platform, m.partner_name, m.merchant_id, p.ext_partner, p.panel_gridname from clp_partner_measurement m join panel_meta p where m.partner_name = p.partner_name;";

        public MeasurementOrder(String sqliteFile) {
            orderAdSystemMap = new HashMap<OrderAdSystem, Set<PanelMetaValue>>();
            try {
                SQLiteConfig sqliteConfig = new SQLiteConfig();
                sqliteConfig.setReadOnly(true);
                Properties properties = sqliteConfig.toProperties();

                Connection dbConnMap = JDBC.createConnection("jdbc:sqlite:" + sqliteFile,
                                                             properties);
                PreparedStatement dbPrepMap = dbConnMap.prepareStatement(query);
                ResultSet rs = dbPrepMap.executeQuery();
                while (rs.next()) {
                    OrderAdSystem orderAdSystem = new OrderAdSystem();
                    orderAdSystem.setOrderId(rs.getLong(1));
                    // ad_platform is a name, and it is turned into an AdSystem id here.
                    // Unrecognized names therefore land under YAMP's id, so lookups must pass
                    // these numeric ids.
                    orderAdSystem.setAdSystemId(AdSystem.getAdSystemId(rs.getString(2)));
                    PanelMetaValue pmv = new PanelMetaValue();
                    pmv.setPartnerName(rs.getString(3));
                    pmv.setMerchantId(rs.getString(4));
                    pmv.setExtPartner(rs.getString(5));
                    pmv.setPanelGridName(rs.getString(6));
                    // Rows sharing an order and ad system pair are grouped into one set. Each new
                    // key gets a fresh HashSet, and equal PanelMetaValue entries collapse by their
                    // own equality.
                    if (orderAdSystemMap.containsKey(orderAdSystem)) {
                        orderAdSystemMap.get(orderAdSystem).add(pmv);
                    } else {
                        Set<PanelMetaValue> set = new HashSet<PanelMetaValue>();
                        set.add(pmv);
                        orderAdSystemMap.put(orderAdSystem, set);
                    }
                }
                dbPrepMap.close();
                dbConnMap.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        
        /**
         * True when at least one row was loaded for the order and ad system pair, whatever its
         * panel or partner.
         */
        public boolean setupExists(long orderId, int adSystemId) {
            OrderAdSystem orderAdSystem = new OrderAdSystem();
            orderAdSystem.setOrderId(orderId);
            orderAdSystem.setAdSystemId(adSystemId);
            return orderAdSystemMap.containsKey(orderAdSystem);
        }

        public boolean panelExists(long orderId, int adSystemId, String panelGridName) {
            OrderAdSystem orderAdSystem = new OrderAdSystem();
            orderAdSystem.setOrderId(orderId);
            orderAdSystem.setAdSystemId(adSystemId);
            if (orderAdSystemMap.containsKey(orderAdSystem)) {
                Iterator<PanelMetaValue> iterator = orderAdSystemMap.get(orderAdSystem).iterator();
                while (iterator.hasNext()) {
                    PanelMetaValue pmv = iterator.next();
                    // panelGridName is the receiver of equals, so it must not be null. A null grid
                    // name stored in a row never matches.
                    if (panelGridName.equals(pmv.getPanelGridName())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the merchant id of the first value in the pair's set whose ext partner equals
         * extPartner, or null when none matches. extPartner must be non-null because it is the
         * receiver of equals.
         */
        public String getMerchantId(Integer adSystemId, String extPartner, Long orderId) {
            OrderAdSystem orderAdSystem = new OrderAdSystem();
            orderAdSystem.setOrderId(orderId);
            orderAdSystem.setAdSystemId(adSystemId);
            if (orderAdSystemMap.containsKey(orderAdSystem)) {
                for (PanelMetaValue pmv : orderAdSystemMap.get(orderAdSystem)) {
                    if (extPartner.equals(pmv.getExtPartner())) {
                        return pmv.getMerchantId();
                    }
                }
            }
            return null;
        }

        public MeasurementPartnerValue getMeasurementPartnerValue(Integer adSystemId, Long orderId) {
            OrderAdSystem orderAdSystem = new OrderAdSystem();
            orderAdSystem.setAdSystemId(adSystemId);
            orderAdSystem.setOrderId(orderId);
            if (orderAdSystemMap.containsKey(orderAdSystem)) {
                // The loop returns on its first pass, so the result is built from whichever value
                // the HashSet iterator yields first. When a pair has several partners, the choice
                // depends on hash order.
                for (PanelMetaValue pmv : orderAdSystemMap.get(orderAdSystem)) {
                    MeasurementPartnerValue mpv = new MeasurementPartnerValue();
                    mpv.setExtPartner(pmv.getExtPartner());
                    mpv.setMerchantId(pmv.getMerchantId());
                    return mpv;
                }
            }
            return null;
        }
    }

    public static class AptDeviceType {
        HashMap<Long, String> devicePathMap;
        final String query = "select src_device_id, device_name, device_path from apt_d_device;";

        /**
         * Maps each numeric src_device_id to its device_path. Later rows with the same id replace
         * earlier ones.
         */
        public AptDeviceType(String sqliteFile) {
            devicePathMap = new HashMap<Long, String>();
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
                    try {
                    	String rawDeviceId = rs.getString(1);
                    	// Rows with a null or empty id are skipped before parsing. Ids that are
                    	// not numeric are skipped by the NumberFormatException handler below.
                    	if (rawDeviceId == null  ||  rawDeviceId.isEmpty()) continue;
                        Long deviceId = Long.parseLong(rawDeviceId);
                        String devicePath = rs.getString(3);
                        devicePathMap.put(deviceId, devicePath);
                    } catch (NumberFormatException e) {
                        // If we got a bad record in the D_APT_DEVICE table continue processing
                        // TODO figure out what to do with the error (for now silently drop it)
                        continue;
                    }
                }
                dbPrepare.close();
                dbConnect.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } 

        /**
         * Returns an empty string both for unknown ids and for ids whose stored path was NULL, so
         * callers cannot tell the two cases apart.
         */
        public String getDevicePath(long deviceId) {
            String result = devicePathMap.get(deviceId);
            return (null == result) ? "" : result;
        }
    }

    public static class CowDeviceType {
        HashMap<Long, Integer> deviceMap = null;
        final String query = "select int_value, string_value from cow_device;";

        /**
         * Fills the map in code rather than from the database. Each listed id maps to one of the
         * Device codes.
         */
        public CowDeviceType() {
            deviceMap = new HashMap<Long, Integer>();
            // TODO: use magic numbers for now, refactor to query db
            deviceMap.put(5115093L, Device.PHONE);
            deviceMap.put(5115095L, Device.TABLET);
            deviceMap.put(5114975L, Device.PHONE);
            deviceMap.put(5114992L, Device.TABLET);
            deviceMap.put(5115076L, Device.PHONE);
            deviceMap.put(5199421L, Device.DESKTOP);
            deviceMap.put(5199520L, Device.PHONE);
            deviceMap.put(5115075L, Device.PHONE);
            deviceMap.put(5108372L, Device.PHONE);
            deviceMap.put(5115077L, Device.PHONE);
            deviceMap.put(5115094L, Device.PHONE);
            deviceMap.put(5199503L, Device.TABLET);
        }

        /**
         * Any id not listed above, including null, gives -1.
         */
        public Integer getDeviceType(Long id) {
            Integer result = deviceMap.get(id);
            return (null == result) ? -1 : result;
        }
    }

    public static class LineCreative2AdId {
        HashMap<LineCreative, Long> lineCreative2AdIdMap;
        final String query = "select distinct line_id, ad_id, creative_id from d_demand;";

        /**
         * Keys the ad id by line id and creative id. DISTINCT removes repeated triples, and when
         * one line and creative pair has several ad ids, the last row read wins.
         */
        public LineCreative2AdId(String sqliteFile) {
            lineCreative2AdIdMap = new HashMap<LineCreative, Long>();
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
                    String lineId = rs.getString(1);
                    String adId = rs.getString(2);
                    String creativeId = rs.getString(3);
                    try {
                        LineCreative lineCreative = new LineCreative();
                        // Long.parseLong throws NumberFormatException for NULL columns as well as
                        // for non-numeric text, so either case skips the row through the handler
                        // below.
                        lineCreative.setLineId(Long.parseLong(lineId));
                        lineCreative.setCreativeId(Long.parseLong(creativeId));
                        lineCreative2AdIdMap.put(lineCreative, Long.parseLong(adId));
                    } catch (NumberFormatException nfe) {
                        // Bad rows are logged to stderr and skipped, so loading continues with the
                        // remaining rows.
                        nfe.printStackTrace();
                        System.err.println("Can not parse d_demand row, NumberFormatException: " +
                                           "line_id " + lineId +
                                           ", ad_id " + adId +
                                           ", creative_id " + creativeId + ".");
                    }
                }
                dbPrepare.close();
                dbConnect.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } 

        public long getAdId(long lineId, long creativeId) {
            LineCreative lineCreative = new LineCreative();
            lineCreative.setLineId(lineId);
            lineCreative.setCreativeId(creativeId);
            // Returns 0 for an unknown line and creative pair, so a stored ad id of 0 cannot be
            // told apart from a miss.
            return lineCreative2AdIdMap.getOrDefault(lineCreative, 0L);
        }

   }
}
