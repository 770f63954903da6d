/*
 * Holds one mailing address as plain strings: recipient name, phone number, address text and the
 * address id, each read and written through a getter and setter.
 */
package com.lordanix.entity;

/**
 * 邮寄地址（api/jfAddr 返回的一项）
 */
public class AddressInfo {

	private String realName; // 收件人姓名
	private String telphone; // 联系电话
	private String address; // 寄送地址
	private String addrId; // 地址id

	public String getRealName() {
		return realName;
	}
	public void setRealName(String realName) {
		this.realName = realName;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAddrId() {
		return addrId;
	}
	public void setAddrId(String addrId) {
		this.addrId = addrId;
	}
}
