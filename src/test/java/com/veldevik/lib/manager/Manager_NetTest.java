/*
 * Tests Manager_Net against a JDK HttpServer on the loopback address. The server counts hits and
 * answers /fail with 500. Every other path gets the image bytes when set, or else the request
 * method followed by the form data. The tests cover Connect_Server results and its Manager_Static
 * error codes, Download_Bitmap's scaling and file cache, and how ManageFileCache trims a folder.
 */
package com.veldevik.lib.manager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.veldevik.lib.object.Data_Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class Manager_NetTest {
	private static final long DAY = 24 * 3600 * 1000L;
	private final Context context = RuntimeEnvironment.getApplication();
	private final Manager_Net net = Manager_Net.getInstance();
	/**
	 * The ż is two bytes in UTF-8, so correct encoding shows as %C5%BC in the echoed form data.
	 */
	private final List<Data_Request> params = Arrays.asList(new Data_Request("nick", "żuk"));
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	private String base;
	/**
	 * Null except in the bitmap test, where every path answers with these bytes.
	 */
	private byte[] image;

	/** Answers /fail with 500, else the image if one is set, else the method and the form data. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back into base below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String query = exchange.getRequestURI().getRawQuery();
			// GET form data arrives in the raw query and POST data in the body, so both echo the
			// same way.
			byte[] body = image != null ? image : (exchange.getRequestMethod() + " "
					+ (query != null ? query : new String(exchange.getRequestBody().readAllBytes(), UTF_8))).getBytes(UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void connectServerGivesTheBodyOfAPostOrAGet() {
		assertEquals("POST nick=%C5%BCuk", net.Connect_Server(context, base + "/echo", params, "POST"));
		assertEquals("GET nick=%C5%BCuk", net.Connect_Server(context, base + "/echo", params, "GET"));
	}

	@Test
	public void connectServerGivesTheErrorCodes() {
		// more error answers than the shared client's pool has connections: later calls still go through
		for (int i = 0; i < 31; i++) {
			assertEquals(Manager_Static.ERROR_SERVER, net.Connect_Server(context, base + "/fail", params, "POST"));
		}
		assertEquals("GET nick=%C5%BCuk", net.Connect_Server(context, base + "/echo", params, "GET"));
		// The .invalid domain never resolves, and Connect_Server reports that as ERROR_TIMEOUT.
		assertEquals(Manager_Static.ERROR_TIMEOUT, net.Connect_Server(context, "http://no-such-host.invalid/", params, "POST"));
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals(Manager_Static.ERROR_NETWORK, net.Connect_Server(context, base + "/echo", params, "POST"));
	}

	@Test
	public void downloadBitmapScalesALargeImageThenUsesTheCachedFile() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
		image = png.toByteArray();

		Bitmap served = net.Download_Bitmap(context, base + "/img/big.png", "/images", true);
		// With the server stopped, the second call can only come from the file the first stored,
		// which hits staying at 1 confirms.
		server.stop(0);
		Bitmap cached = net.Download_Bitmap(context, base + "/img/big.png", "/images", true);

		// 600 by 400 halves to 300 by 200.
		assertEquals(300, served.getWidth());
		assertEquals(200, cached.getHeight());
		assertEquals(1, hits.get());
	}

	@Test
	public void manageFileCacheRemovesTheNewestFilesOrThoseAWeekOld() throws Exception {
		File dir = new File(context.getFilesDir(), "cache");
		dir.mkdirs();
		for (int i = 0; i < 4; i++) {
			File file = new File(dir, "f" + i);
			file.createNewFile();
			// Ages: f0 now, f1 three days, f2 six, f3 nine.
			file.setLastModified(System.currentTimeMillis() - i * 3 * DAY);
		}

		// A limit of 2 removes the newest two, f0 and f1.
		net.ManageFileCache(dir.getPath(), 2);
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] {"f2", "f3"}, left);

		// Without a limit only files a week old go: f3 at nine days, not f2 at six.
		net.ManageFileCache(dir.getPath());
		assertArrayEquals(new String[] {"f2"}, dir.list());

		// the newest entry is a folder with something in it: it stays, and the trimming ends
		new File(dir, "newest/inner").mkdirs();
		// A daemon thread with a 5 s join makes trimming that never ends fail the assert instead
		// of hanging the run.
		Thread trim = new Thread(() -> net.ManageFileCache(dir.getPath(), 1));
		trim.setDaemon(true);
		trim.start();
		trim.join(5000);
		assertFalse(trim.isAlive());
	}
}
