/*
 * A single public static boolean switch, false until some code sets it.
 */
package org.caltevan.cide;

public class Flags {
	public static boolean enabled;
}
