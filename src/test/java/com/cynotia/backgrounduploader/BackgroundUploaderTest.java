/*
 * Runs the library's two start paths on Robolectric against a local TestServer. The WorkManager
 * test installs a factory that records the latest UploadWorker. That lets it check, after each
 * run, the worker's notification and stop behaviour across a missing input, a clean upload and a
 * server error. The other tests check that NotificationHelper updates one notification in place,
 * and that a user-initiated job is scheduled once, uploads, asks for a reschedule on failure and
 * is refused below API 34.
 */
package com.cynotia.backgrounduploader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Build;

import androidx.work.Configuration;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;

import com.cynotia.backgrounduploader.uploaders.UploadWorker;
import com.cynotia.backgrounduploader.uploaders.internal.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundUploaderTest {

	final Application Context = RuntimeEnvironment.getApplication();
	final NotificationManager Notifications = Context.getSystemService(NotificationManager.class);
	/**
	 * The factory sets this each time WorkManager creates a worker, so it always holds the worker
	 * from the latest run.
	 */
	UploadWorker Worker;

	WorkInfo upload(WorkManager workManager, File dir, String url) throws Exception {
		// Starts the unique work and waits until it finishes or is enqueued again for a retry.
		BackgroundUploader.StartWorkManager(Context, "app", dir.getPath(), url, 42, "Uploading", "files left", "file left");
		return UploadExample.awaitUploads(workManager);
	}

	void startJob(File dir, String url) throws Exception {
		BackgroundUploader.StartUserInitiatedJob(Context, "app", dir.getPath(), url, 42, "Uploading", "files left", "file left");
	}

	@Test
	public void workManagerUploadsChecksInputRetriesAndStops() throws Exception {
		// This must run before initialize so the enqueued work is not held back waiting for a
		// network.
		UploadExample.validateNetwork(Context);
		WorkManager.initialize(Context, new Configuration.Builder().setWorkerFactory(new WorkerFactory() {
			@Override
			public UploadWorker createWorker(Context context, String name, WorkerParameters params) {
				return Worker = new UploadWorker(context, params);
			}
		}).build());
		WorkManager workManager = WorkManager.getInstance(Context);

		try (TestServer server = new TestServer()) {
			// an input missing: failure, nothing sent
			workManager.enqueueUniqueWork("ChunkedUploadsWorker", androidx.work.ExistingWorkPolicy.KEEP,
				new OneTimeWorkRequest.Builder(UploadWorker.class).build());
			assertEquals(WorkInfo.State.FAILED, UploadExample.awaitUploads(workManager).getState());
			assertEquals(0, server.Bodies.size());
			Worker.onStopped(); // stopped before any notification: nothing to cancel

			File dir = TestServer.folder("a.part", "alpha", "b.part", "bravo");
			// Two files produce two request bodies in name order, and both files are deleted after
			// the 200 answers.
			assertEquals(WorkInfo.State.SUCCEEDED, upload(workManager, dir, server.url()).getState());
			assertEquals(2, server.Bodies.size());
			assertTrue(server.Bodies.get(0).contains("name=\"file\"; filename=\"a.part\"\r\n"));
			assertTrue(server.Bodies.get(0).contains("\r\n\r\nalpha\r\n"));
			assertTrue(server.Bodies.get(1).contains("filename=\"b.part\""));
			assertEquals(0, dir.list().length);
			// No notification is expected after a normal run; the first one appears only when
			// foreground info is requested below.
			assertNull(shadowOf(Notifications).getNotification(1337));

			// foreground info, then stopping the worker takes the notification away
			ForegroundInfo foreground = Worker.getForegroundInfoAsync().get();
			assertEquals(1337, foreground.getNotificationId());
			assertEquals("app", foreground.getNotification().getChannelId());
			assertEquals("Uploading", foreground.getNotification().extras.getString(Notification.EXTRA_TITLE));
			assertNotNull(shadowOf(Notifications).getNotification(1337));
			Worker.onStopped();
			assertNull(shadowOf(Notifications).getNotification(1337));

			// an upload error: retry, the files stay
			server.Status = 500;
			dir = TestServer.folder("a.part", "alpha", "b.part", "bravo");
			// With status 500 every request fails, and the work is expected to be ENQUEUED again
			// for a retry rather than FAILED, with both files kept.
			assertEquals(WorkInfo.State.ENQUEUED, upload(workManager, dir, server.url()).getState());
			assertEquals(2, dir.list().length);
		}
	}

	@Test
	public void notificationIsUpdatedInPlaceThenCancelled() {
		NotificationHelper helper = new NotificationHelper(Context, "app");
		assertEquals(NotificationManager.IMPORTANCE_LOW, Notifications.getNotificationChannel("app").getImportance());
		helper.showOrUpdateNotification(Context, 42, "Uploading", "2 files left");
		helper.showOrUpdateNotification(Context, 42, "Uploading", "1 file left");
		// Two posts leave one entry because both use id 1337, and the text shown is from the later
		// post.
		assertEquals(1, shadowOf(Notifications).getAllNotifications().size());
		Notification notification = shadowOf(Notifications).getNotification(1337);
		assertEquals("1 file left", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(42, notification.getSmallIcon().getResId());
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		helper.cancelNotification(Context);
		assertNull(shadowOf(Notifications).getNotification(1337));
	}

	@Test
	public void userInitiatedJobIsScheduledOnceAndUploads() throws Exception {
		File dir = TestServer.folder("a.part", "alpha", "b.part", "bravo");
		try (TestServer server = new TestServer()) {
			startJob(dir, server.url());
			// A second start with another URL must not replace the pending job, so the extras
			// still hold the first server's URL.
			startJob(dir, "http://other");
			List<JobInfo> jobs = Context.getSystemService(JobScheduler.class).getAllPendingJobs();
			assertEquals(1, jobs.size());
			JobInfo job = jobs.get(0);
			assertEquals(123, job.getId());
			assertTrue(job.isUserInitiated());
			assertEquals(server.url(), job.getExtras().getString("url"));
			assertEquals(1, job.getExtras().getInt("job_version"));

			// runJob returns whether a reschedule was asked for; a full success asks for none and
			// leaves the folder empty.
			assertFalse(UploadExample.runJob(job));
			assertEquals(0, dir.list().length);
			assertEquals(2, server.Bodies.size());

			server.Status = 500;
			dir = TestServer.folder("a.part", "alpha");
			// The extras bundle is changed in place so the same job reads the new folder. With
			// status 500 the job asks for a reschedule and the file stays.
			job.getExtras().putString("uploadsDir", dir.getPath());
			assertTrue(UploadExample.runJob(job));
			assertEquals(1, dir.list().length);
		}

		// SDK_INT is faked to API 33 to check that the start is refused with this message. The
		// finally block restores API 35 so later tests are unaffected.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.TIRAMISU);
		try {
			startJob(dir, "http://other");
			fail();
		} catch (Exception ex) {
			assertEquals("Requires API 34 or higher", ex.getMessage());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}
}
