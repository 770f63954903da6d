/*
 * Stand-in for the companion app's sign-on service, another program that offers the service action
 * "com.example.AIDLTestService" (XqwApp binds it at start when it is installed). Like that app, it hands each
 * callback registered through com.lordanix.aidl.AIDLService the user signed in there as
 * "userid&encodeFrontUserId", and nothing while no one is signed in. This app does not declare it: a test
 * installs it as the other package.
 */
package com.example.aidltest;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.lordanix.aidl.AIDLActivity;
import com.lordanix.aidl.AIDLService;

public class AIDLTestService extends Service {
	public static final String ACTION = "com.example.AIDLTestService";

	/** The user signed in to the companion app: id and encoded front-end id ("" when no one is). */
	public static String userId = "";
	public static String encodeFrontUserId = "";

	private final AIDLService.Stub binder = new AIDLService.Stub() {
		@Override
		public void registerTestCall(AIDLActivity cb) throws RemoteException {
			if (!userId.isEmpty()) {
				cb.performAction(userId + "&" + encodeFrontUserId);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
