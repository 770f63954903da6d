/*
 * Read-only, serializable row option of a matrix question: its text and its image, the same shape
 * as a column option.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 矩阵题的一个行选项：选项文字和图片
 */
public class JuzhenRowItems implements Serializable {

	private static final long serialVersionUID = 4108849929518649190L;
	private String itemName;
	private String img;

	public String getItemName() {
		return itemName;
	}

	public String getImg() {
		return img;
	}
}
