/*
 * Builds one tile layer aimed at a local server that StubServers starts. It prints the URL of one
 * tile, then fetches that tile twice into an app cache folder and reports where each copy came
 * from, its size and one pixel's colour. GraphicsMode NATIVE gives Robolectric real bitmap pixels,
 * so getPixel returns the colour of the decoded image.
 */
package com.synera.api;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import stubserver.StubServers;

/**
 * A tile layer against the tile server stand-in: one tile's URL, the tile fetched twice (the second
 * time from the disk cache) and the layer as JSON. Run: mvn -q test -Dtest=LayerExample
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LayerExample {
	@Test
	public void run() throws Exception {
		StubServers.startOnce();
		Layer layer = new Layer(RuntimeEnvironment.getApplication(), "roads", Layer.LAYER_TYPE_WMTS_REST, 1,
				"http://localhost:" + StubServers.DEFAULT_PORT + "/tiles", 0, 20);
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("style", "day");
		layer.setGETExtraParams(params);
		File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tiles");
		// Created before any fetch, and both fetches are given this same folder; mkdirs leaves an
		// existing folder alone.
		cacheDir.mkdirs();

		System.out.println("tile x=5 y=3 zoom=4: " + layer.url(layer.layerURL, 5, 3, 4, layer.getGETExtraParams(), ""));
		for (int i = 1; i <= 2; i++) {
			Object[] tile = layer.getTileAt(new Map(), 5, 3, 4, cacheDir, false, null, null, null, null, false);
			// Element 0 of the returned array says where the tile came from, and element 1 holds
			// the image.
			Bitmap bitmap = (Bitmap) tile[1];
			System.out.println("fetch " + i + ": from "
					+ (tile[0].equals(Layer.CACHE_READ_FROM_CACHE) ? "disk cache" : "server") + ", " + bitmap.getWidth() + "x"
					+ bitmap.getHeight() + ", colour #" + Integer.toHexString(bitmap.getPixel(128, 128)));
		}
		System.out.println("layer: " + layer);
	}
}
