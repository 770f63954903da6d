/*
 * Read-only, serializable option of a question: the option text and its image.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 题目的一个选项：选项文字和图片
 */
public class QuestionOption implements Serializable {

	private static final long serialVersionUID = -9085463878296201619L;
	private String itemName;
	private String img;

	public String getItemName() {
		return itemName;
	}

	public String getImg() {
		return img;
	}
}
