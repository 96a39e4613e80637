/*
 * Holds the C2D_MESSAGE permission name as a constant, with a leading dot.
 */
package com.maven.mavenflip;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
	}
}
