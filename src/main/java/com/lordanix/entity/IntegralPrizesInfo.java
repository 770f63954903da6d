/*
 * Holds one prize from the points-exchange list, with its id, quantity, name and image address all
 * kept as strings.
 */
package com.lordanix.entity;

/**
 * 积分奖品（积分兑奖列表 api/listJf 的一项）
 */
public class IntegralPrizesInfo {

	private String id; // 奖品id
	private String num; // 奖品数量
	private String name; // 奖品名称
	private String img; // 奖品图片地址

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
}
