/*
 * Plain holder for one row of traffic counts, with separate byte totals for GPRS and Wi-Fi plus a
 * date string.
 */
package com.lordanix.xqw.db;

public class TrafficData {
	public long _ID;
	public int _SUBMITED;
	public long _GPRS_SIZE;
	public long _WIFI_SIZE;
	public String _DATE;
	
	public TrafficData(){
		
	}
	
	/**
	 * Leaves _ID at its default of 0.
	 */
	public TrafficData(int _SUBMITED, long _GPRS_SIZE, long _WIFI_SIZE, String _DATE){
		this._SUBMITED = _SUBMITED; 
		this._GPRS_SIZE = _GPRS_SIZE;
		this._WIFI_SIZE = _WIFI_SIZE;
		this._DATE = _DATE; 
	}
	
	public TrafficData(long _ID, int _SUBMITED, long _GPRS_SIZE, long _WIFI_SIZE, String _DATE){
		this._ID = _ID;
		this._SUBMITED = _SUBMITED; 
		this._GPRS_SIZE = _GPRS_SIZE;
		this._WIFI_SIZE = _WIFI_SIZE;
		this._DATE = _DATE; 
	} 
}
