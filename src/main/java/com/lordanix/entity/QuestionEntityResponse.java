/*
 * Serializable question record whose id, number, type and title are all strings with getters and
 * setters. The type is a numeric code kept as text, so callers compare strings, for example "1"
 * for single choice and "6" for matrix.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 问卷中的一道题：ID、题号、题型（1 单选，2 多选，3 填空，4 问答，6 矩阵，7、8 排序）和题干
 */
public class QuestionEntityResponse implements Serializable {

	private static final long serialVersionUID = -5036329410185541890L;
	private String id;
	private String questionNo;
	private String questionType;
	private String title;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestionNo() {
		return questionNo;
	}

	public void setQuestionNo(String questionNo) {
		this.questionNo = questionNo;
	}

	public String getQuestionType() {
		return questionType;
	}

	public void setQuestionType(String questionType) {
		this.questionType = questionType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
