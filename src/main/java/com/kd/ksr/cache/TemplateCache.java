/*
 * Keeps survey templates in one process-wide map keyed by instance id, loading each from the
 * Template form together with its active attribute records. Lookups by display name, or by
 * category and name, first ask the server for the matching instance id in field 179. They then go
 * through getTemplateByInstanceId, so every path shares the same map. Each cache hit is checked
 * against the server's current modified date, so a changed record is reloaded and a missing one is
 * dropped. All state is static, so clear and removeTemplate affect every caller.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.ksr.beans.Template;
import com.kd.ksr.beans.TemplateAttribute;
import com.kd.ksr.caching.Cache;
import com.kd.ksr.profiling.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Provides a way to read and manage the survey templates,
 * cached by instance id and reloaded when their modified
 * date changes.
 */
public class TemplateCache extends Cache {
	
	private static Logger logger = SurveyLogger.getLogger();
	
	/**
	 * Keyed by template instance id. Templates not found on the server are never stored, so a
	 * missing id queries the server on every call.
	 */
	private static Map<String,Template> idMap = new ConcurrentHashMap<String,Template>();
	
	private TemplateCache() { }
	
	/**
	 * Hides the zero-returning Cache.getCount; calls made through the Cache type itself still get
	 * 0.
	 */
	public static int getCount() { return idMap.size(); }
	
	public static void clear() {
		if (logger.isTraceEnabled()) {
			logger.trace("TemplateCache: Clearing TemplateCache...");
		}
		idMap.clear();
	}
	
	public static void removeTemplate(String instanceId) {
		if (logger.isTraceEnabled()) {
			logger.trace("TemplateCache: Removing " + instanceId + " from TemplateCache...");
		}
		idMap.remove(instanceId);
	}
	
	public static Template[] getTemplates() {
		Template[] templates = new Template[0];
		// toArray with the empty array allocates one sized to the map at that moment, giving the
		// caller a snapshot.
		templates = idMap.values().toArray(templates);
		return templates;
	}
	
	public static Template getTemplateByInstanceId(String instanceId) throws Exception {
		Template result = idMap.get(instanceId);
		if (result == null) {
			result = retrieveTemplateByInstanceId(instanceId);
			if (result != null) {
				idMap.put(instanceId, result);
			}
		} else {
			// A hit costs one modified-date query. A changed record is reloaded and replaces the
			// entry; if it no longer exists, the entry is removed and null is returned.
			if (isExpired(result)) {
				result = retrieveTemplateByInstanceId(instanceId);
				if (result == null) {
					idMap.remove(instanceId);
				} else {
					idMap.put(instanceId, result);
				}
			}
		}
		return result;
	}
	
	public static Template getTemplateByDisplayName(String displayName) throws Exception {
		Template result = null;
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("TemplateCache.getTemplateByDisplayName");
		Profiler.setAttribute("Display Name", displayName);
		// Selects field 179, the instance id, of the template whose field 700002298 equals the
		// escaped display name. A null id means no match, and the cache is left untouched.
		String instanceId = helper.getSimpleFieldValue(Template.FORM_NAME, "'700002298'=\"" + escapeQualificationValue(displayName) + "\"", "179");
		Profiler.stop("TemplateCache.getTemplateByDisplayName");
		if (instanceId != null) {
			result = getTemplateByInstanceId(instanceId);
		}
		return result;
	}
	
	public static Template getTemplateByName(String category, String name) throws Exception {
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("TemplateCache.getTemplateByName");
		Profiler.setAttribute("Category", category);
		Profiler.setAttribute("Name", name);
		// Category and name must both match; the id found is resolved through the cache like any
		// other lookup.
		String instanceId = helper.getSimpleFieldValue(Template.FORM_NAME,
				"'600000500'=\"" + escapeQualificationValue(category) + "\" AND '" + Template.FIELDID_NAME + "'=\"" + escapeQualificationValue(name) + "\"",
				"179");
		Profiler.stop("TemplateCache.getTemplateByName");
		if (instanceId == null) {
			return null;
		}
		return getTemplateByInstanceId(instanceId);
	}
	
	public static boolean isExpired(Template template) throws Exception {
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("TemplateCache.isExpired");
		// field 6 holds the modified date
		String currentModifiedDate = helper.getSimpleFieldValue(Template.FORM_NAME,
				"'1'=\"" + template.getRequestId() + "\"",
				"6");
		Profiler.stop("TemplateCache.isExpired");
		// Any difference counts as expired, including a deleted record: equals against a null
		// current date is false, so the caller reloads and then drops the entry.
		return (!(template.getModifiedDate().equals(currentModifiedDate)));
	}
	
	private static Template retrieveTemplateByInstanceId(String instanceId) throws Exception {
		if (logger.isTraceEnabled()) {
			logger.trace("TemplateCache: Retrieving template " + instanceId + "...");
		}
		Template result = null;
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("TemplateCache.retrieveTemplateByInstanceId");
		Profiler.setAttribute("Instance Id", instanceId);
		// Loads the row whose field 179 equals the instance id. Attributes are fetched with the id
		// the new Template reports, and a null list leaves its attributes unset.
		SimpleEntry templateEntry = helper.getSingleSimpleEntry(Template.FORM_NAME, "'179'=\"" + escapeQualificationValue(instanceId) + "\"");
		if (templateEntry != null) {
			result = new Template(templateEntry);
			SimpleEntry[] templateAttributes = retrieveTemplateAttributes(result.getInstanceId());
			if (templateAttributes != null) {
				result.setAttributes(templateAttributes);
			}
		}
		Profiler.stop("TemplateCache.retrieveTemplateByInstanceId");
		return result;
	}
	
	private static SimpleEntry[] retrieveTemplateAttributes(String templateId) throws Exception {
		ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
		Profiler.start("TemplateCache.retrieveTemplateAttributes");
		Profiler.setAttribute("Template Id", templateId);
		// Only attribute rows tied to the survey template type, to this template id and with
		// Active status are returned.
		SimpleEntry[] templateAttributeEntries = helper.getSimpleEntryList(
				TemplateAttribute.FORM_NAME,
				"'710000011'=\"KS_SRV_SurveyTemplate\" AND '710000078'=\"" + templateId + "\" AND '" + TemplateAttribute.FIELDID_ATT_INSTANCE_STATUS + "'=\"Active\"");
		Profiler.stop("TemplateCache.retrieveTemplateAttributes");
		return templateAttributeEntries;
	}
	
	// Doubles embedded quotes so a value cannot end the quoted string in a qualification
	private static String escapeQualificationValue(String value) {
		// Null passes through unchanged; for example the value ab"c becomes ab""c.
		if (value == null) {
			return null;
		}
		return value.replace("\"", "\"\"");
	}
}
