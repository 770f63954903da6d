/*
 * Carries the target URL and an optional request body; a null outputBuffer means nothing is
 * written before the response is read.
 */
package com.lordanix.xqw.net;

public class HttpRequsetInfo {
    public String url;
    public byte[] outputBuffer = null;
    
	public HttpRequsetInfo(){
		
	}
	
	public HttpRequsetInfo(String url) {
		this.url = url;
	}
	
	public HttpRequsetInfo(String url, byte[] outputBuffer){
		this.url = url;
		this.outputBuffer = outputBuffer;
	}
}
