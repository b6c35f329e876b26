/*
 * Sends caught exceptions to one place, which prints each stack trace.
 */
package BrineVan;

public final class ErrorLogger {
	public static void logError(Exception e) {
		e.printStackTrace();
	}
}
