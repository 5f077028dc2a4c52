/*
 * Holds maps of question values and field styles plus lists of dynamic queries;
 * insertQuestionValues receives a survey and page builder and changes neither.
 */
package com.kd.ksr.rendering;

import com.kd.kineticSurvey.beans.CustomerSurvey;

import java.util.List;
import java.util.Map;

public class PageContent {
    private Map<String,String> questionValues;

    private Map<String,String> questionFieldStyles;

    private List<Object> dynamicDefaultQueries;

    private List<Object> dynamicListQuestions;

    public static void insertQuestionValues(CustomerSurvey customerSurvey, StringBuilder pageContent) {
    }
}
