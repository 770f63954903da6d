/*
 * Two reflection helpers used before and while the main screen hosts its tab pages. One replaces a
 * static feature-flag object with a proxy that answers a single flag itself. The other pulls a tab
 * page out of the main screen's private LocalActivityManager. Any reflective failure becomes an
 * AssertionError, so the calling test fails at once.
 */
package com.lordanix.xqw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * The host's part that Robolectric lacks for pages hosted as activities (NewMainActivity's tabs through
 * LocalActivityManager), used by the start command (AppStart) and the tests.
 */
public final class Host {
	private Host() {
	}

	/**
	 * Lets LocalActivityManager start a page: under SDK 35 Robolectric's ActivityThread has no system context for
	 * the SDK-sandbox flag the launch reads, so the flag answers false as it does on a device without the sandbox.
	 * Call before the main screen is created.
	 */
	public static void allowHostedPages() {
		try {
			Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
			Field field = flags.getDeclaredField("FEATURE_FLAGS");
			field.setAccessible(true);
			final Object original = field.get(null);
			// A proxy here means an earlier call already installed it, so repeated calls never
			// wrap a proxy inside another.
			if (Proxy.isProxyClass(original.getClass()))
				return;
			Class<?> type = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			// Every method except the one flag is forwarded to the saved original, so all other
			// flags keep their values.
			field.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					(proxy, method, args) -> "sandboxActivitySdkBasedContext".equals(method.getName())
							? Boolean.FALSE : method.invoke(original, args)));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The page the main screen hosts under the id ("recommand", "survey", "vote"), with its parent set as a
	 * device sets it (Robolectric leaves it unset, so getParent() would be null).
	 */
	public static Activity page(NewMainActivity main, String id) {
		try {
			// manager is a private field of NewMainActivity, so it can only be read reflectively.
			Field field = NewMainActivity.class.getDeclaredField("manager");
			field.setAccessible(true);
			Activity page = ((LocalActivityManager) field.get(main)).getActivity(id);
			shadowOf(page).setParent(main);
			return page;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
