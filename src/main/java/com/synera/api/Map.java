/*
 * Holds tile-loading controls as static fields, so every layer in the process shares the same
 * decoding lock and download permits. Next to these sits one per-map flag for drawing order.
 * Tile.EachLayerOfTile is a holder whose fields one thread writes and another reads.
 */
package com.synera.api;

import android.graphics.Bitmap;

import java.util.concurrent.Semaphore;

/**
 * The map state that layers share: the locks and limits of tile loading, and whether layers are
 * drawn before the base map.
 */
public class Map {
	/** Held while a cached tile is decoded, so tiles are read from disk one at a time. */
	public static final Object forceSingleBackgroundThread = new Object();
	/** Bounds the downloads running at once; a layer that gets no permit skips the tile for now. */
	public static final Semaphore semaphoreForNetwork = new Semaphore(4);
	public static boolean IS_SHOW_TOAST_WHEN_LAYER_ERROR = true;

	/**
	 * Belongs to each instance, unlike the static fields above, and stays false until set.
	 */
	private boolean alwaysRenderLayerBeforeBase;

	public boolean isalwaysRenderLayerBeforeBase() {
		return alwaysRenderLayerBeforeBase;
	}

	public void setalwaysRenderLayerBeforeBase(boolean alwaysRenderLayerBeforeBase) {
		this.alwaysRenderLayerBeforeBase = alwaysRenderLayerBeforeBase;
	}

	/**
	 * Only a namespace for EachLayerOfTile; it keeps no state of its own.
	 */
	public static class Tile {
		/**
		 * One layer's image of a tile. A background loader replaces it with an up-to-date one, so
		 * the fields are volatile.
		 */
		public static class EachLayerOfTile {
			public volatile int sourceType;
			private volatile Bitmap realTile;
			private volatile short textureStatus;

			/**
			 * Each accessor is a single volatile read or write; a read followed by a set is not
			 * atomic.
			 */
			public Bitmap getRealTile() {
				return realTile;
			}

			public void setRealTile(Bitmap realTile) {
				this.realTile = realTile;
			}

			public short getTextureStatus() {
				return textureStatus;
			}

			public void setTextureStatus(short textureStatus) {
				this.textureStatus = textureStatus;
			}
		}
	}
}
