/*
 * Holds shared helpers for the Robolectric tests plus two runnable examples that read the folder
 * and URL from the dir and url system properties. validateNetwork must run before WorkManager is
 * initialised. awaitUploads polls the unique work until it settles. runJob drives an
 * UploadJobService by hand and polls its shadow until the job reports that it is finished.
 */
package com.cynotia.backgrounduploader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.cynotia.backgrounduploader.uploaders.UploadJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.List;

// The start: does the app's part (and JobScheduler's) on Robolectric, Android's stand-in here.
// mvn -q test -Dtest=UploadExample#workManager -Ddir=<folder> -Durl=http://127.0.0.1:<port>/upload
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

	final Application Context = RuntimeEnvironment.getApplication();
	final String Dir = System.getProperty("dir");
	final String Url = System.getProperty("url");

	// Robolectric's network is not validated; WorkManager's CONNECTED constraint needs it
	static void validateNetwork(Application context) {
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// The capabilities are attached to the current active network only.
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
	}

	// idles the main looper until the last "ChunkedUploadsWorker" has finished, or is ENQUEUED again after a run
	static WorkInfo awaitUploads(WorkManager workManager) throws Exception {
		// Gives up after at most 1000 rounds of idling plus a 20 ms sleep, roughly 20 seconds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("ChunkedUploadsWorker").get();
			// This assumes at least one work item was enqueued under the name; an empty list
			// throws here.
			WorkInfo info = infos.get(infos.size() - 1);
			// A run attempt count above zero with state ENQUEUED means the worker ran and asked
			// for a retry. Without the count check, a freshly enqueued request that has not yet
			// run would be returned at once.
			if (info.getState().isFinished() || info.getRunAttemptCount() > 0 && info.getState() == WorkInfo.State.ENQUEUED)
				return info;
			Thread.sleep(20);
		}
		throw new IllegalStateException("the work did not run");
	}

	// JobScheduler's part: the job's extras reach a new UploadJobService; returns whether a reschedule was asked for
	static boolean runJob(JobInfo job) throws Exception {
		UploadJobService service = Robolectric.buildService(UploadJobService.class).create().get();
		ShadowJobService shadow = shadowOf(service);
		// The job's id and extras are passed on; the remaining constructor arguments are null,
		// zero or booleans.
		service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, true, null, null, null));
		// Polls up to 1000 times, 20 ms apart, for jobFinished, since the upload can end after
		// onStartJob returns.
		for (int i = 0; i < 1000 && !shadow.getIsJobFinished(); i++)
			Thread.sleep(20);
		if (!shadow.getIsJobFinished())
			throw new IllegalStateException("the job did not finish");
		return shadow.getIsRescheduleNeeded();
	}

	@Test
	public void workManager() throws Exception {
		validateNetwork(Context);
		WorkManager.initialize(Context, new Configuration.Builder().build());
		BackgroundUploader.StartWorkManager(Context, "example", Dir, Url, android.R.drawable.stat_sys_upload, "Uploading", "files left", "file left");
		WorkInfo info = awaitUploads(WorkManager.getInstance(Context));
		// Prints the final work state and how many files remain in the folder.
		System.out.println(info.getState() + ", files left: " + new File(Dir).list().length);
	}

	@Test
	public void userInitiatedJob() throws Exception {
		BackgroundUploader.StartUserInitiatedJob(Context, "example", Dir, Url, android.R.drawable.stat_sys_upload, "Uploading", "files left", "file left");
		// Looks the job up by id 123, the same id BackgroundUploaderTest expects.
		JobInfo job = Context.getSystemService(JobScheduler.class).getPendingJob(123);
		System.out.println("pending job " + job.getId() + ", user-initiated: " + job.isUserInitiated());
		boolean reschedule = runJob(job);
		System.out.println("reschedule: " + reschedule + ", files left: " + new File(Dir).list().length);
	}
}
