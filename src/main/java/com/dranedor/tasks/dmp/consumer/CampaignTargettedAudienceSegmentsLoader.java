/*
 * Reads each segment targeted by a campaign's audiences and feeds it into the audience cache,
 * tagged as DMP or first-party. One UNION query returns DMP selector segments and first-party
 * audience segments for campaigns whose status is ACTIVE, PAUSED, PENDING or PENDING_PAUSED and
 * whose audience link is not deleted. It must run after the DMP attribute load on the same cache,
 * since each DMP row needs its segment's attribute already present.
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
import org.springframework.stereotype.Component;

@Component
public class CampaignTargettedAudienceSegmentsLoader {

	private DataSource toolsDataSource;

	private static final Logger LOGGER = LogManager.getLogger(CampaignTargettedAudienceSegmentsLoader.class);

	@Autowired
	public CampaignTargettedAudienceSegmentsLoader( DataSource toolsDataSource) {
		this.toolsDataSource = toolsDataSource;

	}

	public void loadCampaignTargettedAudienceSegments(AudienceCache audienceCache)
			throws SQLException {
		LOGGER.info("Loading Campaign Targetted Audience");

		PerformanceTimer pTimer = new PerformanceTimer();

		Connection conn = null;
		PreparedStatement pst = null;
		ResultSet rs = null;

		int count = 0;
		try {
			conn = toolsDataSource.getConnection();

			// The literal DMP column tags each half of the UNION. Rows differ by campaign id, so
			// one segment and audience pair can come back several times; the cache's sets absorb
			// the repeats. Only the DMP half filters out null segment ids in SQL.
			String sql = "(select c.ID as CAMPAIGN_ID,ds.MUID_SEGMENT_ID as MUID_SEGMENT_ID , ca.AUDIENCE_ID, true as 'DMP' from CAMPAIGN c"
					+ " JOIN CAMPAIGN_AUDIENCE ca ON c.ID=ca.CAMPAIGN_ID"
					+ " JOIN AUDIENCE a ON a.ID=ca.AUDIENCE_ID"
					+ " JOIN DMP_AUDIENCE da ON da.AUDIENCE_ID=a.ID"
					+ " JOIN DMP_AUDIENCE_DMP_SELECTOR dads ON dads.DMP_AUDIENCE_ID=da.ID"
					+ " JOIN DMP_SELECTOR ds ON ds.ID=dads.DMP_SELECTOR_ID"
					+ " WHERE c.status in('ACTIVE','PAUSED', 'PENDING', 'PENDING_PAUSED') and ca.DELETED='0'  AND ds.MUID_SEGMENT_ID is not null )"
					+

					" UNION (select c.ID as CAMPAIGN_ID,fpa.MUID_SEGMENT_ID as MUID_SEGMENT_ID , ca.AUDIENCE_ID, false as 'DMP' from CAMPAIGN c "
					+ " JOIN CAMPAIGN_AUDIENCE ca ON c.ID=ca.CAMPAIGN_ID"
					+ " JOIN AUDIENCE a ON a.ID=ca.AUDIENCE_ID"
					+ " JOIN FIRST_PARTY_AUDIENCE fpa ON fpa.AUDIENCE_ID=a.ID"
					+ " WHERE c.status in('ACTIVE','PAUSED', 'PENDING', 'PENDING_PAUSED') and ca.DELETED='0')";

			LOGGER.debug(sql);
			pst = conn.prepareStatement(sql);
			rs = pst.executeQuery();

			while (rs.next()) {

				long muidSegmentId = rs.getLong("MUID_SEGMENT_ID");
				// getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
				// segment from segment 0.
				boolean muidSegmentIdWasNull = rs.wasNull();
				long audienceId = rs.getLong("AUDIENCE_ID");
				boolean isDmp = rs.getBoolean("DMP");

				if (!muidSegmentIdWasNull) {
					// Any exception from the cache, such as a DMP segment without an attribute,
					// ends the loop and propagates after the finally block closes resources.
					audienceCache.addCampaignTargettedSegment(muidSegmentId, audienceId,isDmp);
				}
				// Counts every row read, including rows skipped for a null segment id.
				count++;
			}

		} finally {
			// Closes result set, statement and connection while ignoring nulls and close errors,
			// so a failed connect or query keeps its original exception.
			DbUtils.closeQuietly(conn, pst, rs);
		}

		LOGGER.info("Loaded campaign targetted Audience(s) {}", pTimer.formatPerformance(count));
	}
}
