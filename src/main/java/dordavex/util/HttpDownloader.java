/*
 * Declares an empty utility class with no fields or methods.
 */
package dordavex.util;

public class HttpDownloader {}
