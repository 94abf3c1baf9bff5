/*
 * Models one row of the event list (an event, an invitation or a section header) and works out
 * which status and category section the row belongs under. A row's identity is its id string
 * alone: event rows join the event and person ids, while header rows use a status name as their
 * id, which getTimeStatus parses back into a status. getCategory checks the application's active
 * event first, then an explicit categoryId, and otherwise falls back to a section looked up by the
 * lower-cased time status name.
 */
package com.prirero.android.eventlist.data;

import androidx.core.util.Pair;

import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.InvitationResponse;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.ui.inflaters.rowinfo.RowInfo;

import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EventRowInfo extends RowInfo {

	public enum Type {
		EVENT, INVITATION, HEADER
	}

	private static final long serialVersionUID = -4495443267116930104L;
	
	public String id;
	public String title;
	public String subtitle;
	public String imageBlogKey;
	public String username;

	public Type type;
	public DateTime eventStart ;
	public DateTime eventEnd;
	public PrireRoEvent event;

	public String categoryId;

	// invitation
	public Invitation invitation;

	public DateTimeZone eventTimeZone;

	public int order;

	public StageStatus stage;

	public PrireRoEvent	parentEvent;

	public boolean isLocked;

	public enum StageStatus{
		PRODUCTION("PRODUCTION"),
		TESTING("TESTING"),
		UNKNOWN("UNKNOWN");

		private final String stageStatus;

		StageStatus(String stageStatus){
			this.stageStatus = stageStatus;
		}

		/**
		 * Matching ignores case; null or unmatched text falls through the loop and yields UNKNOWN.
		 */
		public static StageStatus fromString(String text) {
			for (StageStatus status : StageStatus.values()) {
				if (status.stageStatus.equalsIgnoreCase(text)) {
					return status;
				}
			}
			return UNKNOWN;
		}

		public String getStageStatusString(){
			return stageStatus;
		}
	}

	public EventRowInfo(Type type, String eventId, String personId) {
		this.type = type;
		// Joining the ids keeps rows for the same event under different people distinct: event
		// "e1" with person "p2" gives "e1:p2".
		this.id = eventId + ":" + personId;
	}

	public EventRowInfo(String id) {
		this.id = id;
		this.type = Type.HEADER;
	}

	/**
	 * Both hashCode and equals use only id, so two rows with the same id are equal even when their
	 * other fields differ.
	 */
	public int hashCode() {
		return Objects.hashCode(this.id);
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EventRowInfo)) return false;

		final EventRowInfo other = (EventRowInfo) o;
		return Objects.equal(this.id, other.id);
	}

	/**
	 * The order of checks sets priority: a header's own status, then the active event (SELECTED
	 * beats TESTING), then testing stage, then unknown dates, then the clock.
	 */
	public PrireRoEvent.EventTimeStatus getTimeStatus() {
		if (type == Type.HEADER) {
			return PrireRoEvent.EventTimeStatus.fromString(id);
		} else if ((event != null) && (event.equals(PrireRoApplication.getInstance().getActiveEvent()))) {
			return PrireRoEvent.EventTimeStatus.SELECTED;
		}  else if (stage != null && stage == StageStatus.TESTING) {
			return PrireRoEvent.EventTimeStatus.TESTING;
		} else if (eventStart == PrireRoEvent.UNKNOWN_DATE_TIME || eventEnd == PrireRoEvent.UNKNOWN_DATE_TIME) {
			return PrireRoEvent.EventTimeStatus.UNKNOWN;
		} else {
			// An end before now gives PAST; otherwise a start after now gives UPCOMING; a row that
			// has started and not ended is CURRENT.
			return (eventEnd.isBeforeNow()) ? PrireRoEvent.EventTimeStatus.PAST
							: ((eventStart.isAfterNow()) ? PrireRoEvent.EventTimeStatus.UPCOMING
							: PrireRoEvent.EventTimeStatus.CURRENT);
		}
	}

	public InvitationResponse.Category getCategory(LinkedHashMap<String, InvitationResponse.Category> mCategoryMap,
												   LinkedHashMap<String, Pair<InvitationResponse.Category, EventRowInfo>> mCategoryIdRowMapping
												   ){
		// The active event is matched by event id here, whereas getTimeStatus uses equals.
		if((event != null) && (PrireRoApplication.getInstance().getActiveEvent() != null)
				&& event.getEventId().equals(PrireRoApplication.getInstance().getActiveEvent().getEventId())){
			return getTimeStatusCategory(mCategoryMap);
		}

		if (categoryId == null) {
			return getTimeStatusCategory(mCategoryMap);
		} else {
			// A categoryId with no entry in the mapping falls back to the time-status section.
			return (mCategoryIdRowMapping.get(categoryId) != null) ? mCategoryIdRowMapping.get(categoryId).first : getTimeStatusCategory(mCategoryMap);
		}
	}

	private InvitationResponse.Category getTimeStatusCategory(LinkedHashMap<String, InvitationResponse.Category> mCategoryMap) {
		// A PAST row, for example, looks up the key "past"; a missing key returns null.
		return mCategoryMap.get(getTimeStatus().name().toLowerCase());
	}

}
