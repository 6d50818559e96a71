/*
 * Wraps one ApiErrors status, fixed at construction, as an event payload read through getStatus.
 */
package ru.selnevia.android.util.otto_events;

import ru.selnevia.android.api.ApiErrors;

public class SyncResultEvent {

	private final ApiErrors mStatus;

	public SyncResultEvent(ApiErrors status) {
		this.mStatus = status;
	}

	public ApiErrors getStatus() {
		return mStatus;
	}
}
