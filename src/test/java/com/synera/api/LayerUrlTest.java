/*
 * Builds one layer per tile source type, asks each for the same tile (column 5, row 3, zoom 4)
 * with its own table of extra GET params, and compares the URL it returns. The second test reads
 * the layer back as JSON. The url helper installs the params on the layer just before asking for
 * the URL, so each URL reflects only the params of its own call.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tile URLs of each layer type, and the layer described as JSON. */
@RunWith(RobolectricTestRunner.class)
public class LayerUrlTest {
	/**
	 * Options come in key, value order, and an odd count would index past the end of the array.
	 * The constructor's 1, 0 and 20 come back in the JSON as weight, minlevel and maxlevel.
	 */
	private static Layer layer(int type, String name, String url, String... options) {
		Layer layer = new Layer(RuntimeEnvironment.getApplication(), name, type, 1, url, 0, 20);
		for (int i = 0; i < options.length; i += 2)
			layer.getOptions().put(options[i], options[i + 1]);
		return layer;
	}

	private static String url(Layer layer, String... extra) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		for (int i = 0; i < extra.length; i += 2)
			params.put(extra[i], extra[i + 1]);
		layer.setGETExtraParams(params);
		// tile x=5, y=3 at zoom 4: tile number 3 * 16 + 5 = 53
		return layer.url(layer.layerURL, 5, 3, 4, layer.getGETExtraParams(), "K");
	}

	@Test
	public void eachTypeBuildsItsTileUrl() {
		assertEquals("http://h/t.png?a=1", url(layer(Layer.LAYER_TYPE_CUSTOM, "c", "http://h/t.png"), "a", "1"));
		// With zoom-offset 1 the path carries level 4 + 1 = 5, then row 3 and column 5.
		assertEquals("http://h/arc/tile/5/3/5?a=1",
				url(layer(Layer.LAYER_TYPE_ARCGIS_TILE_REST, "arc", "http://h/arc", "zoom-offset", "1"), "a", "1"));
		// the slip: the extra param came twice, "3.png&a=1?a=1"
		assertEquals("http://h/rest/roads/GLOBAL_WEBMERCATOR/4/5/3.png?a=1",
				url(layer(Layer.LAYER_TYPE_WMTS_REST, "roads", "http://h/rest/"), "a", "1"));
		// y counts from the bottom: 15 - 3
		assertEquals("http://h/EPSG3857/4/5/12.png", url(layer(Layer.LAYER_TYPE_TMS, "t", "http://h/epsg3857")));
		// the slip: WMS and WMTS gave each extra param twice, "&HD=1&HD=0" against setHD(false)
		Layer wms = layer(Layer.LAYER_TYPE_WMS, "w", "http://h/wms", "srs", "EPSG:4326");
		wms.setHD(false);
		// The expected box moves in 22.5° steps (360 / 16): longitude runs from -180 + 5 × 22.5 =
		// -67.5 to -45.0, and latitude from 90 - 4 × 22.5 = 0.0 to 90 - 3 × 22.5 = 22.5.
		assertEquals("http://h/wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&WIDTH=256&HEIGHT=256&LAYERS=w"
				+ "&SRS=EPSG:4326&BBOXSR=4326&STYLES=&BBOX=-67.5,0.0,-45.0,22.5&TRANSPARENT=false&TILED=true"
				+ "&FORMAT=image/png&EXCEPTIONS=INIMAGE&F=IMAGE&HD=0", url(wms, "HD", "1"));
		// Without an srs option the box is in EPSG:3857 metres, where each tile is about
		// 2504688.54 wide, so the west edge is -20037508.34 + 5 × 2504688.54 ≈ -7514065.63.
		assertTrue(url(layer(Layer.LAYER_TYPE_WMS, "w", "http://h/wms")).contains(
				"&SRS=EPSG:3857&BBOXSR=3857&STYLES=&BBOX=-7514065.628545966,1.0018754171394622E7,-5009377.08569731,1.2523442714243278E7&"));
		Layer wmts = layer(Layer.LAYER_TYPE_WMTS, "m", "http://h/wmts");
		wmts.setHD(false);
		assertEquals("http://h/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&WIDTH=256&HEIGHT=256&LAYER=m"
				+ "&TILEMATRIXSET=GLOBAL_WEBMERCATOR&STYLE=default&TILEMATRIX=4&TILEROW=3&TILECOL=5&FORMAT=image/png"
				+ "&token=abc&HD=0", url(wmts, "HD", "1", "token", "abc"));

		// the slip: the first URL lacked c, proj and mode; params set before are replaced
		String query = "?res=16&imgid=" + 53L * 923456789 + "&key=K&proj=epsg3857&mode=base";
		// The query's imgid is computed as a long, because 53 × 923456789 is about 4.9e10 and
		// beyond int range.
		assertEquals("http://h/ldb" + query + "&c=1", url(layer(Layer.LAYER_TYPE_LONGDOBOX, "base", "http://h/ldb"), "a", "1"));
		Layer synera = layer(Layer.LAYER_TYPE_SYNERA, "base", "http://h/s");
		synera.density = 2;
		// A density of 2 gives HD=1 here, and after setHD(false) the same layer gives HD=0.
		assertEquals("http://h/s" + query + "&HD=1&c=1", url(synera));
		synera.setHD(false);
		synera.setAddRandomGETParam(true);
		// The random value changes on every call, so only its digits are matched.
		assertTrue(url(synera).matches("http://h/s\\Q" + query + "&HD=0&c=1&random=\\E\\d+"));
	}

	@Test
	public void toStringGivesTheLayerAsJson() {
		Layer layer = layer(Layer.LAYER_TYPE_TMS, "t", "http://h/tms");
		// This url() call only installs the params that toString reports under "params". The
		// slashes in the URL come out escaped as \/.
		url(layer, "a", "1");
		assertEquals("{\"layerid\":\"t\",\"layertype\":5,\"weight\":1,\"layerurl\":\"http:\\/\\/h\\/tms\",\"minlevel\":0,"
				+ "\"maxlevel\":20,\"params\":{\"a\":\"1\"}}", layer.toString());
	}
}
