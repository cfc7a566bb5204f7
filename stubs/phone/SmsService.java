/*
 * Stand-in for the phone's "isms" system service (ISms), which a device has and Robolectric lacks.
 * It is not the app's code and not a working SMS service: it answers asBinder() and
 * getPreferredSmsSubscription(), which SmsManager asks for before a send, and gives the plain
 * default of its type to every other call. Robolectric's ShadowSmsManager records the send itself.
 */
package phone;

import android.os.Binder;
import com.android.internal.telephony.ISms;
import java.lang.reflect.Proxy;
import org.robolectric.shadows.ShadowServiceManager;

public final class SmsService {
	public static final int SUBSCRIPTION_ID = 1;

	private SmsService() {
	}

	/** Registers the stand-in as the "isms" service for the running test. */
	public static void register() {
		Binder binder = new Binder();
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (method.getName().equals("asBinder")) return binder;
					if (method.getName().equals("getPreferredSmsSubscription")) return SUBSCRIPTION_ID;
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					if (type == long.class) return 0L;
					return null;
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}
}
