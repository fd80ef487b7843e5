/*
 * Integer codes naming the three transition styles: airplane, fade and peeling lines.
 */
package com.obrorex.support._360.videoGenerator;

public class Transition {
    public static final int TRANSITION_AIRPLANE = 0;
    public static final int TRANSITION_FADE = 1;
    public static final int TRANSITION_PEELINGLINES = 2;

	public Transition(){}
}
