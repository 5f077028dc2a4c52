/*
 * Holds one page's answers keyed by question id in insertion order, along with the ids of its
 * template, submission and page.
 */
package com.kd.ksr.cache.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to manage a set of answers
 * for a submission page.
 * 
 * It is used by the SubmissionAnswers class and,
 * like it, is not thread safe.
 */
public class SubmissionPageAnswers {

	/**
	 * Milliseconds since the epoch when the object was built; the setter can overwrite it.
	 */
	private long objectCreationTimestamp = System.currentTimeMillis();
	private String templateInstanceId;
	private String submissionId;
	private String pageInstanceId;
	private Map<String,Answer> answerMap = new LinkedHashMap<String,Answer>();

	public SubmissionPageAnswers(String templateInstanceId, String submissionId, String pageInstanceId) {
		this.pageInstanceId = pageInstanceId;
		this.submissionId = submissionId;
		this.templateInstanceId = templateInstanceId;
	}
	
	/**
	 * Keys by the given questionId rather than the answer's own question instance id, so the two
	 * can differ.
	 */
	public void setAnswer(String questionId, Answer answer) {
		answerMap.put(questionId, answer);
	}
	
	/**
	 * Merges: an answer for a question already present replaces it in place, and others are
	 * appended.
	 */
	public void addAnswers(Answer[] answers) {
		for (Answer answer : answers) {
			answerMap.put(answer.getQuestionInstanceId(), answer);
		}
	}
	
	public void clearAnswers() { answerMap.clear(); }
	
	public Answer[] getAnswers() { return answerMap.values().toArray(new Answer[0]); }
	
	/**
	 * Replaces: all previous answers are dropped first.
	 */
	public void setAnswers(Answer[] answers) {
		answerMap.clear();
		for (Answer answer : answers) {
			answerMap.put(answer.getQuestionInstanceId(), answer);
		}
	}
	
	/**
	 * Builds a fresh list each call, with one toSimpleEntry result per answer in map order.
	 */
	public List<SimpleEntry> getSimpleEntryAnswerList() {
		List<SimpleEntry> result = new ArrayList<SimpleEntry>();
		for (Answer answer : getAnswers()) {
			result.add(answer.toSimpleEntry());
		}
		return result;
	}

	/**
	 * Live map; changes made through it show up in getAnswers.
	 */
	public Map<String, Answer> getAnswerMap() {
		return answerMap;
	}

	public String getPageInstanceId() {
		return pageInstanceId;
	}

	public void setPageInstanceId(String pageInstanceId) {
		this.pageInstanceId = pageInstanceId;
	}

	public String getSubmissionId() {
		return submissionId;
	}

	public void setSubmissionId(String submissionId) {
		this.submissionId = submissionId;
	}

	public String getTemplateInstanceId() {
		return templateInstanceId;
	}

	public void setTemplateInstanceId(String templateInstanceId) {
		this.templateInstanceId = templateInstanceId;
	}

	public long getObjectCreationTimestamp() {
		return objectCreationTimestamp;
	}

	public void setObjectCreationTimestamp(long objectCreationTimestamp) {
		this.objectCreationTimestamp = objectCreationTimestamp;
	}
}
