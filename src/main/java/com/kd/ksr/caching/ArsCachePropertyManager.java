package com.kd.ksr.caching;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.caching.FormCache;

/**
 * This class sets the "global form cache" used by
 * ArsHelper and ArsPrecisionHelper.
 * 
 * Only an admin user context gets a cache; for any
 * other context the global form cache is cleared.
 */
public class ArsCachePropertyManager {

	/**
	 * Sets the same FormCache on both helpers so they share one cache. A non-admin context clears
	 * any cache set earlier, which affects every later caller because the setting is global.
	 */
	public static void setContext(HelperContext context) throws Exception {
		if (context.isAdminUser()) {
			FormCache globalCache = new FormCache(context);
			ArsHelper.setGlobalFormCache(globalCache);
			ArsPrecisionHelper.setGlobalFormCache(globalCache);
		} else {
			ArsHelper.setGlobalFormCache(null);
			ArsPrecisionHelper.setGlobalFormCache(null);
		}
	}
}
