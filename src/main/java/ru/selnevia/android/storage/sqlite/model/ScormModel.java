/*
 * Immutable, serializable value object for one course record: database id, non-null title,
 * optional file path and original URL, an int status and three timestamps kept as ISO 8601
 * strings. The plain getters return the stored values, and the printable getters format the
 * timestamps through ISO8601.printable with a Context. getPrintableStatus assembles those
 * formatted times into localized text lines.
 */
package ru.selnevia.android.storage.sqlite.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selnevia.android.R;
import ru.selnevia.android.util.time.ISO8601;

public class ScormModel implements Serializable {

	/**
	 * Fixed serial version so serialized instances stay readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 311710925666086104L;

	// Default status: the model has no printable status data.
	public static final byte STATUS_OTHER = 0;

	// Course is active.
	public static final byte STATUS_ACTIVE = 1;

	// Course is archived.
	public static final byte STATUS_ARCHIVE = 2;

	@interface ScormStatuses {}

	private final long mDatabaseId;

	@NonNull
	private final String mTitle;

	@Nullable
	private final String mFilePath;

	@ScormStatuses
	private final int mScormStatus;

	@Nullable
	private final String mOriginalUrl;

	@Nullable
	private final String mActivatedTime;

	@Nullable
	private final String mUsedTime;

	@Nullable
	private final String mArchivedTime;


	/**
	 * Stores every argument as given without checks; the non-null title is only an annotation
	 * contract, and the timestamps are expected in ISO 8601 form for the printable getters to
	 * format.
	 */
	public ScormModel(
			long databaseId,
			@NonNull String title,
			@Nullable String filePath,
			@ScormStatuses int scormStatus,
			@Nullable String originalUrl,
			@Nullable String activationTime,
			@Nullable String usedTime,
			@Nullable String archivedTime
	) {
		mDatabaseId = databaseId;
		mTitle = title;
		mFilePath = filePath;
		mScormStatus = scormStatus;
		mOriginalUrl = originalUrl;

		mActivatedTime = activationTime;
		mUsedTime = usedTime;
		mArchivedTime = archivedTime;
	}

	@NonNull
	public String getTitle() {
		return mTitle;
	}

	public long getDatabaseId() {
		return mDatabaseId;
	}

	@Nullable
	public String getFilePath() {
		return mFilePath;
	}

	@ScormStatuses
	public int getScormStatus() {
		return mScormStatus;
	}

	@Nullable
	public String getOriginalUrl() {
		return mOriginalUrl;
	}

	@Nullable
	public String getActivatedTime() {
		return mActivatedTime;
	}

	@Nullable
	public String getUsedTime() {
		return mUsedTime;
	}

	@Nullable
	public String getArchivedTime() {
		return mArchivedTime;
	}

	@Nullable
	public String getPrintableActivatedTime(Context context) {
		return ISO8601.printable(context, mActivatedTime);
	}

	@Nullable
	public String getPrintableUsedTime(Context context) {
		return ISO8601.printable(context, mUsedTime);
	}

	@Nullable
	public String getPrintableArchivedTime(Context context) {
		return ISO8601.printable(context, mArchivedTime);
	}

	@NonNull
	public String getPrintableStatus(Context context) {

		final String result;

		// STATUS_OTHER yields an empty string; any other value builds up to four localized rows in
		// fixed order (activated, used, archived, result), skipping each piece whose formatted
		// text is null or empty. For example, with only activation and archive times set the
		// result is two rows joined by a newline; with none set it is also an empty string.
		if (mScormStatus == STATUS_OTHER) {
			result = "";
		} else {

			List<String> textRows = new ArrayList<>();

			String activated = getPrintableActivatedTime(context);
			String used = getPrintableUsedTime(context);
			String stat = getPrintableStatistic(context);
			String archived = getPrintableArchivedTime(context);

			if (!TextUtils.isEmpty(activated)) {
				textRows.add(context.getString(R.string.text_view_course_activated, activated));
			}

			if (!TextUtils.isEmpty(used)) {
				textRows.add(context.getString(R.string.text_view_course_used, used));
			}

			if (!TextUtils.isEmpty(archived)) {
				textRows.add(context.getString(R.string.text_view_course_archived, archived));
			}

			if (!TextUtils.isEmpty(stat)) {
				textRows.add(context.getString(R.string.text_view_course_result, stat));
			}

			result = TextUtils.join("\n", textRows);
		}

		return result;
	}

	@Nullable
	private String getPrintableStatistic(Context context) {
		return null;
	}
}
