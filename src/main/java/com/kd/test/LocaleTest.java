/*
 * A servlet that works out how the requesting browser's locale lays out dates and returns a page
 * with a date field and a calendar-picker link set up for that layout. doGet formats a fixed date,
 * 31 December 2005, in the locale's short style and scans the text. Runs of digits become day,
 * month or year by their value, and non-digit characters mark where fields end. The derived
 * separator and order letters are inserted into the show_calendar JavaScript call.
 */
package com.kd.test;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LocaleTest extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html";

    public void init() throws ServletException {
    }

    //Process the HTTP Get request
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 11 is December; day 31 and month 12 differ so that
        // each number identifies its own field.
        cal.set(2005, 11, 31);
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, request.getLocale());

        out.println("<html>");
        out.println("<script language='JavaScript' src='ts_picker.js'></script>");

        out.println("<head><title>LocaleTest</title></head>");
        out.println("<body bgcolor=\"#ffffff\">");
        out.println("<p>The servlet has received a GET. This is the reply.</p>");
        out.println("<p>The locale being used by the browser is-" + request.getLocale().toString() +
                            " .</p>");
        out.println("<p>The original date processed : 31/12/2005 </p>");

        out.println("<p>Converted to browser Locale : " + df.format(cal.getTime()) + "</p>");

        String localeVersion = df.format(cal.getTime());

        char seperator = ' ';
        String dateFormat = "";
        String posValue = "";
        // Digits collect until a non-digit closes the field: "31" gives D, "12" gives M, and
        // anything else, such as a two- or four-digit year, gives Y. The last run has no separator
        // after it, so it is never classified here.
        for (int i = 0; i < localeVersion.length(); i++) {
            char ch = localeVersion.charAt(i);
            if (ch >= '0' && ch <= '9') {
                posValue += ch;
            } else {
                // Each non-digit overwrites the separator, so the last one found is reported.
                seperator = localeVersion.charAt(i);

                if (posValue.equals("31")) {
                    dateFormat += "D";
                } else if (posValue.equals("12")) {
                    dateFormat += "M";
                } else {
                    dateFormat += "Y";
                }
                posValue = "";
            }
        }
        // Adds the one letter the loop missed for the final field, e.g. "12/31/05" yields "MD" in
        // the loop, and Y is appended to give "MDY". At most one letter is added.
        if (dateFormat.indexOf("M") == -1) {
            dateFormat += "M";
        } else if (dateFormat.indexOf("D") == -1) {
            dateFormat += "D";
        } else if (dateFormat.indexOf("Y") == -1) {
            dateFormat += "Y";
        }


        out.println("<p>The Browser Locale Date seperator is : " + seperator + " </p>");
        out.println("<p>The Browser Locale Date format is : " + dateFormat + " </p>");
        out.println("<input type='text' id='TESTDATE' name='TESTDATE' > ");
        // The separator and order letters are placed in the JavaScript call as single-quoted
        // string arguments.
        out.println("<a href=\"javascript:show_calendar('TESTDATE',TESTDATE.value, '" + seperator +
                            "', '" + dateFormat +
                            "');\"><img src='cal.gif' width='16' height='16' border='0' alt='Click Here to Pick up the timestamp'></a>");


        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    @Override
    public void destroy() {
    }

    /**Component initialization*/
    private void jbInit() throws Exception {
    }

    /**Construct the servlet*/
    public LocaleTest() {
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
