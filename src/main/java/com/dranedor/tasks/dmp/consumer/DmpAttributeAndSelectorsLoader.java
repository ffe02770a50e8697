/*
 * Registers each DMP selector's segment id with its attribute id in the audience cache. A single
 * JOIN between DMP_ATTRIBUTE and DMP_SELECTOR reads every selector with no status filter.
 */
package com.dranedor.tasks.dmp.consumer;

import com.dranedor.tasks.dmp.PerformanceTimer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DmpAttributeAndSelectorsLoader {

	private static final Logger LOGGER = LogManager.getLogger(DmpAttributeAndSelectorsLoader.class);

	private DataSource toolsDataSource;

	@Autowired
	public DmpAttributeAndSelectorsLoader(@Qualifier("toolsDataSource") DataSource toolsDataSource) {
		this.toolsDataSource = toolsDataSource;
	}

	public void loadDmpAttributeAndSelectors(AudienceCache audienceCache) throws SQLException {
		LOGGER.info("Loading DMP Attribute and MUID SegmentIds");
		PerformanceTimer pTimer = new PerformanceTimer();
		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		int count = 0;
		try {
			conn = toolsDataSource.getConnection();

			String sql = "select DA.ID AS ATTR_ID, DS.MUID_SEGMENT_ID AS MUID_SEGMENT_ID from DMP_ATTRIBUTE DA JOIN DMP_SELECTOR DS ON DA.ID=DS.DMP_ATTRIBUTE_ID";

			LOGGER.debug(sql);
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {

				long attrId = rs.getLong("ATTR_ID");

				long muidSegmentId = rs.getLong("MUID_SEGMENT_ID");

				// Attribute id comes first and segment id second; a segment that appears under
				// several attributes keeps the last row read.
				audienceCache.addAttributeIdAndDmpSegmentId(attrId, muidSegmentId);

				count++;
			}

		} finally {
			// Closes result set, statement and connection quietly, even when the query failed
			// before all three were assigned.
			DbUtils.closeQuietly(conn, pst, rs);
		}
		LOGGER.info("Loaded DMP Attribute and MUID SegmentId(s) {}", pTimer.formatPerformance(count));
	}
}
