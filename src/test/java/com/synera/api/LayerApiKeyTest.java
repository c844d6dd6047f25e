/*
 * Checks how a SYNERA layer validates its API key against a checker URL before it loads tiles. A
 * local HttpServer with TileStub's handlers serves both the checker and the tiles. Each test asks
 * for tile x=5, y=3 at zoom 4 several times, then reads the latest toast and the map's
 * alwaysRenderLayerBeforeBase flag. A known key lets tiles load, an unknown key stops them, and an
 * unreachable checker is tried again.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import stubserver.TileStub;

/** The API key check on a SYNERA layer. */
// Layer needs outMimeType, which LEGACY graphics (the default) leave unset
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LayerApiKeyTest {
	private HttpServer server;
	private String base;
	private final Map map = new Map();

	private static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		TileStub.register(server);
		server.start();
		return server;
	}

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; base holds the URL with the port that was
		// chosen.
		server = start(0);
		base = "http://localhost:" + server.getAddress().getPort();
		map.setalwaysRenderLayerBeforeBase(true);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Layer layer(String url) {
		return new Layer(Robolectric.buildActivity(Activity.class).setup().get(), "base", Layer.LAYER_TYPE_SYNERA, 1, url, 0, 20);
	}

	private Bitmap tile(Layer layer, String checker, String key) {
		// Index 1 of getTileAt's result is the bitmap. This call passes no cache directory.
		return (Bitmap) layer.getTileAt(map, 5, 3, 4, null, false, checker, "app", key, null, false)[1];
	}

	@Test
	public void knownKeyLoadsTilesFromTheLayerServer() {
		// nothing answers at the layer's own host; the checker names the server's
		Layer layer = layer("http://localhost:1/tiles/");
		// url() of the first tile turns the check on, and no tile loads before it
		assertNull(tile(layer, base + "/keycheck", "demo-key"));
		assertEquals(256, tile(layer, base + "/keycheck", "demo-key").getWidth());
		// The layer's URL now points at the checker's server, so the 256-pixel tile came from
		// there and not from localhost:1.
		assertEquals(base + "/tiles/", layer.layerURL);
		assertTrue(map.isalwaysRenderLayerBeforeBase());
	}

	@Test
	public void unknownKeyStopsDownloads() {
		Layer layer = layer(base + "/tiles/");
		// All three calls give null: once the key is rejected, no later call loads a tile.
		for (int i = 0; i < 3; i++)
			assertNull(tile(layer, base + "/keycheck", "nope"));
		assertEquals("API key is invalid", ShadowToast.getTextOfLatestToast());
		// A rejected key also clears the map's flag, which setUp set to true.
		assertFalse(map.isalwaysRenderLayerBeforeBase());
	}

	@Test
	public void unreachableCheckerIsTriedAgain() throws IOException {
		int port;
		// The socket is closed before use, so nothing listens on the port that the checker URL
		// names.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String checker = "http://localhost:" + port + "/keycheck";
		Layer layer = layer(base + "/tiles/");
		tile(layer, checker, "demo-key");
		// After the check fails, the tile is null and the cannot-validate toast shows, but unlike
		// a rejected key, the flag stays true.
		assertNull(tile(layer, checker, "demo-key"));
		assertEquals("Can not validate API key", ShadowToast.getTextOfLatestToast());
		assertTrue(map.isalwaysRenderLayerBeforeBase());
		// A server now answers on the same port and the next tile loads, so a failed check is not
		// kept as final.
		HttpServer checkerServer = start(port);
		assertNotNull(tile(layer, checker, "demo-key"));
		checkerServer.stop(0);
	}
}
