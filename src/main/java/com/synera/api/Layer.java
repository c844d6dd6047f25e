/*
 * Loads map tiles for one layer, first from an on-disk cache and otherwise over HTTP, and builds
 * the tile request URL for each layer type. getTileAt is the entry point: it runs a one-time API
 * key check, looks for a cached image plus its metadata text file, and then returns the cached
 * bitmap, starts an UpdatedTileLoader thread to refresh it, or downloads under the shared network
 * semaphore. getBitmapFromURL sends If-Modified-Since, follows redirects itself, turns
 * Cache-Control, Expires or a forced max-age into an expiry time, and writes the image and its
 * metadata back into the cache. Results are Object arrays that pair a CACHE_READ_* source code
 * with the bitmap. The date formatter and calendar are shared by all threads loading this layer's
 * tiles and are guarded by locking on cal.
 */
package com.synera.api;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.synera.api.logging.LDLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as layerURL, GETExtraParams, extend304 and the API key flags change while tiles
 * load, so every tile of one Layer sees the same, changing state.
 */
public class Layer {
	/**
	 * Source codes stored in the first slot of the array returned by getTileAt; UpdatedTileLoader
	 * sets CACHE_READ_FROM_SERVER_PREDRAW on the tile entry after a background refresh.
	 */
	public static final short CACHE_READ_FROM_CACHE = 0;
	public static final short CACHE_READ_FROM_SERVER = 1;
	public static final short CACHE_READ_FROM_SERVER_PREDRAW = 2;

	public static final float DENSITY_TO_USE_HD = 1.0f;

	/**
	 * Selects the URL scheme in url; values not listed there fall to the default case and, like
	 * LAYER_TYPE_CUSTOM, get only the extra parameters appended.
	 */
	public static final int LAYER_TYPE_SYNERA = 0;
	public static final int LAYER_TYPE_CUSTOM = 1;
	public static final int LAYER_TYPE_WMS = 2;
	public static final int LAYER_TYPE_WMTS = 3;
	public static final int LAYER_TYPE_WMTS_REST = 4;
	public static final int LAYER_TYPE_TMS = 5;
	public static final int LAYER_TYPE_LONGDOBOX = 6;
	public static final int LAYER_TYPE_ARCGIS_TILE_REST = 7;

	/**
	 * Milliseconds: 15*60*1000 = 900000. FIFTEEN_MINUTE is the starting extend304 and the fallback
	 * expiry for an empty date string.
	 */
	public static final long FIFTEEN_MINUTE = 15*60*1000;
	public static final long FIVE_MINUTE = 5*60*1000;

	/**
	 * Only LAYER_LOCALE_EN changes anything, by appending "-en" to layerName in the constructor.
	 */
	public static final String LAYER_LOCALE_TH = "th";
	public static final String LAYER_LOCALE_EN = "en";

	/**
	 * Cache lookup order in getTileAt: .jpg is checked before .png. A download picks the extension
	 * from the decoded MIME type.
	 */
	private static String[] extensions = new String[] { ".jpg", ".png" };

	public int layerType;
	/**
	 * Part of every cache path and sent as the WMS/WMTS layer or the mode parameter, so a locale
	 * suffix also gives the layer its own cache folder.
	 */
	public String layerName;
	/**
	 * Read by url for zoom-offset, srs, format and style; url writes a default srs into this table
	 * for WMS, WMTS and WMTS_REST layers.
	 */
	private Hashtable<String, String> options;
	/**
	 * Replaced by the layerServer value from a successful API key check when allowChangeHost is
	 * true.
	 */
	public String layerURL;
	private boolean isTransparent = false;
	/**
	 * Consulted only after setHD has set useUserHdSetting.
	 */
	private boolean isHD;

	/**
	 * In this class weight is only stored and written out by toString.
	 */
	public int weight;

	/**
	 * When true, the HD parameter in url and the result of isHD come from isHD instead of
	 * GETExtraParams.
	 */
	private boolean useUserHdSetting;

	// extra GET parameters appended to tile URLs (including HD)
	private Hashtable<String, String> GETExtraParams;

	// Options used for decoding bitmaps
	private BitmapFactory.Options bitmapOptions;
	// Object for parsing date
	private SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
	/**
	 * sdf and cal are both switched to GMT by initTimezone and are locked through cal, because
	 * several threads can load tiles of one layer at once.
	 */
	private Calendar cal = GregorianCalendar.getInstance();
	/**
	 * Scratch value written by timeStringToTimeMillisec while it holds the cal lock.
	 */
	private Date expiredDate;

	private Context context;
	/**
	 * Holds only the most recently started refresh thread; earlier ones keep running unreferenced.
	 */
	private UpdatedTileLoader updatedTileLoader;

	// allow this layer to access to synera api key service
	// only LAYER_TYPE_SYNERA checks the api key
	protected boolean doCheckApiKey = false;
	/**
	 * Stays true only after a check that got a readable JSON answer; URL, network and parse
	 * failures reset it so the next tile call checks again.
	 */
	private boolean didCheckApiKey = false;
	private boolean apiKeyIsValid = false;

	/**
	 * Controls whether a layerServer value in the key check response may replace layerURL.
	 */
	private boolean allowChangeHost = true;

	/**
	 * Milliseconds added to now when the server answers 304. Later responses overwrite it (0 for
	 * must-revalidate, the max-age for max-age or forced max-age), so it follows the last response
	 * parsed for this layer.
	 */
	private long extend304 = FIFTEEN_MINUTE;
	/**
	 * Display density, or 1 without a context; compared with DENSITY_TO_USE_HD in url.
	 */
	public float density;

	/**
	 * When true, an expired tile shown while zooming is drawn from cache and refreshed in the
	 * background.
	 */
	private boolean doPreDrawCache = true;
	/**
	 * Only stored and returned in this class.
	 */
	private int refreshIntervalSec;

	/**
	 * Defaults to EPSG3857; the WMS branch of url builds its own projection objects and does not
	 * read this field.
	 */
	private Projections projection;
	/**
	 * Appends random=<current millis> to every URL so no two requests share a URL.
	 */
	private boolean addRandomGETParam;
	/**
	 * Seconds; -1 means expiry comes from the response headers.
	 */
	private int forceMaxAge = -1;
	/**
	 * Seconds cap on how far ahead a header-derived expiry may lie; -1 turns it off, and it is
	 * ignored while forceMaxAge is set.
	 */
	private int limitExpiredTime = -1;

	/**
	 * Delegates with no locale and no auto detection, so layerName stays as given.
	 */
	public Layer(Context context, String layerName, int layerType, int weight, String layerURL, int minLevel,
			int maxLevel) {
		this(context, layerName, layerType, weight, layerURL, minLevel, maxLevel, null, false);
	}

	public Layer(Context context, String layerName, int layerType, int weight, String layerURL, int minLevel,
			int maxLevel, String locale) {
		this(context, layerName, layerType, weight, layerURL, minLevel, maxLevel, locale, false);
	}

	/**
	 * Full constructor; the shorter ones pass a null locale and, unless told, no auto detection.
	 */
	public Layer(Context context, String layerName, int layerType, int weight, String layerURL, int minLevel,
			int maxLevel, String locale, boolean allowAutoDetectLocale) {
		super();
		this.context = context;
		this.layerName = layerName;
		this.layerType = layerType;
		this.weight = weight;
		this.layerURL = layerURL;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;

		// initObject must run before url or getTileAt, since both dereference options and
		// GETExtraParams.
		initObject();
		initTimezone();
		initDensity(context);

		// An explicit locale wins over auto detection; any value other than "en", such as "th",
		// leaves layerName unchanged.
		if (locale != null) {
			if (locale.equals(LAYER_LOCALE_EN)) {
				this.layerName += "-" + LAYER_LOCALE_EN;
			}
		} else if (allowAutoDetectLocale) {
			Locale systemLocale = getSystemLocale(context);
			LDLog.d("Detect locale: " + systemLocale);
			if (systemLocale.getLanguage().equals(LAYER_LOCALE_EN)) {
				this.layerName += "-" + LAYER_LOCALE_EN;
				LDLog.d("New Layer name: " + this.layerName);
			} else {
				LDLog.d("Unknown language: " + systemLocale.getLanguage());
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.N)
	private Locale getSystemLocale(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return context.getResources().getConfiguration().getLocales().get(0);
		} else {
			return context.getResources().getConfiguration().locale;
		}

	}

	/**
	 * Without a context the density is 1. A density above 1 adds HD=1 for LAYER_TYPE_SYNERA and
	 * LAYER_TYPE_LONGDOBOX.
	 */
	private void initDensity(Context context) {
		// Density comes from the display metrics, for example 2.0 on an xhdpi screen, which is
		// above the HD threshold.
		if (context != null) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			density = displayMetrics.density;
		} else {
			density = 1;
		}
	}

	/**
	 * HTTP dates are in GMT, so the If-Modified-Since formatter and the calendar that converts
	 * parsed dates must both use it.
	 */
	private void initTimezone() {
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Creates the tables url and toString read, and decode options shared by every bitmap decode
	 * of this layer.
	 */
	private void initObject() {
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled = false; // prevent auto scale bitmap from
		// density of res-*
		GETExtraParams = new Hashtable<String, String>();
		options = new Hashtable<String, String>();
		projection = new Projections.EPSG3857();
	}

	/**
	 * Not consulted by the tile loading in this class; written out by toString.
	 */
	public int minLevel;

	public int maxLevel;

	/**
	 * Returns {source code, bitmap} or null. Null comes back when the network semaphore is busy,
	 * when a download or decode fails, or when an expired tile's refresh fails. Order matters: the
	 * key check runs before any URL is built, and because url sets doCheckApiKey for
	 * LAYER_TYPE_SYNERA, that type's key is checked from the first call after url has run.
	 */
	public final Object[] getTileAt(Map map, final long x, final long y, final int zoom, final File cacheDir,
			boolean forceReload, String apiURL, String apiReferer, String apiKey, Map.Tile.EachLayerOfTile eachLayerOfTile,
			boolean zooming) {
		// Nulls become empty strings so trimming and string joining below work; an empty apiURL
		// makes checkApiKey accept without contacting a server.
		apiKey = nullToEmpty(apiKey);
		apiReferer = nullToEmpty(apiReferer);
		apiURL = nullToEmpty(apiURL);

		handleApiKeyCheck(apiURL, apiReferer, apiKey);
		disableRenderLayerBeforeBaseIfInvalidKey(map);

		// Row-major tile number, e.g. x=3, y=2, zoom=2 gives 2*4+3 = 11.
		long tileNumber = getTileNumber(x, y, zoom);
		// Without a cache directory the loop is skipped and the tile is always downloaded.
		if (cacheDir != null) {
			for (String ext : extensions) {
				// For tile 11 at zoom 2 this yields "2/<layerName>/000/000/000/000/011.jpg" on the
				// first pass and the .png path on the second.
				String local = buildLocalPath(zoom, ext, pad15(tileNumber, ("" + tileNumber).length()));
				File bitmapFile = new File(cacheDir, local);
				File textFile = new File(cacheDir, local + ".txt");

				// A tile counts as cached only when both the image and its metadata file are
				// readable; either alone is ignored.
				if (bitmapFile.canRead() && textFile.canRead()) {
					long[] values = readTileMetadata(textFile);
					long lastModified = values[0];
					long expired = values[1];
					long age = values[2];

					// forceReload returns the cached image even when it has expired.
					if (expired > System.currentTimeMillis() || forceReload) {
						synchronized (Map.forceSingleBackgroundThread) {
							return new Object[] { CACHE_READ_FROM_CACHE,
									getBitmapFromLocal(bitmapFile, false, 0, 0, -1) };
						}
					} else {
						// Only tiles stored with age -1 (Expires-only responses, 304 refreshes, or
						// unreadable metadata) are refreshed here; other expired tiles move on to
						// the next extension and then to the full download below.
						if (age == -1) {
							try {
								// While zooming, the stale tile is returned at once and the thread
								// replaces it later; this path does not take the network
								// semaphore.
								if (zooming && doPreDrawCache) {
									updatedTileLoader = new UpdatedTileLoader(
											url(layerURL, x, y, zoom, GETExtraParams, apiKey), cacheDir, zoom,
											tileNumber, lastModified, expired, bitmapFile, apiReferer, eachLayerOfTile);
									updatedTileLoader.start();
									LDLog.v("downloading up-to-date tile of " + tileNumber);
									synchronized (Map.forceSingleBackgroundThread) {
										return new Object[] { CACHE_READ_FROM_CACHE,
												getBitmapFromLocal(bitmapFile, false, 0, 0, -1) };
									}
								} else {

									// tryAcquire does not wait: if no permit is free the method
									// returns null and the tile is requested again on a later
									// call.
									if (Map.semaphoreForNetwork.tryAcquire()) {	
										try {
											// Passes the cached lastModified and file so a 304
											// answer can reuse the cached image with a new expiry.
											return new Object[] { CACHE_READ_FROM_SERVER,
													getBitmapFromURL(url(layerURL, x, y, zoom, GETExtraParams, apiKey),
															cacheDir, zoom, tileNumber, lastModified, expired, bitmapFile,
															apiReferer, true) };
										} finally {
											Map.semaphoreForNetwork.release();
										}
									}
								}
							} catch (Exception e) {
								LDLog.e("Can not read or download tile with error: " + e.getMessage());
							}
							return null;
						}
					}
				}
			}
		}

		// No usable cache entry: download with lastModified 0, no cached file and no 304 handling.
		try {
			if (Map.semaphoreForNetwork.tryAcquire()) {
				try {
					return new Object[] { CACHE_READ_FROM_SERVER,
							getBitmapFromURL(url(layerURL, x, y, zoom, GETExtraParams, apiKey), cacheDir, zoom, tileNumber, 0,
									0, null, apiReferer, false) };
				} finally {
					Map.semaphoreForNetwork.release();
				}
			}
		} catch (Exception e) {
			LDLog.e("download tile from server: " + e.getMessage());
		}
		return null;
	}

	private String nullToEmpty(String s) {
		if (s == null)
			return "";
		return s;
	}

	/**
	 * @return [lastModified, expired, age]
	 */
	private long[] readTileMetadata(File textFile) {
		long lastModified = 0;
		long expired = 0;
		long age = -1;
		BufferedReader fileReader = null;
		try {
			fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile)));
			lastModified = Long.parseLong(fileReader.readLine().replaceFirst(".*:", ""));
			expired = Long.parseLong(fileReader.readLine().replaceFirst(".*:", ""));
			age = Long.parseLong(fileReader.readLine().replaceFirst(".*:", ""));

		} catch (Exception e) {
			LDLog.w("Can not read tile's metadata: " + e.getMessage());
			lastModified = 0;
			expired = 0;
			age = -1;
		} finally {
			try {
				fileReader.close();
			} catch (Exception e) {
			}
		}

		return new long[] { lastModified, expired, age };
	}

	private String buildLocalPath(int zoom, String ext, String numberOfTile) {
		// Expects exactly 15 digits and splits them into five 3-digit folders; the last group plus
		// ext names the file.
		return zoom + "/" + layerName + "/" + numberOfTile.substring(0, 3) + "/" + numberOfTile.substring(3, 6) + "/"
				+ numberOfTile.substring(6, 9) + "/" + numberOfTile.substring(9, 12) + "/"
				+ numberOfTile.substring(12, 15) + ext;
	}

	private String pad15(long tileNum, int length) {
		// Left-pads to 15 digits: tile 11 has length 2, so the 17-character string minus its first
		// 2 characters is "000000000000011".
		return ("000000000000000" + tileNum).substring(length);
	}

	private void disableRenderLayerBeforeBaseIfInvalidKey(Map map) {
		// Acts only after a check finished with a server answer rejecting the key, not after a
		// failed or skipped check.
		if (!apiKeyIsValid && doCheckApiKey && didCheckApiKey && map != null && map.isalwaysRenderLayerBeforeBase()) {
			LDLog.w("invalid api key -> disable always drawing layer before base.");

			map.setalwaysRenderLayerBeforeBase(false);
		}
	}

	private void handleApiKeyCheck(String apiURL, String referer, String apiKey) {
		// Runs until one check finishes with a server answer; after that the stored result is
		// reused for every tile.
		if (doCheckApiKey && !didCheckApiKey) {
			apiKeyIsValid = checkApiKey(apiURL, referer, apiKey);
			if (!apiKeyIsValid) {
				// didCheckApiKey still true means the server answered and rejected the key; false
				// means the check itself failed and will be retried.
				if (didCheckApiKey) {
					LDLog.e("API KEY IS INVALID!.");
					if (showToastWhenError && Map.IS_SHOW_TOAST_WHEN_LAYER_ERROR) {
						try {
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, "API key is invalid", Toast.LENGTH_LONG).show();
								}
							});
						} catch (Exception e) {
							LDLog.e("Can not show Toast: " + e.getMessage());
						}
					}

				} else if (isInformErrorDuringCheckApiKey) {

					// Throttles the "cannot validate" message to one per 30 seconds: the flag is
					// cleared here and a Timer sets it back after 30000 ms.
					isInformErrorDuringCheckApiKey = false;
					new Timer().schedule(new TimerTask() {

						@Override
						public void run() {
							isInformErrorDuringCheckApiKey = true;
						}
					}, 30 * 1000);

					LDLog.e("Cannot validate API key");
					if (showToastWhenError && Map.IS_SHOW_TOAST_WHEN_LAYER_ERROR) {
						try {
							((Activity) context).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(context, "Can not validate API key", Toast.LENGTH_LONG).show();
								}
							});
						} catch (Exception e) {
							LDLog.e("Can not show Toast: " + e.getMessage());
						}
					}
				}

			} else {
				LDLog.d("VALID API KEY: " + layerName);
			}
		}
	}

	/**
	 * Shared between the tile loading thread and the Timer thread in handleApiKeyCheck.
	 */
	private boolean isInformErrorDuringCheckApiKey = true;

	private boolean checkApiKey(String apiURL, String referer, String apiKey) {
		// An empty service URL accepts the key without a request and without setting
		// didCheckApiKey.
		if (apiURL.isEmpty()) {
			return true;
		}
		// Builds "<apiURL>?key=<apiKey>" from trimmed values.
		String tmpURL = apiURL.trim() + "?key=" + apiKey.trim();
		LDLog.d("Check API key with " + apiURL + ":API referer=" + referer);
		try {
			// Set before connecting so that only the failure branches below reset it; an answer
			// carrying "error" leaves it true.
			didCheckApiKey = true;
			HttpURLConnection c = (HttpURLConnection) new URL(tmpURL).openConnection();

			c.setRequestProperty("Referer", "synera://" + referer);

			c.setDoInput(true);
			c.connect();

			InputStream is = c.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			c.disconnect();
			JSONObject jsonObject = new JSONObject(sb.toString());
			// Any "error" member rejects the key, whatever its value.
			if (jsonObject.has("error")) {
				return false;
			} else {
				// On acceptance, a layerServer value replaces layerURL for all later tile requests
				// of this layer.
				if (allowChangeHost && jsonObject.has("layerServer") && jsonObject.getString("layerServer") != null) {
					LDLog.d("change service layer url from " + this.layerURL + " to " + jsonObject.getString("layerServer"));
					this.layerURL = jsonObject.getString("layerServer");
					return true;
				} else {
					LDLog.d("Can not get new layer service url from result or layer is not allowed to change it's host");
					return true;
				}
			}

		} catch (MalformedURLException mue) {
			LDLog.e("URL is invalid.");
			didCheckApiKey = false;
			return false;
		} catch (IOException ioe) {
			LDLog.e("Can not open connection with api checker service.");
			didCheckApiKey = false;
			return false;
		} catch (JSONException jsone) {
			LDLog.e("Reading result error.");
			didCheckApiKey = false;
			return false;
		} catch (Exception e) {
			LDLog.e("Reading result error.");
			didCheckApiKey = false;
			return false;
		}

	}

	/**
	 * Builds the request URL from baseurl for the current layerType, then appends extraParams and
	 * the optional random parameter. For LAYER_TYPE_SYNERA and LAYER_TYPE_LONGDOBOX the passed
	 * extraParams is replaced by a newly built table.
	 */
	public String url(String baseurl, long x, long y, int zoom, Hashtable<String, String> extraParams, String apiKey) {

		StringBuilder urlBuilder = new StringBuilder(baseurl);
		switch (layerType) {
		case Layer.LAYER_TYPE_CUSTOM:
			break;

		case Layer.LAYER_TYPE_ARCGIS_TILE_REST:
			// example: tile/{z}/{y}/{x}
			urlBuilder.append((urlBuilder.toString().endsWith("/") ? "" : "/")).append("tile/");

			// A missing zoom-offset means 0; a non-numeric value makes parseInt throw.
			int zoomOffset = (this.options != null && this.options.get("zoom-offset") != null) ? Integer.parseInt(this.options.get("zoom-offset")) : 0;
			zoom += zoomOffset;

			// Appends z/y/x, e.g. zoom 3 with zoom-offset "1", y=5, x=2 gives ".../tile/4/5/2".
			urlBuilder.append(zoom).append("/").append(y).append("/").append(x);
			break;

		case LAYER_TYPE_WMTS_REST:
			// Path layout: base/layerName/srs/zoom+offset/x/y.format, with format defaulting to
			// png.
			urlBuilder.append(urlBuilder.toString().endsWith("/") ? "" : "/").append(layerName);
			if (options.get("srs") == null)
				options.put("srs", "GLOBAL_WEBMERCATOR");

			urlBuilder.append("/").append(options.get("srs") != null ? options.get("srs") : "").append("/").append((zoom + Integer.parseInt(options.get("zoom-offset") != null ? options.get("zoom-offset") : "0"))).append("/")
					.append(x).append("/").append(y).append(".").append(options.get("format") != null ? options.get("format") : "png");

			break;
		case LAYER_TYPE_TMS:
			// Unlike ARCGIS, a missing options table is not handled here.
			zoomOffset = Integer.parseInt(this.options.get("zoom-offset") != null ? this.options.get("zoom-offset") : "0");

			// y is inverted with the zoom level before the offset is applied
			long invertY = (1 << zoom) - 1 - y;

			zoom += zoomOffset;

			// replaceAll turns every "epsg" in the whole URL, base included, into "EPSG".
			urlBuilder = new StringBuilder(urlBuilder.append(urlBuilder.toString().endsWith("/") ? "" : "/").append(zoom).append("/")
					.append(x).append("/").append(invertY).append(".png").toString().replaceAll("epsg", "EPSG"));
			break;
		case LAYER_TYPE_WMS:

			// The default srs is stored in options, so later calls and getOptions see it.
			if (options.get("srs") == null)
				options.put("srs", "EPSG:3857");
			String srs = options.get("srs").trim();

			double minx = 0.0;
			double maxy = 0.0;
			double s = 0.0;
			// s is the tile edge in projection units: at zoom 1, s is half of normSize and tile
			// x=1, y=0 spans minX+s to minX+2s horizontally, downward from maxY. Any other srs
			// leaves all three at 0, giving a zero BBOX.
			if (srs.equals("EPSG:3857")) {
				Projections.EPSG3857 proj = new Projections.EPSG3857();
				s = proj.normSize / (1 << zoom);
				minx = proj.minX + x * s;
				maxy = proj.maxY - y * s;
			} else if (srs.equals("EPSG:4326")) {
				Projections.EPSG4326 proj = new Projections.EPSG4326();
				s = proj.normSize / (1 << zoom);
				minx = proj.minX + x * s;
				maxy = proj.maxY - y * s;
			}

			// BBOX is minx, miny, maxx, maxy, with miny = maxy - s; BBOXSR is the srs without
			// "EPSG:", e.g. "3857".
			urlBuilder.append("?SERVICE=WMS").append("&REQUEST=GetMap").append("&VERSION=1.1.1").append("&WIDTH=256")
					.append("&HEIGHT=256").append("&LAYERS=").append(layerName).append("&SRS=")
					.append(options.get("srs") != null ? options.get("srs") : "").append("&BBOXSR=").append(
							(options.get("srs") != null ? options.get("srs") : "").replace("EPSG:", "")
					).append("&STYLES=").append(options.get("style") != null ? options.get("style") : "").append("&BBOX=")
					.append(minx).append(",").append(maxy - s).append(",").append(minx + s).append(',').append(maxy)
					.append("&TRANSPARENT=").append(isTransparent).append("&TILED=true").append("&FORMAT=")
					.append(options.get("format") != null ? options.get("format") : "image/png")
					.append("&EXCEPTIONS=INIMAGE").append("&F=IMAGE");
			break;
		case LAYER_TYPE_WMTS:

			// As for WMTS_REST, the default tile matrix set is written into options.
			if (options.get("srs") == null)
				options.put("srs", "GLOBAL_WEBMERCATOR");

			urlBuilder.append("?SERVICE=WMTS").append("&REQUEST=GetTile").append("&VERSION=1.0.0").append("&WIDTH=256")
					.append("&HEIGHT=256").append("&LAYER=").append(layerName).append("&TILEMATRIXSET=")
					.append(options.get("srs") != null ? options.get("srs") : "")
					.append("&STYLE=").append(options.get("style") != null ? options.get("style") : "default")
					.append("&TILEMATRIX=").append((zoom + Integer.parseInt(options.get("zoom-offset") != null ? options.get("zoom-offset") : "0"))).append("&TILEROW=").append(y)
					.append("&TILECOL=").append(x).append("&FORMAT=")
					.append(options.get("format") != null ? options.get("format") : "image/png");

			break;

		case LAYER_TYPE_LONGDOBOX:
		case LAYER_TYPE_SYNERA:
			// GETExtraParams is rebuilt on every call, so params set earlier with
			// setGETExtraParams are dropped for these two types. The final loop below walks this
			// new table.
			GETExtraParams = new Hashtable<String, String>();
			GETExtraParams.put("c", "1");
			GETExtraParams.put("proj", "epsg3857");
			GETExtraParams.put("mode", layerName);

			if (density > DENSITY_TO_USE_HD) {
				GETExtraParams.put("HD", "1");
			}

			setGETExtraParams(GETExtraParams);
			extraParams = GETExtraParams;
			// Enables the key check for LAYER_TYPE_SYNERA and disables it for
			// LAYER_TYPE_LONGDOBOX, whatever a subclass set before.
			doCheckApiKey = (layerType == LAYER_TYPE_SYNERA);

			// image id derived from tile x, y and zoom
			BigInteger imageIdFactor = BigInteger.valueOf(923456789);
			BigInteger bigX = BigInteger.valueOf(x);
			BigInteger bigY = BigInteger.valueOf(y);
			// (2^zoom * y + x) * factor: zoom 1, x=1, y=1 gives 3 * 923456789 = 2770370367.
			BigInteger imageId = BigInteger.valueOf(2).pow(zoom).multiply(bigY).add(bigX).multiply(imageIdFactor);

			// res is the tile count per side, e.g. 2 at zoom 1.
			urlBuilder.append("?res=").append(String.valueOf((long) Math.pow(2, zoom))).append("&imgid=")
					.append(imageId.toString()).append("&key=").append(apiKey);
			break;
		default:
			break;
		}

		// Hashtable iteration order is unspecified, so parameter order in the URL may vary; "?"
		// starts the query only when the URL has none yet.
		Set<String> keys = extraParams.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();

			// With setHD used, the HD key's value comes from isHD, but only if the table already
			// holds an HD key.
			if (key.equals("HD") && useUserHdSetting)
				urlBuilder.append((urlBuilder.toString().contains("?")) ? "&" : "?").append("HD=").append(isHD ? "1" : "0");
			else
				urlBuilder.append((urlBuilder.toString().contains("?")) ? "&" : "?").append(key).append("=").append(extraParams.get(key));
		}
		// Cache-busting parameter: millisecond time makes each request URL differ.
		if (addRandomGETParam) {
			urlBuilder.append((urlBuilder.toString().contains("?")) ? "&" : "?").append("random=").append(System.currentTimeMillis());
		}
		LDLog.v(urlBuilder.toString());
		return urlBuilder.toString();
	}

	public boolean isHD() {
		// A stored HD value other than "0" counts as HD, so "1" or "true" both return true.
		return useUserHdSetting ? isHD : (GETExtraParams.get("HD") != null && !GETExtraParams.get("HD").equals("0"));
	}

	public void setHD(boolean isHD) {
		// From now on url and isHD use this flag instead of the HD value in GETExtraParams.
		useUserHdSetting = true;
		this.isHD = isHD;
	}

	/**
	 * Decodes a cached image and, when makeHeader is set, rewrites its metadata file with the
	 * given expiry, lastModified and age, which is how a 304 extends a cached tile.
	 */
	private Bitmap getBitmapFromLocal(File bitmapFile, boolean makeHeader, long expired, long lastModified, long age) {
		Bitmap bitmap = null;
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(bitmapFile);
			bitmap = BitmapFactory.decodeStream(fin, null, bitmapOptions);

			// An undecodable file is deleted together with its metadata so the next request
			// downloads the tile again.
			if (bitmapOptions.mCancel || bitmapOptions.outMimeType == null) {
				LDLog.e("Invalid image from cache!");
				new File(bitmapFile.getAbsolutePath() + ".txt").delete();
				bitmapFile.delete();
				return null;
			}

			if (makeHeader) {
				File headerFile = new File(bitmapFile.getAbsolutePath() + ".txt");
				// Deletes any existing metadata file until a new one can be created, so the file
				// is rewritten from scratch.
				while (!headerFile.createNewFile()) {
					headerFile.delete();
				}

				// Same three-line layout that readTileMetadata parses.
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(headerFile));
				writer.write("Last-Modified:" + lastModified + "\n");
				writer.write("Expires:" + expired + "\n");
				writer.write("Age:" + age + "\n");
				writer.close();
			}
			return bitmap;
		} catch (Exception e) {
			LDLog.w("Try to read image cache (" + bitmapFile.getAbsolutePath() + ") from disk: " + e.getMessage());
			// An exception after decoding, e.g. while writing metadata, still returns the decoded
			// bitmap.
			return bitmap;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Downloads and decodes one tile, caching it when the response allows. Returns null when the
	 * key is invalid, the URL is null, the data is not an image, or any exception occurs.
	 */
	private Bitmap getBitmapFromURL(String urlStr, File cacheDir, int zoom, long tileNumber, long lastModified,
			long expired, File bitmapFile, String apiReferer, boolean tryGet304) {
		// Downloads are refused once the key check is enabled and has not yet succeeded.
		if (doCheckApiKey && !apiKeyIsValid)
			return null;
		if (urlStr == null)
			return null;

		URL url;
		InputStream in = null;
		Bitmap bitmap = null;
		HttpURLConnection connection = null;

		try {
			url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();

			// A lastModified of 0 sends an epoch date, so the server returns the full image. The
			// English locale and GMT zone keep the HTTP date format.
			// sdf and cal are shared with the other threads that load tiles of this layer.
			String pastDate;
			synchronized (cal) {
				cal.setTimeInMillis(lastModified);
				pastDate = sdf.format(cal.getTime()) + " GMT";
			}
			connection.setRequestProperty("If-Modified-Since", pastDate);
			connection.setRequestProperty("Referer", apiReferer);

			connection.setDoInput(true);

			switchCache: {
				// The loop below follows 301, 302 and 303 itself, sending the same
				// If-Modified-Since and Referer to each Location.
				connection.setInstanceFollowRedirects(true);
				connection.connect();
				boolean isRedirect = isRedirect(connection.getResponseCode());
				while (isRedirect) {
					String newUrl = connection.getHeaderField("Location");
					LDLog.v("Redirect to " + newUrl);
					connection = (HttpURLConnection) new URL(newUrl).openConnection();
					connection.setRequestProperty("If-Modified-Since", pastDate);
					connection.setRequestProperty("Referer", apiReferer);
					connection.setDoInput(true);
					connection.setInstanceFollowRedirects(true);
					connection.connect();
					isRedirect = isRedirect(connection.getResponseCode());
				}

				boolean supportNullKeyOrNot = true;
				java.util.Map<String, List<String>> headers = connection.getHeaderFields();

				// Android uses null as the key of the HTTP status line
				try {
					headers.get(null);
				} catch (Exception e) {
					supportNullKeyOrNot = false;
					LDLog.w("Not support using null as a key for HTTP header. Can not get HTTP status code. This will cause sdk to always download a new tile when it is expired.");
				}

				// A 304 keeps the cached image and pushes its expiry to now + extend304, e.g.
				// 900000 ms by default; without the null key this branch is skipped and the full
				// body is read.
				if (tryGet304 && supportNullKeyOrNot && headers.get(null).get(0).contains("304")) {
					LDLog.v("[304] No new image: " + layerName);
					long newExpired = System.currentTimeMillis() + extend304;
					return getBitmapFromLocal(bitmapFile, true, newExpired, lastModified, -1);
				}

				in = connection.getInputStream();

				// Each 4 KB chunk is copied into a new array one chunk longer, so the whole
				// response ends in imageBytes.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
				byte[] imageBytes = new byte[0];
				byte[] tmpBuffer = new byte[1024 * 4];
				long timeStart = System.currentTimeMillis();
				for (int count; (count = bufferedInputStream.read(tmpBuffer, 0, tmpBuffer.length)) != -1;) {
					byte[] grownBytes = new byte[imageBytes.length + count];
					System.arraycopy(imageBytes, 0, grownBytes, 0, imageBytes.length);
					System.arraycopy(tmpBuffer, 0, grownBytes, imageBytes.length, count);
					imageBytes = grownBytes;
				}
				bufferedInputStream.close();
				LDLog.v((System.currentTimeMillis() - timeStart) + " msec");

				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bitmapOptions);

				if (bitmapOptions.mCancel || bitmapOptions.outMimeType == null) {
					LDLog.e("Invalid image: " + urlStr);
					return null;
				}

				// expiry time, defaults to now
				expired = System.currentTimeMillis();
				int age = -1;
				boolean mustRevalidate = false;
				boolean saveBitmap = false;

				// Header-driven expiry is used only when forceMaxAge is -1.
				if (forceMaxAge == -1) {

					// With neither header the image is returned but not cached.
					if (headers.get("Cache-Control") == null && headers.get("Expires") == null) {
						LDLog.v("no both Cache-Control and Expired");
						saveBitmap = false;
					} // Has cache control
					else if (headers.get("Cache-Control") != null) {
						String cacheControl = headers.get("Cache-Control").get(0);

						// no-cache leaves saveBitmap false, so the tile is shown but never stored.
						if (cacheControl.contains("no-cache")) {
							LDLog.v("has no-cache, do not cache");
						} else if (cacheControl.contains("must-revalidate")) {
							extend304 = 0;
							if (cacheControl.contains("max-age=")) {
								String maxAgeStr = cacheControl.replaceFirst(".*max-age", "max-age")
										.replaceFirst(",.*", "").replaceAll("max-age=", "");
								// A non-numeric max-age counts as 0 and the tile expires
								// immediately.
								long maxAgeInMillisec = (isNumeric(maxAgeStr) ? Integer.parseInt(maxAgeStr) * 1000L : 0);
								expired += maxAgeInMillisec;
								LDLog.v("has max-age: " + maxAgeStr + " => " + maxAgeInMillisec);
							}
							age = 0;
							mustRevalidate = true;
							saveBitmap = true;
							LDLog.v("has must-revalidate, cache and make it expire in " + (expired - System.currentTimeMillis())
									+ " ms. Do not show stale image.");
						} else if (cacheControl.contains("max-age=")) {
							String sMaxAges = cacheControl.replaceFirst(".*max-age", "max-age").replaceFirst(",.*", "")
									.replaceAll("max-age=", "");
							int iMaxAges = (isNumeric(sMaxAges) ? Integer.parseInt(sMaxAges) : 0);
							long maxAgeInMillisec = (iMaxAges * 1000L);
							expired += maxAgeInMillisec;
							age = iMaxAges;
							LDLog.v(layerName + "(" + urlStr + ") has max-age=" + (maxAgeInMillisec / 1000)
									+ ", expires in " + (expired - System.currentTimeMillis()) + " msec");

							saveBitmap = true;
							extend304 = maxAgeInMillisec;
						} else {
							if (headers.get("Expires") != null) {
								expired = timeStringToTimeMillisec(headers.get("Expires").get(0));

								LDLog.v("no specific Cache-Control eg public, has expires, use expires");
							} else {
								LDLog.v("no specific Cache-Control, no expires, cache but make it expire now");
							}
							saveBitmap = true;
						}

					}
					// Has Expires
					else if (headers.get("Expires") != null) {
						expired = timeStringToTimeMillisec(headers.get("Expires").get(0));

						saveBitmap = true;
						LDLog.v("No Cache-Control but has Expires user expires");
					}

				} else {
					// Forced max-age ignores the headers, e.g. forceMaxAge 60 gives expiry now +
					// 60000 ms.
					long forceMaxAgeMilSec = forceMaxAge * 1000L;
					expired += forceMaxAgeMilSec;
					extend304 = forceMaxAgeMilSec;
					saveBitmap = true;

					LDLog.v(layerName + "(" + urlStr + ") forced using max-age=" + (forceMaxAgeMilSec / 1000)
							+ ", expires in " + (expired - System.currentTimeMillis()) + " msec");
					age = forceMaxAge;
				}

				// With limitExpiredTime 300, an expiry one hour ahead is cut to now + 300000 ms.
				if (limitExpiredTime != -1 && forceMaxAge == -1) {
					long currentTime = System.currentTimeMillis();
					if (expired - currentTime > limitExpiredTime * 1000L) {
						expired = currentTime + limitExpiredTime * 1000L;
					}
				}

				// Saved only when the response allowed caching and the cache directory is
				// writable.
				if (saveBitmap && bitmap != null && cacheDir != null && cacheDir.canWrite()) {
					// save bitmap for later use

					String ext = ".png";
					Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
					// JPEG data is stored as .jpg; every other type is re-encoded as PNG.
					if (bitmapOptions.outMimeType.trim().equals("image/jpeg")) {
						ext = ".jpg";
						compressFormat = Bitmap.CompressFormat.JPEG;
					}
					String local = buildLocalPath(zoom, ext, pad15(tileNumber, ("" + tileNumber).length()));
					bitmapFile = new File(cacheDir, local);

					if (!bitmapFile.getParentFile().exists()) {
						bitmapFile.getParentFile().mkdirs();
					}

					FileOutputStream fileOutputStream = new FileOutputStream(bitmapFile);

					// Stores the re-encoded bitmap, not the downloaded bytes; PNG ignores the
					// quality value.
					bitmap.compress(compressFormat, 100, fileOutputStream);

					fileOutputStream.flush();
					fileOutputStream.close();

					// save bitmap header for later use
					File headerFile = new File(cacheDir,
							local + ".txt");
					while (!headerFile.createNewFile()) {
						headerFile.delete();
					}

					OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(headerFile));
					// Uses the server's Last-Modified when present, otherwise the save time, as
					// the next If-Modified-Since.
					if (headers.get("Last-Modified") != null) {
						long lastMod = timeStringToTimeMillisec(headers.get("Last-Modified").get(0));
						writer.write("Last-Modified:" + lastMod + "\n");
					} else {
						writer.write("Last-Modified:" + System.currentTimeMillis() + "\n");
					}
					writer.write("Expires:" + expired + "\n");
					writer.write("Age:" + age + "\n");

					// This fourth line is written, but readTileMetadata reads only the first
					// three.
					if (mustRevalidate)
						writer.write("Must-Revalidate:true\n");
					writer.close();
				}
			}

			return bitmap;

		} catch (MalformedURLException e) {
			LDLog.e(e.getMessage());
		} catch (IOException e) {
			LDLog.e(e.getMessage());
		} catch (Exception e) {
			LDLog.e(e.getMessage());
		} finally {

			try {
				if (in != null)
					in.close();
				connection.disconnect();
			} catch (Exception e) {
			}
		}
		return null;
	}

	private boolean isRedirect(int responseCode) {
		// Only 301, 302 and 303 count; any other code ends the redirect loop in getBitmapFromURL.
		return responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER;
	}

	/**
	 * Parses an HTTP date into millis; an empty string gives now + 15 minutes and an unparsable
	 * one gives now, so the tile expires immediately.
	 */
	private long timeStringToTimeMillisec(String inDateStr) {
		if (inDateStr.equals("")) {
			LDLog.w("get empty time string");
			return System.currentTimeMillis() + FIFTEEN_MINUTE;
		}
		// Drops everything through the last comma (the weekday) and the "GMT" suffix before
		// parsing.
		String newDatestr = inDateStr.replaceFirst(".*,", "").replaceFirst("GMT", "").trim();

		SimpleDateFormat parser = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		parser.setTimeZone(TimeZone.getTimeZone("GMT"));
		synchronized (cal) {
			try {
				expiredDate = parser.parse(newDatestr.trim());
			} catch (ParseException e) {
				LDLog.w("Can not parse string: " + e.getMessage());
				return System.currentTimeMillis();
			}
			cal.setTime(expiredDate);
			return cal.getTimeInMillis();
		}
	}

	/**
	 * Logs the first value of each header; the null key, the status line, is printed without a
	 * name.
	 */
	public static void printHeader(java.util.Map<String, List<String>> headers) {

		if (headers != null) {
			for (String key : headers.keySet()) {
				String value = "";
				if (key == null) {
					value += "";
				} else {
					value += key + " : ";
				}
				value += headers.get(key).get(0);
				LDLog.v(value);
			}
		}
	}

	/**
	 * Background refresh of one expired tile: downloads with 304 handling, updates the cache
	 * through getBitmapFromURL, then hands the new bitmap to the tile entry.
	 */
	class UpdatedTileLoader extends Thread {
		private String src;
		private long tileNumber;
		private File cacheDir;
		private File bitmapFile;
		private int zoomLevel;
		private long lastModified;
		private long expired;
		private String apiReferer;
		private Map.Tile.EachLayerOfTile eachLayerOfTile;
		private boolean canceled;

		public UpdatedTileLoader(String src, File cacheDir, int zoomLevel, long tileNumber, long lastModified,
				long expired, File bitmapFile, String apiReferer, Map.Tile.EachLayerOfTile eachLayerOfTile) {
			this.src = src;
			this.cacheDir = cacheDir;
			this.zoomLevel = zoomLevel;
			this.tileNumber = tileNumber;
			this.lastModified = lastModified;
			this.expired = expired;
			this.bitmapFile = bitmapFile;
			this.apiReferer = apiReferer;
			this.eachLayerOfTile = eachLayerOfTile;
		}

		@Override
		public void interrupt() {
		}

		@Override
		public void run() {
			// All work happens on this thread; super.run does nothing further as no Runnable is
			// passed.
			doInBackground();
			super.run();
		}

		/**
		 * Returns null in every case; the result reaches the map only through eachLayerOfTile.
		 */
		protected Void doInBackground() {
			LDLog.v(layerName + ": start download... " + tileNumber);
			Bitmap bitmapDownload = getBitmapFromURL(src, cacheDir, zoomLevel, tileNumber, lastModified, expired,
					bitmapFile, apiReferer, true);
			if (isCancelled()) {
				LDLog.v("canceled " + tileNumber);
				return null;
			} else if (bitmapDownload == null) {
				LDLog.v("bitmap is null " + tileNumber);
				return null;
			}

			// Sets the source before the bitmap and texture status so readers of the entry see it
			// marked as a predraw refresh.
			eachLayerOfTile.sourceType = CACHE_READ_FROM_SERVER_PREDRAW;
			eachLayerOfTile.setRealTile(bitmapDownload);
			eachLayerOfTile.setTextureStatus((short) 0);
			LDLog.v("Real tile is ready! " + tileNumber);
			return null;
		}

		private boolean isCancelled() {
			return canceled;
		}

	}

	/**
	 * Row-major: y rows of 2^zoom tiles plus x, e.g. x=3, y=2, zoom=2 gives 11.
	 */
	private long getTileNumber(final long x, final long y, final int zoom) {
		return y * (1 << zoom) + x;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("layerid", layerName);
			json.put("layertype", layerType);
			json.put("weight", weight);
			json.put("layerurl", layerURL);
			json.put("minlevel", minLevel);
			json.put("maxlevel", maxLevel);
			if (GETExtraParams != null) {
				JSONObject params = new JSONObject();
				Set<String> keys = GETExtraParams.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					params.put(key, GETExtraParams.get(key));
				}
				json.put("params", params);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public boolean isTransparent() {
		return isTransparent;
	}

	public void setTransparent(boolean isTransparent) {
		this.isTransparent = isTransparent;
	}

	/**
	 * Acts only on the loader most recently started by getTileAt.
	 */
	public void cancelLoadUpdatedTile() {
		if (updatedTileLoader != null) {
			updatedTileLoader.interrupt();
		}
	}

	public Hashtable<String, String> getOptions() {
		return options;
	}

	/**
	 * Replaces the table url reads; a table without zoom-offset or srs falls back to the defaults
	 * there.
	 */
	public void setOptions(Hashtable<String, String> options) {
		this.options = options;
	}

	public void setGETExtraParams(Hashtable<String, String> extraParams) {
		// Stores a copy; for LAYER_TYPE_SYNERA and LAYER_TYPE_LONGDOBOX url rebuilds this table on
		// every call.
		this.GETExtraParams = new Hashtable<String, String>(extraParams);
	}

	public Hashtable<String, String> getGETExtraParams() {
		return GETExtraParams;
	}

	public boolean isDoPreDrawCache() {
		return doPreDrawCache;
	}

	public void setDoPreDrawCache(boolean doPreDrawCache) {
		this.doPreDrawCache = doPreDrawCache;
	}

	public void setProjection(Projections projection) {
		this.projection = projection;
	}

	public Projections getProjection() {
		return this.projection;
	}

	/**
	 * Accepts int values only: "600" is true, "" and "1.5" are false, and values beyond int range
	 * are false.
	 */
	private boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception nfe) {
			return false;
		}
	}

	public int getRefreshIntervalSec() {
		return refreshIntervalSec;
	}

	public void setRefreshIntervalSec(int refreshIntervalSec) {
		this.refreshIntervalSec = refreshIntervalSec;
	}

	public int getForceMaxAge() {
		return forceMaxAge;
	}

	/**
	 * Seconds; any value other than -1 overrides the response headers for every later download.
	 */
	public void setForceMaxAge(int forceMaxAge) {
		this.forceMaxAge = forceMaxAge;
	}

	public int getLimitExpiredTime() {
		return limitExpiredTime;
	}

	/**
	 * Seconds; -1 disables the cap.
	 */
	public void setLimitExpiredTime(int limitExpiredTime) {
		this.limitExpiredTime = limitExpiredTime;
	}

	public boolean isAddRandomGETParam() {
		return addRandomGETParam;
	}

	public void setAddRandomGETParam(boolean addRandomGETParam) {
		this.addRandomGETParam = addRandomGETParam;
	}

	/**
	 * Toasts appear only when this and Map.IS_SHOW_TOAST_WHEN_LAYER_ERROR are both true.
	 */
	private boolean showToastWhenError = true;

	public boolean isShowToastWhenError() {
		return showToastWhenError;
	}

	public void setShowToastWhenError(boolean showToastWhenError) {
		this.showToastWhenError = showToastWhenError;
	}

	private float opacity = 1f;

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	/**
	 * Percent form: 50 becomes 0.5f.
	 */
	public void setOpacity(int opacity) {
		this.opacity = opacity / 100f;
	}

	public boolean isAllowChangeHost() {
		return allowChangeHost;
	}

	/**
	 * Must be set before the first key check to stop layerServer from replacing layerURL.
	 */
	public void setAllowChangeHost(boolean allowChangeHost) {
		this.allowChangeHost = allowChangeHost;
	}

}
