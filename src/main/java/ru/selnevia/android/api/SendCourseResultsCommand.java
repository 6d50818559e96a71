/*
 * Service command that uploads the results of each lesson of one running course, sending one POST
 * per lesson, and reports a single outcome. For each lesson it fills the placeholders of the
 * course_result.xml asset with credentials, location, scores and course dates, sends the text, and
 * maps the reply to ApiErrors. The worst per-lesson outcome is posted with the course id through
 * notifySuccess unless the command was cancelled; a course with no lessons reports ALL_OK.
 */
package ru.selnevia.android.api;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.selnevia.android.model.sqlite.Lesson;
import ru.selnevia.android.model.sqlite.RunningCourse;
import ru.selnevia.android.service.BaseServiceCommand;
import ru.selnevia.android.service.CommandExecutorService;
import ru.selnevia.android.sync.SelneviaAccountManager;
import ru.selnevia.android.util.FileUtils;
import ru.selnevia.android.util.LogUtils;
import ru.selnevia.android.util.time.DateUtils;

public class SendCourseResultsCommand extends BaseServiceCommand {
	private static String TAG = LogUtils.makeLogTag(SendCourseResultsCommand.class.getSimpleName());
	
	public static final String EXTRA_RUNNING_COURSE_ID = CommandExecutorService.ACTION_BASE.concat(".EXTRA_RUNNING_COURSE_ID");
	public static final String EXTRA_SENDING_RESULT = CommandExecutorService.ACTION_BASE.concat(".EXTRA_SENDING_RESULT");

	private final long mRunningCourseId;
	
	public SendCourseResultsCommand(Bundle args) {
		super(args);
		// Defaults to -1 when the extra is missing.
		mRunningCourseId = args.getLong(EXTRA_RUNNING_COURSE_ID, -1);
	}	
	
	@Override
	protected void doExecute(Context context, ResultReceiver resultReceiver) {
		List<Lesson> lessons = Lesson.findAllWithQuery(context, "course_id=" + mRunningCourseId);
		final ArrayList<ApiErrors> lresult = new ArrayList<ApiErrors>(lessons.size());
		
		for (Lesson lesson: lessons) {
			RunningCourse runningCourse = RunningCourse.findFirstWithQuery(context, "_id='" + lesson.getCourseId()	+ "'");
			String login = SelneviaAccountManager.with(context).getLmsLogin();
			String password = SelneviaAccountManager.with(context).getLmsPassword();
			
			String requestData = "";			
			
			try {
				// The template is read again for each lesson, so every lesson starts from an
				// unfilled copy.
				requestData = FileUtils.contentOfFile(context.getAssets().open("course_result.xml"));

				if (requestData != null) {
					// Credentials, location and course name are HTML-escaped before they go into
					// the XML; the identifier, scores and course code are inserted as they are.
					requestData = requestData.replace("%login%",		TextUtils.htmlEncode(login));
					requestData = requestData.replace("%password%",		TextUtils.htmlEncode(password));
					requestData = requestData.replace("%location%",		TextUtils.htmlEncode(lesson.getCurrentLocation()));
					requestData = requestData.replace("%code%",			lesson.getIdentifier());

					// Float division: a score of 7 with a max of 10 gives "7,10,0,0.7", and a max
					// of 0 gives Infinity or NaN instead of throwing.
					final String scoreString = lesson.getScore() + "," + lesson.getMax() + ",0," + (1.0f * lesson.getScore() / lesson.getMax());
					requestData = requestData.replace("%score_str%",	scoreString);
					requestData = requestData.replace("%cur_score%",	"" + lesson.getScore());				
					
					requestData = requestData.replace("%cr%",  "" + lesson.getScore());
					requestData = requestData.replace("%cl%",  "" + (1.0f * lesson.getScore() / lesson.getMax()));
					requestData = requestData.replace("%sr%",  "" + lesson.getScore());
					requestData = requestData.replace("%sl%",  "" + (1.0f * lesson.getScore() / lesson.getMax()));
					
					
					// When no running course is found, the date and course placeholders stay in
					// the text unreplaced.
					if (runningCourse != null) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
						String activatedTime = runningCourse.getActivatedTime();
						// A course with no activation time falls back to its archive time as the
						// start date.
						if (activatedTime == null) {
							activatedTime = runningCourse.getArchivedTime();
						}
						
						// "HH" is the 24-hour clock, so 14:05 prints as 14:05.
						String startDate = DateUtils.stringDateWithFormat(activatedTime, "dd-MM-yyyy HH:mm");
						// Stays empty when the course has never been used.
						String lastDate = "";
						if (runningCourse.getUsedTime() != null) {
							lastDate = DateUtils.stringDateWithFormat(runningCourse.getUsedTime(), "dd-MM-yyyy HH:mm");	
						}
						
						
						requestData = requestData.replace("%start_usage_date%", startDate);
						requestData = requestData.replace("%last_usage_date%", lastDate);
						
						
						requestData = requestData.replace("%course_code%", runningCourse.getCode());
						requestData = requestData.replace("%course_name%", TextUtils.htmlEncode(runningCourse.getName()));
					}
				}
			} catch (IOException e) {
				LogUtils.LOGE(TAG, "Can't prepare lesson result", e, true);
			}			
			
			// The request data carries the user's credentials, so it is not logged
			LogUtils.LOGD(TAG, "sendCourseResults");
			
			ApiErrors result;			
			InputStream responseStream = null;
			try {
				Response response = ApiFactory.getService(context).sendCourseResults(login, password, requestData);
				// A null response counts as UNRECOGNIZED; otherwise the body is read through the
				// eight-byte bounded reader.
				if (response == null) {
					result = ApiErrors.UNRECOGNIZED;
				} else {
					responseStream = response.getBody().in();
					result = ApiErrorUtils.getErrorStatusFromStream(responseStream);
				}
			} catch (Exception e) {
				 // A RetrofitError that carries a body is matched like a normal reply, and one
				 // without a body is treated as BAD_CONNECTION.
				 if (e instanceof RetrofitError) {
					 String error = (String) ((RetrofitError) e).getBodyAs(String.class);
					 
					 if (error == null) {
						 result = ApiErrors.BAD_CONNECTION;
					 } else {
						 result = ApiErrorUtils.getErrorStatusFromString(error);
					 }
				 } else {
					 LogUtils.LOGE(TAG, "Cannot send results to the server", e);					 
					 result = ApiErrors.UNRECOGNIZED;					 
				 }					
			} finally {
				 if (responseStream != null) {
					 try {
							responseStream.close();
					 } catch (IOException e) {
							e.printStackTrace();
					 }
				 }
			}
			
			// One outcome is recorded per lesson, whatever happened during preparation.
			lresult.add(result);
		}
		
		// The cancelled flag is checked only after every lesson has been sent, so cancelling
		// suppresses the notification but not the uploads.
		if (!cancelled) {
			final ApiErrors rvalue = ApiErrorUtils.getWorstError(lresult);
			final Bundle data = new Bundle();
			data.putLong(EXTRA_RUNNING_COURSE_ID, mRunningCourseId);
			data.putSerializable(EXTRA_SENDING_RESULT, rvalue);
			
			notifySuccess(data);
		}
	}
}
