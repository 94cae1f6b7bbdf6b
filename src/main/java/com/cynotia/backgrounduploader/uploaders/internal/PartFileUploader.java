/*
 * Uploads every regular file in one folder to a URL, one multipart POST per file in name order,
 * and deletes each file once the server answers 2xx. uploadAll reports the pending count through
 * the callback once before the loop and again after each deletion. It returns true only when no
 * file failed and Stop was not called. Stop can be called from another thread or from inside the
 * callback, and it takes effect before the next file is sent.
 */
package com.cynotia.backgrounduploader.uploaders.internal;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

public class PartFileUploader {

	/**
	 * The number of files still in the folder; after the loop it is recounted, so it can be above
	 * zero even when uploadAll returns true.
	 */
	public int PendingUploadCount;

	final boolean StopOnFirstError;
	final String UploadsDir;
	final String DestinationUrl;
	final Consumer<Integer> OnPendingCountChanged;
	/**
	 * This field is volatile so that a Stop issued from another thread is seen by the loop.
	 */
	volatile boolean IsStopped;

	public PartFileUploader(
		boolean stopOnFirstError, String uploadsDir, String destinationUrl,
		Consumer<Integer> onPendingCountChanged
	) {
		this.StopOnFirstError = stopOnFirstError;
		this.UploadsDir = uploadsDir;
		this.DestinationUrl = destinationUrl;
		this.OnPendingCountChanged = onPendingCountChanged;
	}

	// the regular files directly in the folder, in name order; a missing folder holds none
	File[] pendingFiles() {
		File[] files = new File(UploadsDir).listFiles(File::isFile);
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	public boolean uploadAll() {
		File[] files = pendingFiles();
		PendingUploadCount = files.length;
		OnPendingCountChanged.accept(PendingUploadCount);

		boolean allSent = true;
		for (File file : files) {
			// The flag is checked before each file, so a file already being sent still finishes.
			// For example, a Stop in the callback after the first deletion leaves the second file
			// unsent.
			if (IsStopped) {
				Log.i("PartFileUploader.uploadAll", "Stopped - " + PendingUploadCount + " files left");
				return false;
			}
			try {
				uploadFile(file);
				// The file is deleted only after uploadFile returns, so a failed file stays for a
				// later run. An IOException from the delete is treated like an upload failure.
				Files.delete(file.toPath());
				PendingUploadCount--;
				OnPendingCountChanged.accept(PendingUploadCount);
			} catch (IOException ex) {
				Log.e("PartFileUploader.uploadAll", "Upload failed: " + file.getName(), ex);
				allSent = false;
				if (StopOnFirstError)
					return false;
			}
		}

		// count again - files that appeared meanwhile keep the callers going
		PendingUploadCount = pendingFiles().length;
		return allSent && !IsStopped;
	}

	// one multipart/form-data POST, with the file's bytes in the part named "file"
	void uploadFile(File file) throws IOException {
		String boundary = "----PartFileUploader" + System.nanoTime();
		byte[] head = (
			"--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"
		).getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

		HttpURLConnection connection = (HttpURLConnection) new URL(DestinationUrl).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The body length is known up front as head plus file bytes plus tail, so the request
			// streams without being buffered.
			connection.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(head);
				Files.copy(file.toPath(), out);
				out.write(tail);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("Server answered " + code);
			Log.i("PartFileUploader.uploadFile", "Sent " + file.getName());
		} finally {
			connection.disconnect();
		}
	}

	public void Stop() {
		IsStopped = true;
	}
}
