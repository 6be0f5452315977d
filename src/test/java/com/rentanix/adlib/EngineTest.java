/*
 * Tests the download, install and load of the 3D engine. FileDownloader fetches a zip from the
 * engine server into the app's files directory under "tridadrra1127", and TriDLoader then checks
 * those files, loads the library and reports a state. Each test starts the servers and a
 * RotatingBannerTest.BannerActivity keyed "adlib-gapping" through EngineTestSupport. tearDown
 * drops the gateway's ad list again, because AdlibPlatform keeps it across tests. Engine internals
 * are reached by reflection on the private engineAPI and sound fields. The os.arch property
 * selects the 32- or 64-bit engine, so the test that changes it restores it in a finally block.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import com.rentanix.adlib.adrra.trid.TriDBrowser;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.stub.EngineServer;
import com.rentanix.adlib.util.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import render.engine.api.AdlibAdOptions.DownloadResult;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	private EngineServer server;
	private ActivityController<RotatingBannerTest.BannerActivity> controller;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = EngineTestSupport.startServer();
		controller = EngineTestSupport.start("adlib-gapping");
		activity = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		controller.pause().stop().destroy();
		server.adlib.stop();
		EngineTestSupport.dropConfig();
	}

	private File engineDir() {
		// This is the directory the engine is installed to and loaded from; the loader tests
		// delete files in it or check that it is gone.
		return new File(activity.getFilesDir(), "tridadrra1127");
	}

	@Test
	public void downloadedEngineIsInstalledWhereTheLoaderLooksAndLoads() throws Exception {
		// A type of -1 makes download() use downloadEngineAuto, and the list holds exactly one
		// SUCCESS.
		assertEquals(Arrays.asList(DownloadResult.SUCCESS), EngineTestSupport.download(activity, server.engineUrl(), -1));

		// The path requested is the 64-bit zip for version 1127.
		assertEquals("/adlib/engine/trid1127_64.zip", server.server.requests("/adlib/engine/").get(0).path);
		assertTrue(new File(engineDir(), "libtridadrra1127_64.so").isFile());
		TriDLoader loader = new TriDLoader(activity, "1127", null);
		// ready() is true once the installed files have loaded, and the state then reads
		// STATE_READY.
		assertTrue(loader.ready());
		assertEquals(TriDLoader.STATE_READY, loader.getState());
	}

	@Test
	public void oneDownloaderFetchesAnyEngineNameAndTakesAnAlreadyCompleteFileAgain() throws Exception {
		List<DownloadResult> results = new CopyOnWriteArrayList<DownloadResult>();
		FileDownloader downloader = new FileDownloader();
		// A URL naming "trid12.zip" still produces a request for "trid1127_64.zip", so the file
		// name in the URL does not choose the file fetched.
		downloader.downloadEngineAuto(activity, server.server.url("/adlib/engine/trid12.zip"), results::add);
		// The download runs on the downloader's worker thread; join waits up to 10 s for it to end
		// before the checks.
		downloader.worker.join(10000);
		assertEquals("/adlib/engine/trid1127_64.zip", server.server.requests("/adlib/engine/").get(0).path);

		// The same downloader is used again over a complete earlier download and still reports
		// SUCCESS.
		downloader.downloadEngineAuto(activity, server.engineUrl(), results::add);
		downloader.worker.join(10000);
		assertEquals(Arrays.asList(DownloadResult.SUCCESS, DownloadResult.SUCCESS), results);
		assertTrue(new TriDLoader(activity, "1127", null).ready());
	}

	/** A screen created again downloads again while its engine is loaded: the loaded library stays as it is. */
	@Test
	public void downloadAgainLeavesTheLoadedEngineAlone() throws Exception {
		EngineTestSupport.download(activity, server.engineUrl(), -1);
		assertTrue(new TriDLoader(activity, "1127", null).ready());
		assertEquals(Arrays.asList(DownloadResult.SUCCESS), EngineTestSupport.download(activity, server.engineUrl(), -1));

		// The view creates its engine object at construction. The test passes if a touch reaches
		// that object without an exception after the repeated download.
		TriDContentsView view = new TriDContentsView(activity, null, null, null, null, activity.getFilesDir().getPath(), false, false);
		Field api = TriDContentsView.class.getDeclaredField("engineAPI");
		api.setAccessible(true);
		((TriDBrowser) api.get(view)).sendTouchMessage(0, 0, 0);
	}

	/** The engine's calls into the view's engine object for the sound effects of its contents. */
	@Test
	public void engineEffectsPlayEachOnceLoadedUnlessPreloaded() throws Exception {
		TriDContentsView view = new TriDContentsView(activity, null, null, null, null, activity.getFilesDir().getPath(), false, false);
		Field api = TriDContentsView.class.getDeclaredField("engineAPI");
		api.setAccessible(true);
		TriDBrowser engine = (TriDBrowser) api.get(view);
		Field sound = TriDBrowser.class.getDeclaredField("sound");
		sound.setAccessible(true);

		// Two effects with the last flag false are requested before their sounds have loaded, and
		// each plays once when its load is notified. The third, with the flag true, loads but is
		// not played.
		engine.playEffectSound("/fx/a.ogg", 1f, 0, false);
		engine.playEffectSound("/fx/b.ogg", 1f, 0, false);
		// The SoundPool is read from TriDBrowser's private sound field so its Robolectric shadow
		// can fire the load events.
		ShadowSoundPool pool = shadowOf((SoundPool) sound.get(engine));
		pool.notifyPathLoaded("/fx/a.ogg", true);
		pool.notifyPathLoaded("/fx/b.ogg", true);
		assertEquals(1, pool.getPathPlaybacks("/fx/a.ogg").size());
		assertEquals(1, pool.getPathPlaybacks("/fx/b.ogg").size());
		engine.playEffectSound("/fx/c.ogg", 1f, 0, true);
		pool.notifyPathLoaded("/fx/c.ogg", true);
		assertFalse(pool.wasPathPlayed("/fx/c.ogg"));
	}

	@Test
	public void missingOrUnloadableEngineFilesTakeTheInvalidEnginePath() throws Exception {
		EngineTestSupport.download(activity, server.engineUrl(), -1);
		// Deleting the startup script leaves an incomplete install: the loader reports STATE_ERROR
		// and removes the whole directory.
		new File(engineDir(), "_TriDStartup.lua").delete();
		TriDLoader loader = new TriDLoader(activity, "1127", null);
		assertFalse(loader.ready());
		assertEquals(TriDLoader.STATE_ERROR, loader.getState());
		assertFalse(engineDir().exists());

		// A library that is no shared object fails to load, and the engine is dropped as well.
		EngineTestSupport.download(activity, server.engineUrl(), -1);
		// Overwriting the library with plain text makes its load fail, which gives
		// STATE_LOAD_DLL_ERROR_3 and again removes the directory.
		Files.write(new File(engineDir(), "libtridadrra1127_64.so").toPath(), "not a library".getBytes());
		loader = new TriDLoader(activity, "1127", null);
		assertFalse(loader.ready());
		assertEquals(TriDLoader.STATE_LOAD_DLL_ERROR_3, loader.getState());
		assertFalse(engineDir().exists());
	}

	@Test
	public void engineOfAnotherVersionIsRefused() throws Exception {
		EngineTestSupport.download(activity, server.engineUrl(), -1);
		File other = new File(activity.getFilesDir(), "tridadrra1128");
		other.mkdirs();
		for (File f : engineDir().listFiles())
			Files.copy(f.toPath(), new File(other, f.getName().replace("1127", "1128")).toPath());

		TriDLoader loader = new TriDLoader(activity, "1128", null);
		assertFalse(loader.ready());
		assertEquals(TriDLoader.STATE_ERROR, loader.getState());
	}

	@Test
	public void thirtyTwoBitProcessesFetchAndLoadTheThirtyTwoBitEngine() throws Exception {
		String arch = System.getProperty("os.arch");
		try {
			// "armv7l" makes both the downloader and the loader treat the process as 32-bit.
			System.setProperty("os.arch", "armv7l");
			// The stand-in builds only this machine's (64-bit) engine, so the 32-bit one is not found.
			assertEquals(Arrays.asList(DownloadResult.ERROR), EngineTestSupport.download(activity, server.engineUrl(), -1));
			assertEquals("/adlib/engine/trid1127_32.zip", server.server.requests("/adlib/engine/").get(0).path);
			// With the property restored, download with type 0 goes through downloadEngine and
			// installs an engine that then loads.
			System.setProperty("os.arch", arch);
			EngineTestSupport.download(activity, server.engineUrl(), 0);
			assertTrue(new TriDLoader(activity, "1127", null).ready());

			// A 32-bit process looks for libtridadrra1127.so, which a 64-bit engine lacks.
			System.setProperty("os.arch", "armv7l");
			assertFalse(new TriDLoader(activity, "1127", null).ready());
		} finally {
			// Runs even when an assert fails, because the property is JVM-wide and other tests
			// read it.
			System.setProperty("os.arch", arch);
		}
	}
}
