/*
 * Read-only server answer to adding or changing a question: a status code and a message to show,
 * both strings.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 添加、修改题目的返回：code 为 "1" 表示成功，errorInfo 是提示文字
 */
public class QuestionsRadioResponse implements Serializable {

	private static final long serialVersionUID = 2745866513400372952L;
	private String code;
	private String errorInfo;

	public String getCode() {
		return code;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
