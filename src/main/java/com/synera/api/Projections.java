/*
 * Describes a projection's world square by three fixed numbers, which each subclass passes to the
 * protected constructor. The fields are final, so an instance never changes.
 */
package com.synera.api;

/**
 * A map projection as a square world: its west edge minX, north edge maxY and side normSize, all in
 * the projection's units.
 */
public abstract class Projections {
	public final double minX;
	public final double maxY;
	public final double normSize;

	protected Projections(double minX, double maxY, double normSize) {
		this.minX = minX;
		this.maxY = maxY;
		this.normSize = normSize;
	}

	/** Web Mercator in metres: the square between +-20037508.34 m on both axes. */
	public static class EPSG3857 extends Projections {
		private static final double HALF = 20037508.342789244;

		public EPSG3857() {
			// x runs from -HALF to +HALF, a total width of 2 * HALF.
			super(-HALF, HALF, 2 * HALF);
		}
	}

	/** Longitude/latitude in degrees: 360 wide from -180, starting at 90 north. */
	public static class EPSG4326 extends Projections {
		public EPSG4326() {
			super(-180, 90, 360);
		}
	}
}
