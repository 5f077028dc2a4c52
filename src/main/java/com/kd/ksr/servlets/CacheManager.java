/*
 * Serves an admin console for the in-memory caches. GET is selected by the cache parameter
 * (answer, catalog, dataset, page or template). It copies entries from the matching cache class
 * into a list of maps from column label to string and forwards that list to the cache's JSP. When
 * the parameter is absent or unmatched, GET forwards to the manager JSP instead. POST removes one
 * entry or flushes a whole cache, chosen by the action and cache parameters, then redirects back
 * to the GET view of that cache. The servlet keeps no state of its own; each request reads the
 * static cache classes directly.
 */
package com.kd.ksr.servlets;

import com.kd.ksr.beans.Catalog;
import com.kd.ksr.beans.DatasetItem;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Template;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.CatalogCache;
import com.kd.ksr.cache.DatasetCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.cache.TemplateCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to query cache status and components.
 */
public class CacheManager extends HttpServlet
{
	/**
	 * Handles GET requests to obtain console status information
	 * 
	 * @param request The servlet request object
	 * @param response The servlet response object
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{	
		RequestDispatcher dispatcher = null;;
		
		// The literal is on the left of the comparison, so a missing cache parameter (null) falls
		// through to the default manager page instead of throwing.
		if ("answer".equals(request.getParameter("cache")))
		{
			// One row is built per submission page, not per submission: a submission with three
			// pages yields three rows sharing the same Submission Id.
			List<Map<String, String>> pageMapList = new ArrayList<Map<String, String>>();
		
			// These request-local lookups are keyed by the instance id of each fetched object. A
			// template or page that repeats across submissions is fetched from its cache only once
			// per request, as long as that id equals the lookup key.
			Map<String, Template> templateMap = new HashMap<String, Template>();
			Map<String, Page> templatePageMap = new HashMap<String, Page>();
		
			try
			{
				for (SubmissionAnswers submission: AnswerCache.getSubmissionAnswers())
				{
					for (SubmissionPageAnswers submissionPage: submission.getPages())
					{
						Template template = templateMap.get(submission.getTemplateInstanceId());
						if (template == null)
						{
							template = TemplateCache.getTemplateByInstanceId(submission.getTemplateInstanceId());
							templateMap.put(template.getInstanceId(), template);
						}
						
						Page templatePage = templatePageMap.get(submissionPage.getPageInstanceId());
						if (templatePage == null)
						{
							// The page lookup needs the template's id as well as the page id, so
							// the template must be resolved first.
							templatePage = PageCache.getPageByInstanceId(template.getInstanceId(), submissionPage.getPageInstanceId());
							templatePageMap.put(templatePage.getInstanceId(), templatePage);
						}
						
						Map<String, String> columnMap = new HashMap<String, String>();
						columnMap.put("Submission Id", submission.getInstanceId());
						columnMap.put("Template Name", template.getName());
						columnMap.put("Template Id", template.getInstanceId());
						columnMap.put("Page Name", templatePage.getName());
						columnMap.put("Page Id", templatePage.getInstanceId());
						// Age is raw milliseconds since the page answers object was created; a
						// page created 1500 ms before this line shows as 1500.
						columnMap.put("Age", new Long(System.currentTimeMillis() - submissionPage.getObjectCreationTimestamp()).toString());
					
						pageMapList.add(columnMap);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure while walking the answers, such as a lookup that returns null,
				// aborts the whole request with an unchecked exception, so no partial table is
				// forwarded.
				throw new RuntimeException("There was a problem building up the AnswerCache display.", e);
			}
			
			request.setAttribute("pageMapList", pageMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/answerCache.jsp");
		}
		else if ("catalog".equals(request.getParameter("cache")))
		{
			List<Map<String, String>> catalogMapList = new ArrayList<Map<String, String>>();
			
			for (Catalog catalog: CatalogCache.getCatalogs())
			{
				Map<String, String> columnMap = new HashMap<String, String>();
				columnMap.put("Catalog Name", catalog.getName());
				columnMap.put("Catalog Id", catalog.getInstanceId());
				columnMap.put("Modified At", catalog.getModifiedDate());
				
				catalogMapList.add(columnMap);
			}
			
			request.setAttribute("catalogMapList", catalogMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/catalogCache.jsp");
		}
		else if ("dataset".equals(request.getParameter("cache")))
		{
			List<Map<String, String>> datasetMapList = new ArrayList<Map<String, String>>();
			// Datasets map a name to their items, so the item count for a row is the size of the
			// inner map.
			Map<String, Map<String, DatasetItem>> datasetMap = DatasetCache.getDatasets();
			for (String datasetName: datasetMap.keySet())
			{
				Map<String, String> columnMap = new HashMap<String, String>();
				columnMap.put("Name", datasetName);
				columnMap.put("Dataset Item Count", String.valueOf(datasetMap.get(datasetName).size()));
				
				datasetMapList.add(columnMap);
			}
			
			String lastUpdated = "";
			// A last-modified time of zero is read as never loaded. Otherwise the elapsed
			// milliseconds are divided by 1000 with integer truncation, so 61999 ms shows as 61s
			// ago.
			if (DatasetCache.getLastModifiedAt() == 0)
				lastUpdated = "Never";
			else
				lastUpdated = lastUpdated + ((System.currentTimeMillis() - DatasetCache.getLastModifiedAt()) / 1000) + "s ago";
			
			request.setAttribute("lastUpdated", lastUpdated);
			request.setAttribute("datasetMapList", datasetMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/datasetCache.jsp");
		}
		else if ("page".equals(request.getParameter("cache")))
		{
			List<Map<String, String>> pageMapList = new ArrayList<Map<String, String>>();
		
			Map<String, Template> templateMap = new HashMap<String, Template>();
		
			try
			{
				// This uses the same per-request template memo as the answer branch, but pages
				// already carry their template id, so no page lookup is needed.
				for (Page page: PageCache.getPages())
				{
					Template template = templateMap.get(page.getTemplateInstanceId());
					if (template == null)
					{
						template = TemplateCache.getTemplateByInstanceId(page.getTemplateInstanceId());
						templateMap.put(template.getInstanceId(), template);
					}
					
					Map<String, String> columnMap = new HashMap<String, String>();
					columnMap.put("Template Name", template.getName());
					columnMap.put("Template Id", template.getInstanceId());
					columnMap.put("Page Name", page.getName());
					columnMap.put("Page Id", page.getInstanceId());
				
					pageMapList.add(columnMap);
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("There was a problem building up the AnswerCache display.", e);
			}
			
			request.setAttribute("pageMapList", pageMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/pageCache.jsp");
		}
		else if ("template".equals(request.getParameter("cache")))
		{
			List<Map<String, String>> templateMapList = new ArrayList<Map<String, String>>();
			
			for (Template template: TemplateCache.getTemplates())
			{
				Map<String, String> columnMap = new HashMap<String, String>();
				columnMap.put("Template Name", template.getName());
				columnMap.put("Template Id", template.getInstanceId());
				columnMap.put("Modified At", template.getModifiedDate());
				
				templateMapList.add(columnMap);
			}
			
			request.setAttribute("templateMapList", templateMapList);
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/caches/templateCache.jsp");
		}
		else
		{
			// Reached when cache is absent or is not one of the five names above.
			dispatcher = request.getRequestDispatcher("/resources/consoles/jsp/caching/cacheManager.jsp");
		}

		// Every branch above assigns a dispatcher, so one forward serves all views.
		dispatcher.forward(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// removeCacheItem has branches for answer, catalog, page and template, while flushCache
		// has them for catalog, dataset, page and template. Any other cache value, or any other
		// action, throws and sends no redirect.
		if ("removeCacheItem".equals(request.getParameter("action")))
		{
			if ("answer".equals(request.getParameter("cache")))
			{
				// Answer entries are addressed by template, submission and page ids together,
				// matching the three ids shown as columns in the answer view.
				AnswerCache.removePageQuestions(request.getParameter("templateId"), request.getParameter("submissionId"), request.getParameter("pageId"));
				// Redirecting after the change makes the browser reload the GET listing, so
				// refreshing it does not repeat the removal. The cache value is one of the matched
				// literals, so appending it unencoded is enough.
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("catalog".equals(request.getParameter("cache")))
			{
				CatalogCache.removeCatalog(request.getParameter("catalogId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("page".equals(request.getParameter("cache")))
			{
				PageCache.removePage(request.getParameter("templateId"), request.getParameter("pageId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("template".equals(request.getParameter("cache")))
			{
				TemplateCache.removeTemplate(request.getParameter("templateId"));
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else
			{
				throw new RuntimeException("Not supported.");
			}
		}
		else if ("flushCache".equals(request.getParameter("action")))
		{
			if ("catalog".equals(request.getParameter("cache")))
			{
				CatalogCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("dataset".equals(request.getParameter("cache")))
			{
				DatasetCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("page".equals(request.getParameter("cache")))
			{
				PageCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else if ("template".equals(request.getParameter("cache")))
			{
				TemplateCache.clear();
				response.sendRedirect(request.getContextPath() + "/CacheManager?cache=" + request.getParameter("cache"));
			}
			else
			{
				throw new RuntimeException("Not supported.");
			}
		}
		else
		{
			throw new RuntimeException("Unexpected action.");
		}
	}
}
