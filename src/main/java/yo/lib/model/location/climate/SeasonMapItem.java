/*
 * Holds one entry of a season map: the month and day a season starts, or a null date for a map
 * with a single season, plus the season id. toString writes "MM.DD:seasonId", or the bare id when
 * there is no date, which is the same form parse reads.
 */
package yo.lib.model.location.climate;

import java.util.Date;

import rs.lib.time.DateUtils;

public class SeasonMapItem {
	public Date date;
	public String seasonId;
	
	public SeasonMapItem(Date date, String seasonId)
	{
		this.date = date;
		this.seasonId = seasonId;
	}
	
	public SeasonMapItem(SeasonMapItem that) {
		this.date = that.date;
		this.seasonId = that.seasonId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (date != null) {
			sb.append(formatDate(date)).append(":");
		}
		sb.append(seasonId);
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private String formatDate(Date date) {
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.padTwoDigits(date.getMonth() + 1)).append(".");
		sb.append(DateUtils.padTwoDigits(date.getDate()));
		return sb.toString();
	}
}
