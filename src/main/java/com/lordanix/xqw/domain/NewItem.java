/*
 * Immutable holder for one news entry's title, time and summary text, all set once in the
 * constructor.
 */
package com.lordanix.xqw.domain;

/**
 * 新闻列表的一条新闻: 标题、时间、摘要
 */
public class NewItem {

	private String title;
	private String time;
	private String desc;

	public NewItem(String title, String time, String desc) {
		this.title = title;
		this.time = time;
		this.desc = desc;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}
}
