/*
 * Serializable bean for a question with a title, a list of options, a limit, a code and error
 * text, exposed through plain getters and setters.
 */
package com.lordanix.entity;

import java.io.Serializable;
import java.util.List;

public class QuestionInfo implements Serializable{

	/**
	 * 保存题目信息
	 */
	private static final long serialVersionUID = -8801701678367097160L;
	
	private String title;
	private String errorInfo;
	private String code;
	
	/**
	 * Stored and returned by reference, so changes made through the getter's list are seen by
	 * every holder of this object.
	 */
	private List<QuestionOption> items;
	private String limitNum;
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getErrorInfo() {
		return errorInfo;
	}
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	public List<QuestionOption> getItems() {
		return items;
	}
	public void setItems(List<QuestionOption> items) {
		this.items = items;
	}
	public String getLimitNum() {
		return limitNum;
	}
	public void setLimitNum(String limitNum) {
		this.limitNum = limitNum;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

}
