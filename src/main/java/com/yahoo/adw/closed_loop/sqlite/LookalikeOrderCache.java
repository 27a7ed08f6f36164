/*
 * Reads the distinct rows of clp_lookalike_order_details from a SQLite file once. It keeps them in
 * a map from each (order, ad system) pair to that order's start date, end date and lookback.
 * getOrderInfo then answers lookups from memory and returns null for an unknown pair.
 */
package com.yahoo.adw.closed_loop.sqlite;

import com.yahoo.adw.closed_loop.mr.OrderAdSystem;
import com.yahoo.adw.closed_loop.mr.OrderInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;

public class LookalikeOrderCache {
	
	public static class OrderDetail {
		private HashMap<OrderAdSystem, OrderInfo> orderInfoMap = new HashMap<OrderAdSystem, OrderInfo>();
		public static final String query = "select distinct ad_system_id, order_id, start_date, end_date, lookback from clp_lookalike_order_details;";
		
		public OrderDetail(String sqliteFile) {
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
				    int adSystemId = rs.getInt(1);
				    long orderId = rs.getLong(2);	
				    String startDate = rs.getString(3);
				    String endDate = rs.getString(4);
				    int lookback = rs.getInt(5);	
				    // putIfAbsent keeps the first row seen for a pair, so later rows with the same
				    // order and ad system but different dates are ignored.
				    orderInfoMap.putIfAbsent(new OrderAdSystem(orderId, adSystemId), new OrderInfo(startDate, endDate, lookback));
				}	
				dbPrepare.close();
				dbConnect.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		public OrderInfo getOrderInfo(Integer adSystemId, Long orderId) {	
		    // OrderAdSystem takes the order id first, the reverse of this method's parameter
		    // order.
		    return orderInfoMap.get(new OrderAdSystem(orderId, adSystemId));
		}
	}
}
