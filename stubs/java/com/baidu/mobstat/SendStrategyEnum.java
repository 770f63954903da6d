/*
 * Stand-in for the Baidu mobile statistics SDK's send strategies, outside code that no registry serves.
 */
package com.baidu.mobstat;

public enum SendStrategyEnum {
	APP_START, ONCE_A_DAY, SET_TIME_INTERVAL
}
