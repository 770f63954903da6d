/*
 * Read-only page of the user's questionnaires as the server returns it: status code, message,
 * total count and the current page's entries. The total is a string, so callers must parse it
 * before comparing it with a list size.
 */
package com.lordanix.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 我的问卷列表的返回：totalSize 是问卷总数（文本），surveyList 是当前页的问卷
 */
public class MyQuestionnaireResponse implements Serializable {

	private static final long serialVersionUID = -2169407553612080134L;
	private String code;
	private String errorInfo;
	private String totalSize;
	private List<QuestionnaireEntity> surveyList;

	public String getCode() {
		return code;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public List<QuestionnaireEntity> getSurveyList() {
		return surveyList;
	}
}
