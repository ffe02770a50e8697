/*
 * Reads one page of opt-out rows, those whose c1 starts with "o.", in serial_no order after a
 * given serial number, and hands each to the caller's Handler as a DeviceOptOutEvent. It returns
 * the rows read and the last handled serial number, which can be passed back as serialNo to read
 * the next page.
 */
package com.dranedor.tasks.dmp;

import com.dranedor.tasks.dmp.domain.DeviceOptOutEvent;
import com.newrelic.api.agent.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeviceIdOptOutJdbcLoader {
	private static final Logger LOGGER = LogManager.getLogger(DeviceIdOptOutJdbcLoader.class);
	/**
	 * Upper bound on the rows read per call, bound to the query's limit.
	 */
	public final long pageSize = 20000;
	
	@Autowired
	@Qualifier("memcachedDataSource")
	private DataSource memcachedDataSource;

	

	@Trace(dispatcher = true)
	public CountAndIndex load(Handler<DeviceOptOutEvent> callback, long serialNo) {
		String sql = "select c1, c2, serial_no from main_repo where c1 like 'o.%' and serial_no > ? order by serial_no limit ?";
		LOGGER.info("start loading OptOut serialNo: {}", serialNo);
		long lastProcessed = serialNo;
		PerformanceTimer pTimer = new PerformanceTimer();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		
		try {
			conn = memcachedDataSource.getConnection();
			LOGGER.debug(sql);
			stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, serialNo);
			stmt.setLong(2, pageSize);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				count++;
				String deviceId = null;
				try {
					deviceId = rs.getString("c1");
					// Drops the two-character prefix, e.g. "o.abc" becomes "abc"; a null c1 throws
					// and is logged for that row.
					String typeAndDeviceId = deviceId.trim().substring(2); //remove prefix "o."
					
					String c2 = rs.getString("c2");
					// Blank types are skipped before lastProcessed moves, yet they are still
					// counted.
					if (StringUtils.isBlank(c2)) {
					    LOGGER.info("optOutType is blank for device: [{}]", deviceId);
					    continue;
					}

					int outType = rs.getInt("c2");
					lastProcessed = rs.getLong("serial_no");
					DeviceOptOutEvent event = new DeviceOptOutEvent(typeAndDeviceId, outType);
                    callback.handle(event);
				} catch (Exception e) {
					LOGGER.error("error processing device: [{}] serial_no: [{}]", deviceId, lastProcessed, e);
				}
			}
		} catch (Exception e) {
			// A failed query or connection leaves count and lastProcessed at whatever was read
			// before the failure.
			LOGGER.error("select failed {}", sql, e);
		} finally {
			DbUtils.closeQuietly(conn, stmt, rs);
		}
		LOGGER.info("end loading OptOut, lastProcessed: {}  OptOut records: {} {}", lastProcessed, count, pTimer.formatDailyPerformance(count));
        return new CountAndIndex(count, lastProcessed);
	}
}
