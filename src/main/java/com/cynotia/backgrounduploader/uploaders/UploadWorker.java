package com.cynotia.backgrounduploader.uploaders;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.cynotia.backgrounduploader.uploaders.internal.NotificationHelper;
import com.cynotia.backgrounduploader.uploaders.internal.PartFileUploader;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * WorkManager path of the upload. It is enqueued as expedited work, so it may be asked for
 * foreground info. It uses notification id 1337, the same id as UploadJobService.
 */
public class UploadWorker extends Worker {

	NotificationHelper NotificationHelper;
	PartFileUploader Uploader;
	String WorkerName;

	public UploadWorker(
		@NonNull Context context,
		@NonNull WorkerParameters workerParams
	) {
		super(context, workerParams);
	}

	/**
	 * This can be called before doWork. WorkerName may then log as null, and the helper is created
	 * here if it is missing.
	 */
	@NonNull
	public ForegroundInfo getForegroundInfo() {

		Log.i("UploadWorker.getForegroundInfo", WorkerName + " START getForegroundInfo");

		// A missing icon reads as -1. It is not checked here, unlike in doWork.
		int iconId = getInputData().getInt("iconId", -1);
		String AppCode = getInputData().getString("appCode");
		String titleText = getInputData().getString("title");

		// if no notificationhelper yet - set it up now
		if (this.NotificationHelper == null)
			this.NotificationHelper = new NotificationHelper(getApplicationContext(), AppCode);

		Notification notification = NotificationHelper.showOrUpdateNotification(getApplicationContext(), iconId, titleText, "");

		ForegroundInfo foregroundInfo = new ForegroundInfo(
			1337,
			notification
		);

		Log.i("UploadWorker.getForegroundInfo", WorkerName + " END getForegroundInfo");

		return foregroundInfo;
	}

	@NonNull
	@Override
	public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {

		Log.i("UploadWorker.getForegroundInfoAsync", WorkerName + " START getForegroundInfoAsync");

		int iconId = getInputData().getInt("iconId", -1);
		String AppCode = getInputData().getString("appCode");
		String titleText = getInputData().getString("title");

		// if no notificationhelper yet - set it up now
		if (this.NotificationHelper == null)
			this.NotificationHelper = new NotificationHelper(getApplicationContext(), AppCode);

		// create the settablefuture which is a future-promise that can be resolved at any stage
		SettableFuture<ForegroundInfo> output = SettableFuture.create();

		// The notification is shown right away. The future is returned already resolved.
		Notification notification = NotificationHelper.showOrUpdateNotification(getApplicationContext(), iconId, titleText, "");

		ForegroundInfo foregroundInfo = new ForegroundInfo(
			1337,
			notification
		);

		// get the async future to resolve upon the created / updated foreground notification
		output.set(foregroundInfo);

		Log.i("UploadWorker.getForegroundInfoAsync", WorkerName + " END getForegroundInfoAsync");

		// return the already resolved future
		return output;
	}


	@Override
	@NonNull
	public Result doWork() {
		try {

			// set a worker name for logging
			this.WorkerName =
				"[" + this.getId().toString().split("-")[0] + "]"; // prep the "unique" id like: [13d4be7a] for logs from the first segment of the id

			Log.i("UploadWorker.DoWork", this.WorkerName + "!! Job Starting a !!");

			String dataDir = getInputData().getString("uploadsDir");
			String destinationUrl = getInputData().getString("url");
			int iconId = getInputData().getInt("iconId", -1);
			String AppCode = getInputData().getString("appCode");
			String titleText = getInputData().getString("title");
			String bodyText = getInputData().getString("body");
			String bodySingularText = getInputData().getString("bodySingular");

			// An iconId of -1 counts as missing. Result.failure() ends the work with no retry.
			if (
				dataDir == null || destinationUrl == null || iconId == -1
					|| AppCode == null || titleText == null || bodyText == null || bodySingularText == null
			) {
				Log.e("UploadWorker.DoWork", this.WorkerName + "Job failure - worker input arguments not valid!");
				return Result.failure();
			}

			// if no notificationhelper yet - set it up now
			if (this.NotificationHelper == null)
				this.NotificationHelper = new NotificationHelper(getApplicationContext(), AppCode);

			this.Uploader = new PartFileUploader(
				false,
				dataDir,
				destinationUrl,
				(Integer pendingCount) -> {
					// stop everything if the worker was stopped, otherwise
					// reuse and update the immediate notification - with a new body text
					if (isStopped()) {
						this.StopAll();
						return;
					}

					NotificationHelper.showOrUpdateNotification(
						getApplicationContext(), iconId, titleText,
						(
							(pendingCount > 1)
								? (pendingCount + " " + bodyText)
								: (pendingCount + " " + bodySingularText)
						)
					);
				});


			// upload all pending files, and loop back if there's anyb more pending
			// this is to ensure if new files appear when we were already riuning - these do get uploaded
			boolean isSuccess;
			do {
				isSuccess = Uploader.uploadAll();
			} while (isSuccess && Uploader.PendingUploadCount > 0);

			// Result.retry() applies the linear backoff set when the request was built.
			return isSuccess ? Result.success() : Result.retry();

		} catch (Exception e) {
			Log.e("UploadWorker.DoWork", this.WorkerName + "Job failed with Exception", e);

			// Unlike the job service, an exception here ends the work with no retry.
			return Result.failure();
		} finally {
			Log.i("UploadWorker.DoWork", this.WorkerName + "START - Finally block");

			// If we are here - we are gonna end the job at one point or another, either success or error.
			// in any case - the notification should be no longer in front - app is no longer working.
			if (NotificationHelper != null)
				NotificationHelper.cancelNotification(getApplicationContext());

			Log.i("UploadWorker.DoWork", this.WorkerName + "END - Finally block");
		}

	}

	/**
	 * Called from the progress callback on the worker thread and from onStopped.
	 */
	void StopAll() {
		Log.i("UploadWorker.StopAll", this.WorkerName + "START - StopAll");

		if (this.Uploader != null) {
			this.Uploader.Stop();
		}

		if (this.NotificationHelper != null)
			this.NotificationHelper.cancelNotification(getApplicationContext());

		Log.i("UploadWorker.StopAll", this.WorkerName + "END - StopAll");
	}

	@Override
	public void onStopped() {
		Log.i("UploadWorker.OnStopped", this.WorkerName + "START - onStopped");

		StopAll();

		super.onStopped();

		Log.i("UploadWorker.OnStopped", this.WorkerName + "END - onStopped");
	}
}
