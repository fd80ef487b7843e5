/*
 * Converts between points on the unit sphere, latitude and longitude in degrees, and little-planet
 * plane coordinates. sphereToUnitXyz inverts unitXyzToSphere, while xyzToSphere accepts any radius
 * and mirrors longitude.
 */
package com.obrorex.support.geometry;

public class Geometry {
	public static class LatLng {
		public double lat;
		public double lng;
	}

	public static LatLng unitXyzToSphere(double x, double y, double z) {
		LatLng result = new LatLng();
		result.lat = Math.asin(z) * 180. / Math.PI;
		// Near the poles x and y vanish and atan2 becomes unstable, so longitude is pinned to 0.
		if (z * z > 0.9999) {
			result.lng = 0;
		} else {
			result.lng = Math.atan2(y, x) * 180. / Math.PI;
		}
		return result;
	}

	// in: little planet投影的平面上的x，y（非比例缩放）
	// out: x, y, z (位于单位圆球面上)
	public static double[] littlePlanetToUnitXyz(double x, double y) {
		double r1 = x * x + y * y;
		double r2 = r1 + 1.0;
		// Inverse stereographic mapping: (0,0) gives the pole (0,0,-1), and (1,0) gives (1,0,0) on
		// the equator.
		return new double[] { 2.0 * x / r2, 2.0 * y / r2, (r1 - 1.0) / r2, };
	}
	
	/** 
	 * 三维正交坐标系到极坐标的转换
	 */
	public static LatLng xyzToSphere(double x, double y, double z) {
		double r = Math.sqrt(x * x + y * y + z * z);
		double r2 = Math.sqrt(x * x + y * y);
		LatLng result = new LatLng();
		result.lat = Math.asin(z / r) * 180. / Math.PI;
		if (r2 < 1e-6) {
			result.lng = 0.;
		} else {
			result.lng = Math.atan2(y, x) * 180. / Math.PI;
		}

		// The sign flip makes longitude the opposite of unitXyzToSphere's result for the same
		// point.
		result.lng = -result.lng;
		return result;
	}
	
	// 单位圆球面到x,y,z
	public static double[] sphereToUnitXyz(double lat, double lng) {
		double[] result = new double[3];
		double lat1 = lat * Math.PI / 180.0;
		double lng1 = lng * Math.PI / 180.0;
		result[2] = Math.sin(lat1);
		double r = Math.cos(lat1); // 圆半径
		result[0] = r * Math.cos(lng1);
		result[1] = r * Math.sin(lng1);
		return result;
	}
}
