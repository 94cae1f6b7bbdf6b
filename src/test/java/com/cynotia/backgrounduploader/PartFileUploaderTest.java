/*
 * Checks PartFileUploader directly against TestServer. The tests cover how StopOnFirstError
 * changes a run when one file fails, that a Stop from the count callback keeps the next file from
 * being sent, and that the count is taken again after the loop, including for a folder that does
 * not exist.
 */
package com.cynotia.backgrounduploader;

import static org.junit.Assert.*;

import com.cynotia.backgrounduploader.uploaders.internal.PartFileUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartFileUploaderTest {

	@Test
	public void stopOnFirstErrorBothWays() throws Exception {
		try (TestServer server = new TestServer()) {
			// TestServer answers 500 to any body holding FAIL, so a.part fails every time and
			// b.part succeeds.
			File dir = TestServer.folder("a.part", "FAIL", "b.part", "bravo");
			// With stopOnFirstError the run ends at a.part: one request is sent and both files are
			// left.
			assertFalse(new PartFileUploader(true, dir.getPath(), server.url(), count -> { }).uploadAll());
			assertEquals(1, server.Bodies.size());
			assertEquals(2, dir.list().length);

			PartFileUploader uploader = new PartFileUploader(false, dir.getPath(), server.url(), count -> { });
			assertFalse(uploader.uploadAll());
			// Without it both files are tried, adding two bodies; b.part is deleted and the count
			// ends at 1.
			assertEquals(3, server.Bodies.size());
			assertArrayEquals(new String[] {"a.part"}, dir.list());
			assertEquals(1, uploader.PendingUploadCount);
		}
	}

	@Test
	public void stopFromTheCallbackSendsNoFurtherFile() throws Exception {
		try (TestServer server = new TestServer()) {
			File dir = TestServer.folder("a.part", "alpha", "b.part", "bravo");
			List<Integer> counts = new ArrayList<>();
			PartFileUploader[] uploader = new PartFileUploader[1];
			uploader[0] = new PartFileUploader(false, dir.getPath(), server.url(), count -> {
				counts.add(count);
				if (counts.size() == 2)
					uploader[0].Stop();
			});
			assertFalse(uploader[0].uploadAll());
			// The callback sees 2 before the loop and 1 after the first deletion, then stops the
			// run, so b.part is never sent.
			assertEquals(List.of(2, 1), counts);
			assertEquals(1, server.Bodies.size());
			assertArrayEquals(new String[] {"b.part"}, dir.list());
		}
	}

	@Test
	public void filesThatAppearDuringTheRunAreCountedAgain() throws Exception {
		try (TestServer server = new TestServer()) {
			File dir = TestServer.folder("a.part", "alpha");
			PartFileUploader uploader = new PartFileUploader(false, dir.getPath(), server.url(), count -> {
				try {
					Files.writeString(new File(dir, "b.part").toPath(), "bravo");
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			// Each callback writes b.part, so the final recount finds it even though the loop only
			// knew about a.part.
			assertTrue(uploader.uploadAll());
			assertEquals(1, uploader.PendingUploadCount);

			// a missing folder holds no files
			uploader = new PartFileUploader(false, new File(dir, "missing").getPath(), server.url(), count -> { });
			assertTrue(uploader.uploadAll());
			assertEquals(0, uploader.PendingUploadCount);
		}
	}
}
