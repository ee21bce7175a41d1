/*
 * Accepts log text and discards it, since the method body is empty.
 */
package app.area;

public class Logger {

	public static void log(String text)
	{
	}

}
