/*
 * Read-only server answer to creating or deleting a questionnaire or deleting a question: a status
 * code, a message and, on create, the new questionnaire's id, all strings.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 创建问卷、删除问卷、删除题目的返回：code 为 "1" 表示成功，errorInfo 是提示文字，
 * 创建问卷时 subjectId 是新问卷的ID
 */
public class CreateQuestionnaireResponse implements Serializable {

	private static final long serialVersionUID = 4427415325207369181L;
	private String code;
	private String errorInfo;
	private String subjectId;

	public String getCode() {
		return code;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getSubjectId() {
		return subjectId;
	}
}
