/*
 * Holds a form name, a qualification string and the field-to-question mappings read with them.
 * Equality and hashing use only the form name and the qualifier. So two instances with the same
 * pair match as map keys even if their field lists differ.
 */
package com.kd.kineticSurvey.impl;

import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

/**
	* 	INTERNAL USE ONLY
	* 
	* 	This class is used to cache a question qualification and formName 
	*/
public class QuestionDefaultQuery {
	private String formName	  	 = null;
  private String qualifier 	 = null;
  /**
   * Created lazily by getFieldIDs. Despite its name, it holds FieldQuestion items.
   */
  private Vector  fieldIDs    = null;

	
  
	/**
	 * Pairs one field id with a question id. Answer type, style, calendar and list settings are
	 * filled in through setters after addField returns the item.
	 */
	public class FieldQuestion
	{
		 String fieldID        = null;
		 String questionID     = null;
		 String defaultValue   = null;
		 String answerType     = null;
		 String answerStyle    = null;
		 String useCalendar    = null;
		 String listType       = null;
		 
		 void setQuestionID(String questionID) { this.questionID = questionID; }
		 String   getQuestionID() { return questionID; }
		 
		 void setAnswerStyle(String answerStyle) { this.answerStyle = answerStyle; }
		 String   getAnswerStyle() { return answerStyle; }
		 
		 void setAnswerType(String answerType) { this.answerType = answerType; }
		 String   getAnswerType() { return answerType; }
		 
		 void setUseCalendar(String useCalendar) { this.useCalendar = useCalendar; }
		 public void setListType(String listType) {this.listType = listType; }
		 String   getUseCalendar() { return useCalendar; }
		 public String getListType() {return listType;} 
		 
		 public FieldQuestion(String fieldID, String questionID)
		 	{
			 	this.fieldID = fieldID;
			 	this.questionID = questionID;
		 	}
	}
	
	public String getFormName() { return formName; }
  public String getQualifier() { return qualifier; }
  public Collection<FieldQuestion> getFieldIDs() 
  	{ 
  		if (fieldIDs == null)
  				fieldIDs = new Vector<FieldQuestion>();
  		
  		return fieldIDs; 
  	} 
  
  public QuestionDefaultQuery(String formName, String qualifier)
  	{
  		this.formName   = formName;
  		this.qualifier  = qualifier;
  	}
  
  public FieldQuestion addField(String fieldID, String questionID)
  	{
  		FieldQuestion fq = new FieldQuestion(fieldID, questionID);
  		getFieldIDs().add(fq);
  		return fq;
  	}
  
	public int hashCode()
			{
				// Concatenates the two strings, so a null part becomes "null". "ab"+"c" and
				// "a"+"bc" hash the same, which is allowed because equals still tells them apart.
				return (formName + qualifier).hashCode();
			}
	
	/**
	  * Test for equality based on the qualifier and form name.
	*/
	public boolean equals(Object anObject)
			{
				if (anObject instanceof QuestionDefaultQuery)
					{
						QuestionDefaultQuery other = (QuestionDefaultQuery) anObject;
						// Objects.equals keeps the comparison null-safe on both fields, in step
						// with hashCode, which also accepts nulls.
						return Objects.equals(formName, other.formName) && Objects.equals(qualifier, other.qualifier);
					}
				
				return false;
			}
}
