/*
 * These tests run a KonyImage2 widget against a local HTTP server on a free loopback port. They
 * check four things: download and caching, a 404 that shows the error image, drawing a GIF URL,
 * and dropping a running download when a new URI is set. The server sends the PNG for every path
 * not ending in .gif, counts /image.png requests, holds /slow.png until release opens, and answers
 * /missing.png with 404. widget() logs each download-complete callback into heard and urls, which
 * the tests compare after settle().
 */
package com.solvavo.api.ui;

import static com.solvavo.android.StartApp.launch;
import static com.solvavo.android.StartApp.settle;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkImageTest {

	HttpServer server;
	String base;
	/**
	 * Only /image.png requests are counted, so the caching test can tell a network fetch from a
	 * cache hit.
	 */
	final AtomicInteger pngRequests = new AtomicInteger();
	/**
	 * asked opens once the server has received /slow.png; release keeps that handler waiting until
	 * the test or stop() opens it.
	 */
	final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * heard and urls grow together, one entry per completion callback, in callback order.
	 */
	final List<Boolean> heard = new ArrayList<>();
	final List<String> urls = new ArrayList<>();

	@Before
	public void serve() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_image_loading_icon.png"));
		byte[] gif = Files.readAllBytes(Paths.get("src/test/res/raw/anim.gif"));
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /missing.png also gets the PNG bytes, so its 404 reply still carries a body.
			byte[] body = path.endsWith(".gif") ? gif : png;
			if (path.equals("/image.png"))
				pngRequests.incrementAndGet();
			if (path.equals("/slow.png")) {
				asked.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// The declared length matches the body written below, so the response ends with it.
			exchange.sendResponseHeaders(path.equals("/missing.png") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// Opening release first lets a handler still waiting on /slow.png return before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	KonyImage2 widget() throws Exception {
		KonyImage2 image = launch("");
		image.setOnDownloadCompleteListener((url, success) -> {
			heard.add(success);
			urls.add(url);
		});
		return image;
	}

	@Test
	public void downloadsShowsAndCaches() throws Exception {
		KonyImage2 image = widget();
		image.setImageUri(base + "/image.png");
		settle();
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		assertEquals(48, image.getDrawable().getIntrinsicWidth());
		assertEquals(List.of(true), heard);

		image.refresh();
		settle();
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		// The refresh is served from cache, so the request count stays at 1.
		assertEquals(1, pngRequests.get());

		image.setNetworkImageCacheDisabled(true);
		image.refresh();
		settle();
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		// With the cache disabled, the refresh fetches again.
		assertEquals(2, pngRequests.get());

		image.setNetworkImageCacheDisabled(false);
		KonyImage2.cleanCache();
		image.refresh();
		settle();
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		// Clearing the cache with caching re-enabled also forces a fresh fetch.
		assertEquals(3, pngRequests.get());
	}

	@Test
	public void failedDownloadShowsErrorImage() throws Exception {
		KonyImage2 image = widget();
		image.setImageUri(base + "/missing.png");
		settle();
		assertEquals(KonyImage2.STATE_ERROR, image.getLoadState());
		assertEquals(List.of(false), heard);
		assertEquals(List.of(base + "/missing.png"), urls);
		assertEquals(LocalImageTest.RED, LocalImageTest.centre(image));
	}

	@Test
	public void gifUrlIsDrawnAsGif() throws Exception {
		KonyImage2 image = widget();
		image.setImageUri(base + "/anim.gif");
		settle();
		assertEquals(List.of(true), heard);
		// The GIF is drawn without being set as the drawable, so getDrawable() stays null.
		assertNull(image.getDrawable());
		assertEquals(Color.RED, LocalImageTest.centre(image));
	}

	@Test
	public void newUriCancelsRunningDownload() throws Exception {
		KonyImage2 image = widget();
		image.setImageUri(base + "/slow.png");
		// The loading animation is already set before the download finishes.
		assertSame(KonyImage2.loadingAnimation, image.getAnimation());
		// Waiting here ensures the slow download is in flight when the URI changes.
		asked.await();
		image.setImageUri("ic_image_error_icon.png");
		release.countDown();
		settle();
		// The abandoned download reports nothing, even after the server is released.
		assertTrue(heard.isEmpty());
		assertEquals(KonyImage2.STATE_READY, image.getLoadState());
		assertEquals(LocalImageTest.RED, LocalImageTest.centre(image));
		image.setFocusImage("ic_image_loading_icon.png");
		image.setHighLightOnParentState(true); // shows its drawable again, as the not pressed state
		assertEquals(LocalImageTest.RED, LocalImageTest.centre(image));
	}
}
