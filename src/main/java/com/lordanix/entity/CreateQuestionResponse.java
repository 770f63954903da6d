/*
 * Serializable bean for a server response holding a code, error text, a list of survey entries, a
 * time string, a next URL and a value named wxcsList. Accessors are plain getters and setters with
 * no validation, and the list is stored and returned by reference.
 */
package com.lordanix.entity;

import java.io.Serializable;
import java.util.List;

public class CreateQuestionResponse implements Serializable{

	/**
	 * 接受服务器返回的数据
	 */
	private static final long serialVersionUID = -8300199642818025723L;
	/**
	 * The serialVersionUID above must stay unchanged for previously serialized instances to keep
	 * deserializing.
	 */
	private String errorInfo;
	private List<QuestionEntityResponse> surveyList;
	private String code;
	private String nowTime;
	private String nextUrl;
	/**
	 * Held as a single String, not as a list, despite its name.
	 */
	private String wxcsList;
	
	
	public String getWxcsList() {
		return wxcsList;
	}
	public void setWxcsList(String wxcsList) {
		this.wxcsList = wxcsList;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public List<QuestionEntityResponse> getSurveyList() {
		return surveyList;
	}
	public void setSurveyList(List<QuestionEntityResponse> surveyList) {
		this.surveyList = surveyList;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getNowTime() {
		return nowTime;
	}
	public void setNowTime(String nowTime) {
		this.nowTime = nowTime;
	}
	public String getNextUrl() {
		return nextUrl;
	}
	public void setNextUrl(String nextUrl) {
		this.nextUrl = nextUrl;
	}

}
