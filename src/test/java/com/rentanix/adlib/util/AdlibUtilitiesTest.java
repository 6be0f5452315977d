/*
 * Runs the HTTP queue and the file downloader against a local AdlibServer with no activity
 * involved. Request results arrive on a main-looper Handler as messages whose what is 2 for
 * success or 1 for failure, with the text in obj. The queue test enqueues more requests than
 * TaskQueue runs at once and checks that every one answers and both of its lists drain.
 */
package com.rentanix.adlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.adhost.stub.StubServer;
import com.adhost.test.Wait;
import com.rentanix.adlib.stub.AdlibServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import render.engine.api.AdlibAdOptions;

@RunWith(RobolectricTestRunner.class)
public class AdlibUtilitiesTest {
	private AdlibServer server;

	@Before
	public void setUp() throws Exception {
		server = new AdlibServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void queuedRequestsBeyondTheRunningLimitAllCompleteAndErrorsCarryTheStatus() {
		final List<String> answers = new ArrayList<String>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Messages with what 0 are ignored; the expected count of eight counts only the 2
				// and 1 answers.
				if (msg.what != 0)
					answers.add(msg.what + ":" + msg.obj);
			}
		};
		// Seven good requests plus one to an unknown path: eight answers, seven "2:ok" and one
		// "1:responseCode:404".
		for (int i = 0; i < 7; i++)
			new HttpRequestTask(handler).enqueue(server.server.url("/adlib/imp"), null, HttpRequestTask.HttpMethod.GET);
		new HttpRequestTask(handler).enqueue(server.server.url("/missing"), null, HttpRequestTask.HttpMethod.GET);

		Wait.until(() -> answers.size() == 8);
		assertEquals(7, answers.stream().filter("2:ok"::equals).count());
		assertTrue(answers.contains("1:responseCode:404"));
		// Once all answers are in, nothing may remain running or queued.
		Wait.until(() -> TaskQueue.getInstance().running.isEmpty());
		assertTrue(TaskQueue.getInstance().pending.isEmpty());
	}

	@Test
	public void downloadResumesAPartialFileFromItsLength() throws Exception {
		byte[] whole = StubServer.dataBytes("adlib/download.txt");
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl/download.txt");
		target.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(target)) {
			// Only the first 40 bytes are on disk, so the downloader is expected to ask for the
			// rest with Range bytes=40- and append it.
			out.write(Arrays.copyOf(whole, 40));
		}
		final List<AdlibAdOptions.DownloadResult> results = new ArrayList<AdlibAdOptions.DownloadResult>();

		new FileDownloader().downloadWithListener(server.server.url("/adlib/file/download.txt"), target.getPath(), results::add);

		Wait.until(() -> !results.isEmpty());
		assertEquals(AdlibAdOptions.DownloadResult.SUCCESS, results.get(0));
		assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
		// The range header is read from the second request recorded under /adlib/file/.
		assertEquals("bytes=40-", server.server.requests("/adlib/file/").get(1).headers.get("range"));
	}
}
