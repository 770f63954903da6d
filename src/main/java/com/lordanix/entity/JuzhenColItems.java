/*
 * Read-only, serializable column option of a matrix question: its text and its image.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 矩阵题的一个列选项：选项文字和图片
 */
public class JuzhenColItems implements Serializable {

	private static final long serialVersionUID = 5320908691572503672L;
	private String itemName;
	private String img;

	public String getItemName() {
		return itemName;
	}

	public String getImg() {
		return img;
	}
}
