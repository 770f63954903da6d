package com.lordanix.xqw.utils;

/**
 * 一个选项：序号（A、B…）、文字和图片路径
 */
public class AddVoteBean {
	public String options;
	public String context;
	public String imagePath;

	public void setOptions(String options) {
		this.options = options;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
