/*
 * Read-only, serializable entry in the user's questionnaire list. Status, participant count and
 * both addresses arrive as strings, so every status or number check is a text comparison, for
 * example status "3" for published.
 */
package com.lordanix.entity;

import java.io.Serializable;

/**
 * 我的问卷中的一条：标题、欢迎词、参与人数、状态（"1"、"6" 未发布，"3" 发布中）、
 * 分享地址和结果地址
 */
public class QuestionnaireEntity implements Serializable {

	private static final long serialVersionUID = 6180264410519622047L;
	private String id;
	private String title;
	/** 欢迎词 */
	private String overview;
	/** 参与人数 */
	private String attendNum;
	private String status;
	private String shareUrl;
	private String resultUrl;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getOverview() {
		return overview;
	}

	public String getAttendNum() {
		return attendNum;
	}

	public String getStatus() {
		return status;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getResultUrl() {
		return resultUrl;
	}
}
