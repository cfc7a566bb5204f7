package com.teltavel.stealthtext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StealthTextTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void settings(String smsRcpt, String secret, String clientId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sms_rcpt", smsRcpt)
				.putString("secret", secret).putString("client_id", clientId).commit();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as a launcher does. */
	private StealthText launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (StealthText) Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity activity, String address, String amount, String pin) {
		((EditText) activity.findViewById(R.id.edtToAddress)).setText(address);
		((EditText) activity.findViewById(R.id.edtAmount)).setText(amount);
		((EditText) activity.findViewById(R.id.edtPin)).setText(pin);
	}

	private static String payload(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txvTxn)).getText().toString();
	}

	/** Checks the client id and returns the decrypted "address,amount,millis". */
	private static String decrypt(String payload, String clientId, String secret, String pin) throws Exception {
		String[] fields = payload.split(",", 2);
		assertEquals(clientId, fields[0]);
		byte[] data = Base64.decode(fields[1], Base64.DEFAULT);
		byte[] iv = Arrays.copyOf(data, CryptoUtil.IV_SIZE);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoUtil.SHAKD(secret, pin, iv), "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(data, iv.length, data.length - iv.length), "UTF-8");
	}

	private static Class<?> started(Activity activity) throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	@Test
	public void launcherOpensPreferencesWhileASettingIsEmpty() throws Exception {
		String[][] cases = {{"", "s", "c"}, {"5550100", "", "c"}, {"5550100", "s", ""}};
		for (String[] c : cases) {
			settings(c[0], c[1], c[2]);
			assertEquals(Preferences.class, started(launch()));
		}
		settings("5550100", "s", "c");
		assertNull(started(launch()));
	}

	@Test
	public void typingShowsPayloadThatDecryptsToAddressAmountAndTime() throws Exception {
		settings("5550100", "secret", "client7");
		StealthText activity = launch();
		long before = System.currentTimeMillis();
		type(activity, "XaddrQ", "12.5", "4321");
		String[] plain = decrypt(payload(activity), "client7", "secret", "4321").split(",");
		assertEquals("XaddrQ", plain[0]);
		assertEquals("12.5", plain[1]);
		assertTrue(Long.parseLong(plain[2]) >= before && Long.parseLong(plain[2]) <= System.currentTimeMillis());

		String shown = payload(activity);
		((EditText) activity.findViewById(R.id.edtAmount)).setText("");
		assertEquals(shown, payload(activity));
	}

	@Test
	public void settingsMenuOpensPreferencesWhoseValuesAreUsed() throws Exception {
		settings("5550100", "secret", "client7");
		StealthText activity = launch();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Settings", item.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(item));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());

		Preferences preferences = Robolectric.buildActivity(Preferences.class, next).setup().get();
		((EditTextPreference) preferences.findPreference("client_id")).setText("client9");
		type(activity, "XaddrQ", "3", "4321");
		decrypt(payload(activity), "client9", "secret", "4321");
	}

	@Test
	public void prngFixOnlyOnApi16To18() throws Exception {
		Provider[] providers = Security.getProviders();
		launch();
		assertArrayEquals(providers, Security.getProviders());

		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try {
			launch();
			assertEquals(providers.length + 1, Security.getProviders().length);
			PRNGFixes.apply();
			assertEquals(providers.length + 1, Security.getProviders().length);
			SecureRandom random = new SecureRandom();
			assertEquals(Security.getProviders()[0], random.getProvider());
			byte[] first = new byte[16], second = new byte[16];
			random.nextBytes(first);
			random.nextBytes(second);
			assertFalse(Arrays.equals(first, second));
		} finally {
			Security.removeProvider(Security.getProviders()[0].getName());
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}
}
