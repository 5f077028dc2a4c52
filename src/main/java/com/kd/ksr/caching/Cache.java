/*
 * Supplies zero-valued statistics as static methods. Subclasses such as TemplateCache hide them
 * with their own static versions, and calls made through Cache itself get these defaults.
 */
package com.kd.ksr.caching;

/**
 * Base class for caches, providing default
 * statistics methods.
 */
public abstract class Cache {

	public static int getCount() { return 0; }
	public static String getSize() { return "0 MB"; }
	public static String getAverageAccessTime() { return "0 ms"; }
	public static String getTotalAccessTime() { return "0 ms"; }
	public static int getTotalAccessCount() { return 0; }
	public static String getAverageRetrievalTime() { return "0 ms"; }
	public static String getTotalRetrievalTime() { return "0 ms"; }
	public static int getTotalRetrievalCount() { return 0; }
}
