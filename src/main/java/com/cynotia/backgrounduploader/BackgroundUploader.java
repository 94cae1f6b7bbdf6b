/*
 * Schedules uploading of pending files from a directory to a URL through one of two Android
 * mechanisms: a unique WorkManager request that runs UploadWorker, or a user-initiated
 * JobScheduler job served by UploadJobService on API 34 and up. Both methods pass the same
 * settings (directory, URL, notification icon, app code and notification texts) as key/value
 * extras. The two paths use different key names for the texts ("title" against "titleText"), so
 * each receiving class must read its own set. The methods share no state, and each call stands
 * alone.
 */
package com.cynotia.backgrounduploader;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.cynotia.backgrounduploader.uploaders.UploadJobService;
import com.cynotia.backgrounduploader.uploaders.UploadWorker;

import java.util.concurrent.TimeUnit;

public class BackgroundUploader {

	/**
	 * Every exception is caught and logged here, so the caller gets no sign that scheduling
	 * failed.
	 */
	public static void StartWorkManager(
		Context context, String AppCode, String dataDir, String destinationUrl, int iconId,
		String titleText, String bodyText, String bodySingularText
	) {

		try {

			// These keys must match the ones UploadWorker reads from its input data.
			Data.Builder builder = new Data.Builder();
			builder.putString("uploadsDir", dataDir);
			builder.putString("url", destinationUrl);
			builder.putInt("iconId", iconId);
			builder.putString("appCode", AppCode);
			builder.putString("title", titleText);
			builder.putString("body", bodyText);
			builder.putString("bodySingular", bodySingularText);

			Data myData = builder.build();

			Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

			// With linear backoff and a 30 s base, each retry waits about 30 s longer than the
			// previous one. If the expedited quota is used up, the request runs as ordinary work.
			OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest
				.Builder(UploadWorker.class)
				.setInputData(myData)
				.setConstraints(constraints)
				.setBackoffCriteria(
					BackoffPolicy.LINEAR, // fall off linearly
					(30 * 1000), //initial backoff-retry timer is set to 0.5 minutes (30 * 1000)
					TimeUnit.MILLISECONDS
				)
				.setExpedited(
					OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST
				)
				.build();

			// KEEP drops this request while one named "ChunkedUploadsWorker" is still enqueued or
			// running, so repeated calls do not stack workers.
			WorkManager.getInstance(context)
				.enqueueUniqueWork("ChunkedUploadsWorker", ExistingWorkPolicy.KEEP, uploadWorkRequest);

			Log.i("UploadWorker.StartWM", "Job Scheduled Successfully");
		} catch (Exception ex) {
			Log.e("UploadWorker.StartWM", "Exception caught", ex);
		}

	}

	/**
	 * Unlike StartWorkManager, this method throws to the caller instead of logging.
	 */
	public static void StartUserInitiatedJob(
		Context context, String AppCode, String dataDir, String destinationUrl, int iconId,
		String titleText, String bodyText, String bodySingularText
	) throws Exception {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			throw new Exception("Requires API 34 or higher");
		}

		// define the job's static configuration
		int JOB_VER = 1; // modify for new extra params
		JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Example: a pending job 123 with job_version 1 against JOB_VER 1 makes the method return.
		// A job without that extra reads as the default 0, which is below 1, so it is rescheduled.
		for (JobInfo job : jobScheduler.getAllPendingJobs()) {
			// there is already an instance of this job scheduled
			if (job.getId() == 123) {
				if (job.getExtras().getInt("job_version", 0) >= JOB_VER) {
					// this is the same or newer version. we can quit
					return;
				} else {
					// the pending job is an older version; scheduling this one with the same id replaces it
					break;
				}
			}
		}
		// These keys must match those read in UploadJobService.onStartJob, and job_version feeds
		// the scan above.
		PersistableBundle extras = new PersistableBundle();
		extras.putString("appCode", AppCode);
		extras.putString("uploadsDir", dataDir);
		extras.putString("url", destinationUrl);
		extras.putInt("iconId", iconId);
		extras.putString("titleText", titleText);
		extras.putString("bodyText", bodyText);
		extras.putString("bodySingularText", bodySingularText);
		extras.putInt("job_version", JOB_VER);

		ComponentName serviceName = new ComponentName(context, UploadJobService.class);

		jobScheduler.schedule(
			new JobInfo.Builder(123, serviceName)
				.setUserInitiated(true)
				.setPersisted(true)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.setExtras(extras)
				.build()
		);
	}

}
