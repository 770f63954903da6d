/*
 * Stand-in for the Umeng SDK's log switch (com.umeng.common.Log), outside code that no registry serves.
 */
package com.umeng.common;

public class Log {
	public static boolean LOG = false;
}
