/*
 * Stand-in for the Umeng social share SDK's SocializeEntity (outside code that no registry serves): the
 * share controller's record, handed to SnsPostListener.onComplete.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String descriptor;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
