package com.kd.kineticSurvey.migration;

import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyLogger;
import com.kd.kineticSurvey.servlets.KineticSurvlet;
import com.kd.kineticSurvey.servlets.Session;
import com.remedy.arsys.api.ARException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ImportTemplateServlet extends KineticSurvlet  
{
    private static Logger logger = SurveyLogger.getLogger();
    private static String loggerID = "MIGN::";
    
    private String workPath = "";
    /**
     * Uploads are written under the context path plus this directory. init appends the platform
     * separator, so with a context path of "/app/" the work path becomes "/app/work/".
     */
    private String WORK_DIRECTORY_NAME = "work";
    private String UPLOAD_FILENAME_PARAM = "UploadFileName";
    private String RESET_CREATEDATE_PARAM = "ResetCreateDate"; 
    private String OVERWRITE_CONFIRM = "overwriteConfirm";
    private String sUrl="/resources/consoles/jsp/manager_partials/templateImportMsg.jsp";       
    
    public void init() throws ServletException
    {
       workPath = RemedyHandler.FULL_PATH_TO_CONTEXT;
       workPath = workPath + WORK_DIRECTORY_NAME + File.separatorChar;

    }

    @Override
    public void destroy() {
    }
    
    /**Process a request for this servlet.
    *@param request An {@link HttpServletRequest} object that contains the request the client has made of the servlet.
    *@param response An {@link HttpServletResponse} object that contains the response the servlet sends to the client.
    */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        CustomerSession customerSession = null;
        UserContext userContext = null;
        HttpSession httpSession = null; 

        File zipFile = null;
        String uploadName = null;

        try
        {

            if (logger.isDebugEnabled()){
            	logger.debug(loggerID + " Request received to import template from browser: " + request.getHeader("User-Agent"));                  
            }
            
            //Get user context
            httpSession = Session.validateSession(request);             
            userContext = (UserContext)httpSession.getAttribute("UserContext"); 

            Map parameterMap = new HashMap();

            // A size threshold of 0 sends every uploaded item to a temporary file in the work
            // directory, including plain form fields. That is why each item is deleted after it is
            // read.
            DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory(0, new File(workPath));
            ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);
            List fileItems = servletFileUpload.parseRequest(request);
            Iterator iter = fileItems.iterator(); 
            FileItem item;

            while (iter.hasNext()) { 
                item = (FileItem) iter.next(); 

                if (item.getFieldName().equals(UPLOAD_FILENAME_PARAM)) { 
                    //get only the file name component via unix/windows
                    String name = FilenameUtils.getName(item.getName());

                    // An empty name or an empty upload leaves zipFile null, which leads to the
                    // "problem retrieving" branch below. The file is written under a new name of
                    // the work directory's own, so no upload overwrites another file there.
                    if (name.length() > 0 && item.getSize() > 0) {
                        zipFile = File.createTempFile("import", ".zip", new File(workPath));
                        uploadName = name;
                        item.write (zipFile);
                    }
                }else{ 
                    parameterMap.put (item.getFieldName(), item.getString());                
                }

                item.delete();
            }

            RemedyHandler remedyHandler = new RemedyHandler();
            remedyHandler.initialize(parameterMap);

            customerSession = attachCustomerSession(request, remedyHandler);

            
            if (zipFile != null && zipFile.exists()) {

                if (logger.isDebugEnabled()){
                    logger.debug(loggerID + "Import initiated by [" + userContext.getUserName() + "] on zip file [" + zipFile.getName() + "].");
                }

                String overwriteConfirm = (parameterMap.containsKey(OVERWRITE_CONFIRM)) ? (String)parameterMap.get(OVERWRITE_CONFIRM) : "";
                // If the parameter is missing, parseBoolean(null) returns false, so the create
                // date is not reset.
                boolean resetCreateDate = Boolean.parseBoolean( (String)parameterMap.get(RESET_CREATEDATE_PARAM) );

                //run the import on the uploaded zip file
                TemplateImport importProcess = new TemplateImport(userContext.getArContext(), zipFile.getAbsolutePath(), overwriteConfirm, resetCreateDate);
                String message = importProcess.run();

                //see if we need to ask the user to confirm overwrite
                if (message.contains(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ)){

                    //remove the "key" text so it doesn't show to the user
                    message = message.replaceAll(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ, ""); 

                    if (logger.isDebugEnabled()){
                        logger.debug(loggerID + "Template in file " + zipFile.getName() + " already exists.");
                        logger.debug(loggerID + message);
                    }

                    userContext.setErrorMessage(message.replaceAll("\n", "<br/>"));

                    //this is a session attribute in order to redirect to the success page and ask for
                    //the zip file (by the name it was uploaded under) again for the reimport
                    httpSession.setAttribute("importFile", uploadName);
                    httpSession.setAttribute("curActive", "import");

                    //remove the uploaded zip file: the retry uploads it again
                    cleanupZipFile(zipFile);

                    //redirect back to the import template page and try again if the user wants to overwrite
                    forward(request, response);
                    
                    // The return skips the success handling below.
                    return;
                }

                if (logger.isDebugEnabled()){
                    logger.debug(loggerID + " Import complete.  Results: " + message);
                }

                //remove the uploaded zip file
                cleanupZipFile(zipFile);

                //set the success message
                userContext.setSuccessMessage(message.replaceAll("\n", "<br/>"));

                //redirect back to the import template page
                httpSession.setAttribute("curActive","import");
                forward(request, response);

            } else {

                userContext.setErrorMessage("There was a problem retrieving the import zip file.  Your session may have timed out.");

                if (logger.isDebugEnabled()){
                    logger.debug(loggerID + userContext.getErrorMessage());
                }
                
                //redirect back to the import template page
                httpSession.setAttribute("curActive","import");
                forward(request, response);
            }
        }catch (Throwable e) {
            logger.error(loggerID + " ImportTemplate Failed: ", e);

            String message = e.getMessage();
            // The class name is compared as a string, so subclasses of ARException fall through
            // and report only getMessage().
            if (e.getClass().getName().equals("com.remedy.arsys.api.ARException")) {
                ARException are = (ARException) e;
                message = are.toString();            
            }
            
            // userContext is still null when session validation fails, so no message is stored in
            // that case. httpSession may also be null, and the setAttribute call inside the inner
            // try is then caught there.
            if (userContext != null) {
                userContext.setSuccessMessage("");
                userContext.setErrorMessage("ERROR: " + message);
            }

            try {
                if (RemedyHandler.EXCEPTION_FORM != null){
                	RemedyHandler.writeExceptionToRemedy(e.getMessage(), "Template Import");
                }

                cleanupZipFile(zipFile);

                //redirect back to the import template page
                httpSession.setAttribute("curActive","import");
                forward(request, response);
            }catch (Throwable e2) {
                // This logs the original exception, not e2.
                logger.error(loggerID + " ImportTemplate Failed to report error: ", e);
            }
        }
    }
    
    
    /**
     * Any failure to forward is caught here and only logged at debug level.
     */
    private void forward(HttpServletRequest request, HttpServletResponse response)        
    {       
        RequestDispatcher dispatcher = request.getRequestDispatcher(sUrl);       
        try {            
            dispatcher.forward(request, response);      
        }            
        catch (Exception e2) {            
            logger.debug(loggerID + "Fatal exception forwarding the template import results", e2);
        } 
    }    

    
    private void cleanupZipFile(File zipFile){
        //remove the uploaded zip file
        if (zipFile != null && zipFile.exists()) {

            if (logger.isDebugEnabled()){
                logger.debug(loggerID + " Cleaning up temp uploads and zip directories: " + zipFile.getParentFile());
            }            
            zipFile.delete();
        }
    }
}
