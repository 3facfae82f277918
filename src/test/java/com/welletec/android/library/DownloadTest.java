/*
 * Runs DownloadManager against a local com.sun.net.httpserver server and checks what reaches the
 * engine log; it also checks ResourceAccess reads of test assets. setUp fills a 2500-byte pattern
 * and serves three paths, then launches the activity. /big returns the pattern, /echo records the
 * request into seen, and /hold blocks on the latch. Downloads run on worker threads. finished()
 * polls until a worker ends, and a result reaches the engine only when the starting thread's queue
 * runs. tearDown releases the latch before stopping the server, so held handlers can finish.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The letters a to z repeat, so byte 2499 is 'a' + 2499 % 26 = 'd', and the first 32 bytes
	 * read "abcdefghijklmnopqrstuvwxyzabcdef".
	 */
	private final byte[] big = new byte[2500];
	/**
	 * Released only in tearDown, so /hold requests stay open until the test cancels or releases
	 * them.
	 */
	private final CountDownLatch hold = new CountDownLatch(1);
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Volatile because a server pool thread writes it and the test thread reads it.
	 */
	private volatile String seen;
	private HttpServer server;
	private String base;
	private ActivityController<FatAppActivity> controller;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < big.length; ++i) {
			big[i] = (byte)('a' + i % 26);
		}
		// Port 0 lets the system pick a free port; base is built from the address actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/big", x -> reply(x, big));
		server.createContext("/echo", x -> {
			seen = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Cookie") + " "
					+ x.getRequestHeaders().getFirst("Content-Type") + " "
					+ x.getRequestHeaders().getFirst("Content-Length") + " "
					+ new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " "
					+ x.getRequestHeaders().getFirst("User-Agent");
			reply(x, "ok".getBytes());
		});
		server.createContext("/hold", x -> {
			try {
				// Waits at most 10 s; an interruption falls through to sending the reply.
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			reply(x, big);
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		controller = Host.launch();
		ShadowLog.clear();
	}

	@After
	public void tearDown() {
		// The latch is released before stop(0), so any /hold handler returns instead of waiting
		// out its 10 s.
		hold.countDown();
		server.stop(0);
		pool.shutdownNow();
		controller.pause().stop().destroy();
	}

	private static void reply(HttpExchange x, byte[] body) throws IOException {
		// The fixed Content-Length equals the body length.
		x.sendResponseHeaders(200, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** The download behind the handle, once its worker thread has ended. */
	private static DownloadManager.Download finished(DownloadManager m, int handle) throws InterruptedException {
		// Reads the private mObjects map of mDownloads by reflection to find the Download for the
		// handle.
		Map<Integer, Object> all = ReflectionHelpers.getField(m.mDownloads, "mObjects");
		DownloadManager.Download d = (DownloadManager.Download)all.get(handle);
		// Polls up to 1000 × 10 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 1000 && d.inProgress(); ++i) {
			Thread.sleep(10);
		}
		assertFalse("worker ended", d.inProgress());
		return d;
	}

	@Test
	public void getArrivesWholeOnTheStartingThreadsQueue() throws Exception {
		DownloadManager m = new DownloadManager();
		int h = m.startDownload(base + "/big", null, null, null, null);
		DownloadManager.Download d = finished(m, h);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Joins the slices, taking only mSliceSizes.get(i) bytes from each buffer.
		for (int i = 0; i < d.mSlices.size(); ++i) {
			got.write(d.mSlices.get(i), 0, d.mSliceSizes.get(i));
		}
		assertArrayEquals(big, got.toByteArray());
		// The expected line is the handle, the byte count and the body's first 32 characters; the
		// two-byte echo reply appears whole as "2 ok".
		String line = "downloadCompleted %d 2500 abcdefghijklmnopqrstuvwxyzabcdef";
		assertEquals("posted, not reported from the worker", List.of(), Host.engine("downloadCompleted"));
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(String.format(line, h)), Host.engine("downloadCompleted"));

		// Started on another thread, the result waits for the render thread's flush.
		int[] other = new int[1];
		Thread t = new Thread(() -> other[0] = m.startDownload(base + "/big", null, null, null, null));
		t.start();
		t.join();
		finished(m, other[0]);
		ShadowLooper.idleMainLooper();
		// Idling the main looper does not deliver this result; only the render queue flush below
		// does.
		assertEquals(1, Host.engine("downloadCompleted").size());
		FatApp.FlushRenderThreadQueue();
		assertEquals(String.format(line, other[0]), Host.engine("downloadCompleted").get(1));
	}

	@Test
	public void bodyIsSentWithMethodAndHeadersAndErrorsFail() throws Exception {
		DownloadManager m = new DownloadManager();
		// PUT, since a body alone would already make the connection POST.
		int h = m.startDownload(base + "/echo", "sid=1", "PUT", "text/plain", "café");
		finished(m, h);
		// Content-Length is 5 because "café" takes 5 bytes in UTF-8, é being two. The user agent
		// is the app label, "/" and the http.agent property.
		assertEquals("PUT sid=1 text/plain 5 café Sample Game/" + System.getProperty("http.agent"), seen);

		int missing = m.startDownload(base + "/missing", null, null, null, null);
		finished(m, missing);
		int port;
		// The socket is opened and then closed, leaving a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		int refused = m.startDownload("http://127.0.0.1:" + port + "/", null, null, null, null);
		finished(m, refused);
		ShadowLooper.idleMainLooper();
		// Only the echo completes. The 404 and the refused connection each report downloadFailed,
		// in the order they were started.
		assertEquals(List.of("downloadCompleted " + h + " 2 ok"), Host.engine("downloadCompleted"));
		assertEquals(List.of("downloadFailed " + missing, "downloadFailed " + refused),
				Host.engine("downloadFailed"));
		// A malformed URL returns handle 0.
		assertEquals(0, m.startDownload("not a url", null, null, null, null));
	}

	@Test
	public void cancelledAndEarlierSessionDownloadsReportNothing() throws Exception {
		DownloadManager m = new DownloadManager();
		// A cancelled download reports nothing, not even a failure.
		m.cancelDownload(m.startDownload(base + "/hold", null, null, null, null));
		// release interrupts what is left, which then fails.
		int left = m.startDownload(base + "/hold", null, null, null, null);
		m.release();
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("downloadFailed " + left), Host.engine("downloadFailed"));

		// stale is started in the first activity's session. After the relaunch its result is
		// dropped, so the failure count stays at the one from left.
		int stale = m.startDownload(base + "/big", null, null, null, null);
		controller.pause().stop().destroy();
		controller = Host.launch();
		finished(m, stale);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of(), Host.engine("downloadCompleted"));
		assertEquals(1, Host.engine("downloadFailed").size());
	}

	@Test
	public void assetsReadByOffsetWithOggFallback() throws IOException {
		ResourceAccess ra = FatApp.gResourceAccess;
		byte[] music = Files.readAllBytes(Paths.get("src/test/assets/music.ogg"));
		byte[] buf = new byte[100];
		Object f = ra.openForRead("music.ogg");
		// music.ogg is 3075 bytes, so a 100-byte read at 3000 returns 75.
		assertEquals(3075, ra.length(f));
		for (int at : new int[] {0, 2000}) {
			assertEquals(100, ra.read(f, at, buf));
			assertArrayEquals(Arrays.copyOfRange(music, at, at + 100), buf);
		}
		assertEquals("a read stops at the asset's end", 75, ra.read(f, 3000, buf));
		ra.close(f);

		// There is no sound.sio2 asset; the bytes match sound.sio2.ogg, the name with ".ogg"
		// appended.
		Object g = ra.openForRead("sound.sio2");
		assertEquals(3075, ra.length(g));
		ra.read(g, 1000, buf);
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(Paths.get("src/test/assets/sound.sio2.ogg")),
				1000, 1100), buf);
		// Null is returned when neither the name nor its ".ogg" form exists. For an unknown
		// handle, length gives -1 and read gives 0.
		assertNull(ra.openForRead("none.sio2"));
		assertNull(ra.openForRead("none.bin"));
		assertEquals(-1, ra.length("none"));
		assertEquals(0, ra.read("none", 0, buf));
	}
}
