/*
 * Mutable holder for a fisheye circle's center and radius, in source-image pixels.
 */
package com.obrorex.support._360;

public class MS360CircleInfo {
    public double centerX;
    public double centerY;
    public double radius;
}
