/*
 * Runs the user-initiated upload job. It reads the settings from the job extras and shows a
 * notification, attaching it to the job on API 34 and up. It then uploads on a separate thread,
 * looping while files remain, and reports the outcome through jobFinished. The Uploader and
 * NotificationHelper fields are shared between the system callbacks and that thread. This lets
 * stopAll, called from onStopJob, onDestroy or onTaskRemoved, halt an upload that is still
 * running.
 */
package com.cynotia.backgrounduploader.uploaders;

import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.cynotia.backgrounduploader.uploaders.internal.NotificationHelper;
import com.cynotia.backgrounduploader.uploaders.internal.PartFileUploader;

public class UploadJobService extends JobService {

	/**
	 * Stays null until the upload thread builds it, so every reader checks for null.
	 */
	PartFileUploader Uploader;
	NotificationHelper NotificationHelper;

	@Override
	public boolean onStartJob(JobParameters params) {

		try {
			Log.i("UploadJobService.onStartJob", "!! JOB IS STARTING !!");

			PersistableBundle bundle = params.getExtras();
			String AppCode = bundle.getString("appCode");
			String dataDir = bundle.getString("uploadsDir");
			String destinationUrl = bundle.getString("url");
			int iconId = bundle.getInt("iconId");
			String titleText = bundle.getString("titleText");
			String bodyText = bundle.getString("bodyText");
			String bodySingularText = bundle.getString("bodySingularText");

			// initialize the notification
			NotificationHelper = new NotificationHelper(getApplicationContext(), AppCode);
			Notification notification = NotificationHelper.showOrUpdateNotification(getApplicationContext(), iconId, titleText, "");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				// attach the notification to the job; it is removed when the job ends
				setNotification(params, 1337, notification, JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
			}

			// onStartJob is called on the main thread, so the uploading is moved onto a new
			// thread.
			new Thread(() -> {
				try {
					// Progress callback example: a count of 3 shows "3 " plus bodyText, while a
					// count of 1 or 0 uses bodySingularText.
					Uploader = new PartFileUploader(
						false,
						dataDir,
						destinationUrl,
						(Integer pendingCount) -> {
							// reuse and update the immediate notification - with a new body text
							NotificationHelper.showOrUpdateNotification(
								getApplicationContext(), iconId, titleText,
								(
									(pendingCount > 1)
										? (pendingCount + " " + bodyText)
										: (pendingCount + " " + bodySingularText)
								)
							);
						}
					);

					// upload all pending files, and loop back if there's anyb more pending
					// this is to ensure if new files appear when we were already riuning - these do get uploaded
					boolean isSuccess = false;
					// Repeats only while uploadAll succeeds and files are still pending. A failure
					// ends the loop and asks for a reschedule.
					do {
						isSuccess = Uploader.uploadAll();
					} while (isSuccess && Uploader.PendingUploadCount > 0);

					// ask for a reschedule only if the upload failed
					jobFinished(params, !isSuccess);
				} catch (Exception ex) {
					Log.e("UserInitJob", "Task.Run - GOT EXCEPTION", ex);

					// A null Uploader means construction itself threw, so a retry is requested.
					if (Uploader == null) {
						jobFinished(params, true);
						return;
					}

					// A reschedule is requested only if files remain.
					jobFinished(params, Uploader.PendingUploadCount > 0);
				} finally {
					Log.i("UploadJobService.onStartJob", "FINALLY BLOCK - START");
					// Runs after jobFinished on every path, stopping the uploader and clearing the
					// notification.
					stopAll();
					Log.i("UploadJobService.onStartJob", "Pending Uploads:" + (Uploader == null ? 0 : Uploader.PendingUploadCount));
					Log.i("UploadJobService.onStartJob", "FINALLY BLOCK - END");
				}
			}).start();

			// True tells JobScheduler that the work continues until jobFinished is called.
			return true;
		} catch (Exception e) {
			Log.e("UploadJobService.onStartJob", "Job failed with Exception", e);
			stopAll();

			// False reports the job as done, with no work still running.
			return false;
		}
	}


	@Override
	public boolean onStopJob(JobParameters params) {
		Log.i("UploadJobService.onStopJob", "START OnStopJob");

		stopAll();

		// The value asks for a reschedule; a null Uploader also reschedules.
		return Uploader == null ? true : Uploader.PendingUploadCount > 0;

	}

	/**
	 * May run several times and before the fields are set, hence the null checks.
	 */
	private void stopAll() {
		Log.i("UploadJobService.stopAll", "START - StopAll");

		if (Uploader != null) {
			Uploader.Stop();
		}

		if (NotificationHelper != null){
			NotificationHelper.cancelNotification(getApplicationContext());
		}

		Log.i("UploadJobService.stopAll", "END - StopAll");
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i("UploadJobService.onTaskRemoved", "START OnTaskRemoved");

		stopAll();

		super.onTaskRemoved(rootIntent);

		Log.i("UploadJobService.onTaskRemoved", "END OnTaskRemoved");
	}

	@Override
	public void onDestroy() {
		Log.i("UploadJobService.onDestroy", "START OnDestroy");

		stopAll();

		super.onDestroy();

		Log.i("UploadJobService.onDestroy", "END OnDestroy");
	}

}
