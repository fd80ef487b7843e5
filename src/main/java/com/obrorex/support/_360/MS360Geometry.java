/*
 * Allocates 3x3 rotation matrices and has native code fill them, either with a standard matrix or
 * from an attitude quaternion. Each getter returns a new array.
 */
package com.obrorex.support._360;

public class MS360Geometry {
	

	public static native void fillStandardRMatrix(double[][] rMatrix);
	public static native void fillMS360RMByAttitude(double[] quaternion,double[][] rMatrix);
	
	public static double[][] getStarndardRMatrix(){
		
		double[][] rMatrix = new double[3][3];
		fillStandardRMatrix(rMatrix);
		return rMatrix;
		
	}
	public static double[][] getMS360RMByAttitude(double[] quaternion){
		double[][] rMatrix = new double[3][3];
		fillMS360RMByAttitude(quaternion,rMatrix);
		return rMatrix;
		
	}
	
}
