/*
 * Reads one page of segment-recency rows, those whose c1 starts with "rs.", ordered by serial_no
 * after a given serial number. Each row is passed to the caller's Handler as a
 * DeviceSegmentRecency built from the id and the raw c2 text. It returns the rows read and the
 * last serial number reached, which can be passed back as serialNo for the next page.
 */
package com.dranedor.tasks.dmp;

import com.dranedor.tasks.dmp.domain.DeviceSegmentRecency;
import com.newrelic.api.agent.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DeviceSegmentRecencyJdbcLoader {
	private static final Logger LOGGER = LogManager.getLogger(DeviceSegmentRecencyJdbcLoader.class);
	@Autowired
	@Qualifier("memcachedDataSource")
	private DataSource memcachedDataSource;
	
	public final long pageSize = 20000;
	
	final String sql  = "select c1,c2,serial_no  from main_repo where c1 like 'rs.%' and serial_no > ? order by serial_no limit ?";
	
	@Trace(dispatcher = true)
	public CountAndIndex load(Handler<DeviceSegmentRecency> callback, long serialNo) {
		long lastProcessed = serialNo;
		LOGGER.info("start loading segments recency");
		PerformanceTimer pTimer = new PerformanceTimer();
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
        long count = 0;

		try {
			conn = memcachedDataSource.getConnection();
			LOGGER.debug(sql);
			stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, serialNo);
			stmt.setLong(2, pageSize);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				count++;
				String deviceId = "";
				String recency = "";
				try {
					deviceId = rs.getString("c1");
					recency = rs.getString("c2");
					// Set before any check, so rows that are later skipped or fail still advance
					// the returned index.
					lastProcessed = rs.getLong("serial_no");
					// Strips the three-character prefix, and the rest must contain a dot: "rs.a.1"
					// gives "a.1", while "rs.a1" is skipped as invalid.
					String typeAndDeviceId = deviceId.trim().substring(3);
					
					int pos = typeAndDeviceId.indexOf('.');
					if (pos == -1) {
						LOGGER.warn("invalid deviceId {}", typeAndDeviceId);
						continue;
					}
					
					DeviceSegmentRecency dr = new DeviceSegmentRecency(typeAndDeviceId, recency);
					callback.handle(dr);
				} catch (Exception e) {
                    LOGGER.error("parsing segments failed, deviceId: [{}] c2: [{}]", deviceId, recency, e);
				}
			}
		} catch (Exception e) {
			LOGGER.error("select failed {}", sql, e);
		} finally {
			DbUtils.closeQuietly(conn, stmt, rs);
		}
		LOGGER.info("end loading segments recency records: {} {}", count, pTimer.formatDailyPerformance(count));
        return new CountAndIndex(count, lastProcessed);
	}
}
