/*
 * Collects three kinds of reload triggers: document ids, fp types, and timer or in-app notice
 * names, each in its own ordered list. The map constructor fills them from parsed data, the add
 * methods append while skipping repeats, and addAll merges another set in. The getters hand out
 * the lists themselves, so callers see, and can change, the live contents.
 */
package com.prirero.android.utils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReloadTriggers {

	protected static final String TAG = "ReloadTriggers";

	protected List<String> mDocIdTriggers = new ArrayList<String>();

	protected List<String> mFpTypeTriggers = new ArrayList<String>();

	protected List<String> mTimersAndInAppNotices = new ArrayList<String>();

	public ReloadTriggers() {

	}

	/**
	 * The plural key wins when present, even if its value is null; otherwise the singular key is
	 * read. Each value may be a list or a single string, and values of any other type are ignored.
	 * Example: {doc_id: "a", fp_types: ["x", "x"]} yields doc ids [a] and fp types [x].
	 */
	public ReloadTriggers(Map<String, Object> triggersMap) {
		if (triggersMap != null) {
			String docKey = triggersMap.containsKey("doc_ids") ? "doc_ids" : "doc_id";
			Object docIdObject = triggersMap.get(docKey);

			String fpKey = triggersMap.containsKey("fp_types") ? "fp_types" : "fp_type";
			Object fpTypeObject = triggersMap.get(fpKey);

			String timerKey = triggersMap.containsKey("notifications") ? "notifications" : "notification";
			Object timerAndInAppNoticesObject = triggersMap.get(timerKey);

			if (docIdObject != null) {
				// Elements of the list are taken as strings without any check.
				if (docIdObject instanceof List<?>) {
					addDocIds((List<String>) docIdObject);

				} else if (docIdObject instanceof String) {
					addDocId((String) docIdObject);
				}
			}

			if (fpTypeObject != null) {
				if (fpTypeObject instanceof List<?>) {
					addFpTypes((List<String>) fpTypeObject);

				} else if (fpTypeObject instanceof String) {
					addFpType((String) fpTypeObject);
				}
			}

			if (timerAndInAppNoticesObject != null) {
				if (timerAndInAppNoticesObject instanceof List<?>) {
					addTimersAndInAppNotices((List<String>) timerAndInAppNoticesObject);

				} else if (timerAndInAppNoticesObject instanceof String) {
					addTimerOrInAppNotice((String) timerAndInAppNoticesObject);
				}
			}
		}
	}

	/**
	 * Keeps each list free of repeats with a linear contains check, preserving first-seen order.
	 */
	protected void addTrigger(List<String> triggers, String trigger) {
		if (!triggers.contains(trigger)) {
			triggers.add(trigger);
		}
	}

	/**
	 * Appends the other lists directly, bypassing the repeat check in addTrigger, and returns this
	 * for chaining; null leaves this object unchanged.
	 */
	public ReloadTriggers addAll(ReloadTriggers otherTriggers) {
		if (otherTriggers == null) {
			return this;
		}

		mDocIdTriggers.addAll(otherTriggers.getDocIds());
		mFpTypeTriggers.addAll(otherTriggers.getFpTypes());
		mTimersAndInAppNotices.addAll(otherTriggers.getTimersAndInAppNotices());

		return this;
	}

	public void addDocIds(List<String> docIds) {
		for (String docId : docIds) {
			addTrigger(mDocIdTriggers, docId);
		}
	}

	public void addDocId(String docId) {
		addTrigger(mDocIdTriggers, docId);
	}

	public void addFpTypes(List<String> fpTypes) {
		for (String fpType : fpTypes) {
			addTrigger(mFpTypeTriggers, fpType);
		}
	}

	public void addFpType(String fpType) {
		addTrigger(mFpTypeTriggers, fpType);
	}

	public void addTimersAndInAppNotices(List<String> timerAndInAppNotices) {
		for (String timerAndInAppNotice : timerAndInAppNotices) {
			addTrigger(mTimersAndInAppNotices, timerAndInAppNotice);
		}
	}

	public void addTimerOrInAppNotice(String timerOrInAppNotice) {
		addTrigger(mTimersAndInAppNotices, timerOrInAppNotice);
	}

	/**
	 * Looks only in the timer and in-app notice list, not in doc ids or fp types.
	 */
	public boolean contains(String timerOrInAppNotice) {
		return mTimersAndInAppNotices.contains(timerOrInAppNotice);
	}

	public List<String> getDocIds() {
		return mDocIdTriggers;
	}

	public List<String> getFpTypes() {
		return mFpTypeTriggers;
	}

	public List<String> getTimersAndInAppNotices() {
		return mTimersAndInAppNotices;
	}

	/**
	 * The total across all three lists.
	 */
	public int size() {
		return mDocIdTriggers.size() + mFpTypeTriggers.size() + mTimersAndInAppNotices.size();
	}

	@Override
	public String toString() {
		// Labels the timer list "notification", the singular key name.
		return MoreObjects.toStringHelper(this).add("doc_ids", mDocIdTriggers).add("fp_types", mFpTypeTriggers).add("notification", mTimersAndInAppNotices).toString();
	}
}
