package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import dev.ralvilin.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import stubserver.TileStub;

/** Tiles with the disk cache: tile x=5, y=3 at zoom 4 is tile 53. */
// Layer needs outMimeType, which LEGACY graphics (the default) leave unset
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LayerCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Layer layer(int type, String name, String url) {
		return new Layer(RuntimeEnvironment.getApplication(), name, type, 1, url, 0, 20);
	}

	private Object[] tile(Layer layer, Map.Tile.EachLayerOfTile each, boolean zooming) {
		// Every call asks for the same tile with a fresh Map. Index 0 of the result is the read
		// source and index 1 is the bitmap.
		return layer.getTileAt(new Map(), 5, 3, 4, tmp.getRoot(), false, null, null, null, each, zooming);
	}

	private List<String> meta(String name) throws Exception {
		// Returns null when no metadata file was written for the tile.
		File txt = new File(tmp.getRoot(), "4/" + name + "/000/000/000/000/053.png.txt");
		return txt.exists() ? Files.readAllLines(txt.toPath()) : null;
	}

	/** Makes the cached tile expired with Age -1, as after an answer with Expires only. */
	private void expire(String name) throws Exception {
		File txt = new File(tmp.getRoot(), "4/" + name + "/000/000/000/000/053.png.txt");
		Files.write(txt.toPath(), (meta(name).get(0) + "\nExpires:0\nAge:-1\n").getBytes());
	}

	/** A cached tile, expired with Age -1, as after an answer with Expires only. */
	private void cacheExpired(String path, long lastModified) throws Exception {
		File png = new File(tmp.getRoot(), path);
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(png + ".txt").toPath(), ("Last-Modified:" + lastModified + "\nExpires:0\nAge:-1\n").getBytes());
	}

	private static void assertExpiresIn(long seconds, List<String> meta) {
		// substring(8) drops "Expires:". The value must lie within 2 s of now plus seconds; for
		// example, 600 gives now + 600000 ms.
		assertEquals(System.currentTimeMillis() + seconds * 1000, Long.parseLong(meta.get(1).substring(8)), 2000);
	}

	@Test
	public void tileIsCachedRevalidatedAndRefreshedWhileZooming() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		TileStub.register(server);
		server.start();
		Layer layer = layer(Layer.LAYER_TYPE_WMTS_REST, "roads", "http://localhost:" + server.getAddress().getPort() + "/tiles");

		// Nothing is cached yet, so the first read comes from the server and writes metadata with
		// Age:600.
		Object[] first = tile(layer, null, false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, first[0]);
		assertEquals(256, ((Bitmap) first[1]).getWidth());
		assertEquals("Age:600", meta("roads").get(2));
		assertEquals(Layer.CACHE_READ_FROM_CACHE, tile(layer, null, false)[0]);

		// If-Modified-Since is the tile's Last-Modified: the 304 keeps it and extends it by max-age
		expire("roads");
		// Asking for the expired tile again keeps the cached bitmap, leaves Age at -1, and moves
		// the expiry 600 s ahead.
		Object[] again = tile(layer, null, false);
		assertEquals(Layer.CACHE_READ_FROM_SERVER, again[0]);
		assertNotNull(again[1]);
		assertEquals("Age:-1", meta("roads").get(2));
		assertExpiresIn(600, meta("roads"));

		expire("roads");
		Map.Tile.EachLayerOfTile each = new Map.Tile.EachLayerOfTile();
		// While zooming, the stale tile is returned from the cache at once, and the refresh later
		// fills each's real tile in the background.
		Object[] stale = tile(layer, each, true);
		assertEquals(Layer.CACHE_READ_FROM_CACHE, stale[0]);
		assertNotNull(stale[1]);
		TestSupport.waitUntil(() -> each.getRealTile() != null);
		assertEquals(2, each.sourceType);
		server.stop(0);
	}

	@Test
	public void cacheHeadersSetTheExpiry() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		// header, forceMaxAge, limitExpiredTime; then seconds to expiry and Age, or null: not saved
		Object[][] cases = { { null, -1, -1, null, null }, { "Cache-Control: no-cache", -1, -1, null, null },
				{ "Cache-Control: public, max-age=600", -1, -1, 600, 600 },
				{ "Cache-Control: must-revalidate, max-age=60", -1, -1, 60, 0 },
				{ "Expires: " + http.format(new Date(System.currentTimeMillis() + 3600000)), -1, -1, 3600, -1 },
				{ "Cache-Control: no-cache", 120, -1, 120, 120 }, { "Cache-Control: max-age=600", -1, 60, 60, 600 },
				{ "Cache-Control: max-age=2592000", -1, -1, 2592000, 2592000 } };
		// Traced rows: max-age=600 with limitExpiredTime 60 expires in 60 s but keeps Age:600.
		// no-cache with forceMaxAge 120 gives 120 for both values. must-revalidate with max-age=60
		// gives Age 0 and the only Must-Revalidate:true line. An Expires header an hour ahead
		// gives 3600 s and Age -1. No header, or no-cache alone, saves no metadata.
		MockWebServer web = new MockWebServer();
		for (int i = 0; i < cases.length; i++) {
			Object[] c = cases[i];
			MockResponse response = new MockResponse().setBody(new Buffer().write(png.toByteArray()));
			// One queued response serves each case's single download, and each case uses its own
			// layer name, so the metadata files stay apart.
			web.enqueue(c[0] == null ? response : response.addHeader((String) c[0]));
			Layer layer = layer(Layer.LAYER_TYPE_CUSTOM, "case" + i, web.url("/t.png").toString());
			layer.setForceMaxAge((Integer) c[1]);
			layer.setLimitExpiredTime((Integer) c[2]);
			assertNotNull(tile(layer, null, false)[1]);
			List<String> meta = meta("case" + i);
			if (c[3] == null) {
				assertEquals(null, meta);
				continue;
			}
			assertExpiresIn((Integer) c[3], meta);
			assertEquals("Age:" + c[4], meta.get(2));
			assertEquals(i == 3, meta.contains("Must-Revalidate:true"));
		}
		web.shutdown();
	}

	@Test
	public void aTileUrlThatFailsGivesItsDownloadPermitBack() throws Exception {
		Layer layer = layer(Layer.LAYER_TYPE_ARCGIS_TILE_REST, "arc", "http://localhost:1/arc");
		// A non-numeric zoom-offset option makes the fetch fail, and the whole result is null.
		layer.getOptions().put("zoom-offset", "x");
		int permits = Map.semaphoreForNetwork.availablePermits();
		assertNull(tile(layer, null, false));
		// The permit count has to be back where it was, so failed downloads cannot slowly drain
		// the shared semaphore.
		assertEquals(permits, Map.semaphoreForNetwork.availablePermits());

		// the same with a cached tile, expired with Age -1
		cacheExpired("4/arc/000/000/000/000/053.png", 0);
		assertNull(tile(layer, null, false));
		assertEquals(permits, Map.semaphoreForNetwork.availablePermits());
	}

	@Test
	public void tilesRevalidatedAtOnceSendTheirOwnDates() throws Exception {
		SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		http.setTimeZone(TimeZone.getTimeZone("GMT"));
		List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Four handler threads, so several revalidations reach the server at once.
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.createContext("/t/", ex -> {
			String[] path = ex.getRequestURI().getPath().split("/");
			String sent = ex.getRequestHeaders().getFirst("If-Modified-Since");
			synchronized (http) {
				// The second-last path segment is read as the tile's x. The date sent must equal x
				// * 86461000 ms formatted as an HTTP date, and any mismatch is recorded. The
				// formatter is locked because SimpleDateFormat is not thread-safe.
				if (!http.format(new Date(Long.parseLong(path[path.length - 2]) * 86461000L)).equals(sent))
					wrong.add(sent);
			}
			ex.sendResponseHeaders(304, -1);
			ex.close();
		});
		server.start();
		Layer layer = layer(Layer.LAYER_TYPE_WMTS_REST, "r", "http://localhost:" + server.getAddress().getPort() + "/t");
		// tiles x = 0..399 at zoom 10, y 0, each cached and expired, last modified x days and x minutes after 1970
		int tiles = 400;
		for (int x = 0; x < tiles; x++) {
			// Each step of 86461000 ms is a whole number of seconds, so all 400 dates differ at
			// the one-second precision of HTTP dates.
			cacheExpired(String.format("10/r/000/000/000/000/%03d.png", x), x * 86461000L);
		}
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			int first = t;
			threads[t] = new Thread(() -> {
				// Thread t takes x = t, t+8, t+16 and so on, retrying each tile until getTileAt
				// returns non-null.
				for (int x = first; x < tiles; x += threads.length)
					while (layer.getTileAt(null, x, 0, 10, tmp.getRoot(), false, null, null, null, null, false) == null);
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join(60000);
		server.stop(0);
		// A recorded mismatch would mean a request carried another tile's date.
		assertEquals(Collections.emptyList(), wrong);
	}
}
