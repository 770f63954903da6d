/*
 * Read-only server answer to publishing a questionnaire: a status code and a message to show, both
 * strings.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 发布问卷的返回：code 为 "1" 表示成功，errorInfo 是提示文字
 */
public class ReleaseQuestionnaireResponse implements Serializable {

	private static final long serialVersionUID = -7797094357731409716L;
	private String code;
	private String errorInfo;

	public String getCode() {
		return code;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
