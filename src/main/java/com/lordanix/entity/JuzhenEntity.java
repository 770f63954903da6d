/*
 * Serializable bean for a question laid out as rows and columns, holding the title, row items,
 * column items, a limit, a code and error text. Getters and setters store values as given, with no
 * validation and no copying of lists.
 */
package com.lordanix.entity;

import java.io.Serializable;
import java.util.List;

public class JuzhenEntity implements Serializable{

	/**
	 * 保存题是矩阵题的题目信息
	 */
	private static final long serialVersionUID = -1657933471807253215L;
	private String title;
	private String errorInfo;
	private String code;
	private List<JuzhenRowItems> rowItems;
	private List<JuzhenColItems> colItems;
	/**
	 * Kept as text; nothing here checks that it is numeric.
	 */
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
	public List<JuzhenRowItems> getRowItems() {
		return rowItems;
	}
	public void setRowItems(List<JuzhenRowItems> rowItems) {
		this.rowItems = rowItems;
	}
	public List<JuzhenColItems> getColItems() {
		return colItems;
	}
	public void setColItems(List<JuzhenColItems> colItems) {
		this.colItems = colItems;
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
