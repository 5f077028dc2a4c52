/*
 * Holds one submission's answers twice: a flat map keyed by question instance id and a map of
 * SubmissionPageAnswers keyed by page instance id, both in insertion order. Every mutator updates
 * both maps together. setAnswers rebuilds both from scratch, and addAnswers merges and then
 * rebuilds through it. Pages created here take the template and submission ids held at that
 * moment.
 */
package com.kd.ksr.cache.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Answer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a set of Answers for a submission,
 * grouped by page.
 * This class is not thread-safe.
 */
public class SubmissionAnswers {

	private String instanceId;
	private String templateInstanceId;
	private Map<String,Answer> answerMap = new LinkedHashMap<String,Answer>();
	private Map<String,SubmissionPageAnswers> pageMap = new LinkedHashMap<String,SubmissionPageAnswers>();
	
	public SubmissionAnswers() { }
	
	public SubmissionAnswers(String templateInstanceId, String instanceId) {
		this.instanceId = instanceId;
		this.templateInstanceId = templateInstanceId;
	}
	
	public SubmissionAnswers(String templateInstanceId, String instanceId, Answer[] answers) {
		this.instanceId = instanceId;
		this.templateInstanceId = templateInstanceId;
		setAnswers(answers);
	}
	
	public Answer[] getAnswers() {
		return answerMap.values().toArray(new Answer[0]);
	}
	
	/**
	 * Returns the live map; entries put or removed through it do not reach the page map.
	 */
	public Map<String,Answer> getAnswerMap() { return answerMap; }
	
	public Map<String,SimpleEntry> getSimpleEntryAnswerMap() {
		Map<String,SimpleEntry> result = new LinkedHashMap<String,SimpleEntry>();
		Answer[] answers = getAnswers();
		for (Answer answer : answers) {
			result.put(answer.getQuestionInstanceId(), answer.toSimpleEntry());
		}
		return result;
	}
	
	public SubmissionPageAnswers getPage(String pageId) { return pageMap.get(pageId); }
	
	public SubmissionPageAnswers[] getPages() { return pageMap.values().toArray(new SubmissionPageAnswers[0]); }
	
	/**
	 * Fixed-size list over a snapshot array, so pages added later do not appear in it.
	 */
	public List<SubmissionPageAnswers> getPageList() { return Arrays.asList(getPages()); }
	
	public Map<String,SubmissionPageAnswers> getPageMap() { return pageMap; }
	
	public void addAnswers(Answer[] answers) {
		for (Answer answer : answers) {
			answerMap.put(answer.getQuestionInstanceId(), answer);
		}
		// Merging first lets an incoming answer replace the stored one for its question while
		// keeping its position. The array is copied before setAnswers clears answerMap.
		setAnswers(answerMap.values().toArray(new Answer[0]));
	}
	
	public Answer getAnswer(String questionInstanceId) {
		return answerMap.get(questionInstanceId);
	}
	
	public void setAnswers(Answer[] answers) {
		// Clearing both maps makes this a full replacement. For example, q1 and q2 on page p1 and
		// q3 on p2 give pages p1 then p2, with p1 holding q1 and q2.
		pageMap.clear();
		answerMap.clear();
		SubmissionPageAnswers page;
		for (Answer answer : answers) {
			page = pageMap.get(answer.getPageInstanceId());
			if (page == null) {
				page = new SubmissionPageAnswers(templateInstanceId, instanceId, answer.getPageInstanceId());
				pageMap.put(answer.getPageInstanceId(), page);
			}
			answerMap.put(answer.getQuestionInstanceId(), answer);
			page.setAnswer(answer.getQuestionInstanceId(), answer);
		}
	}
	
	public void removePageAnswers(String pageInstanceId) {
		SubmissionPageAnswers page = pageMap.get(pageInstanceId);
		if (page != null) {
			pageMap.remove(pageInstanceId);
			// An unknown page id does nothing; otherwise each of the page's question ids leaves
			// the flat map.
			for (Answer answer : page.getAnswers()) {
				answerMap.remove(answer.getQuestionInstanceId());
			}
		}
	}
	
	/**
	 * Replaces the page as a whole: answers in the old page that are absent from the new array
	 * leave the flat map too.
	 */
	public void setPageAnswers(String pageInstanceId, Answer[] answers) {
		removePageAnswers(pageInstanceId);
		SubmissionPageAnswers page = new SubmissionPageAnswers(templateInstanceId, instanceId, pageInstanceId);
		page.addAnswers(answers);
		// The page moves to the end of pageMap, because it was removed before being put back.
		pageMap.put(pageInstanceId, page);
		for (Answer answer : answers) {
			answerMap.put(answer.getQuestionInstanceId(), answer);
		}
	}

	public String getInstanceId() {
		return instanceId;
	}
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	public String getTemplateInstanceId() {
		return templateInstanceId;
	}
	public void setTemplateInstanceId(String templateInstanceId) {
		this.templateInstanceId = templateInstanceId;
	}
}
