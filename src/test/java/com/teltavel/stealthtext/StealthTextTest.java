/*
 * Robolectric tests drive the app from its launcher entry, as a user would: settings() writes the
 * three preferences, launch() starts the activity, type() fills the form, and the assertions read
 * the on-screen payload or the SMS that ShadowSmsManager records. decrypt() rebuilds the AES-GCM
 * key from secret, PIN and IV, so each payload is checked by decrypting it, not by comparing
 * ciphertext. The send test checks the toast that each radio result code produces. The last test
 * checks the platform range in which PRNGFixes installs its provider.
 */
package com.teltavel.stealthtext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import phone.SmsService;

@RunWith(RobolectricTestRunner.class)
public class StealthTextTest {
	/**
	 * The application context that settings() writes through and that the PendingIntent sends in
	 * the send test use.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void registerPhoneSmsService() {
		// SmsManager looks up the "isms" service before a send, so it is registered before every
		// test. Clearing the recorded send stops an earlier test's message from reaching this
		// test's null check.
		SmsService.register();
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	private void settings(String smsRcpt, String secret, String clientId) {
		// commit() writes synchronously, so the activity launched next already sees these values.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sms_rcpt", smsRcpt)
				.putString("secret", secret).putString("client_id", clientId).commit();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity as a launcher does. */
	private StealthText launch() throws Exception {
		// The class comes from the manifest's launcher entry rather than being named, so the cast
		// to StealthText also checks which activity is the launcher.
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
		// A limit of 2 splits only at the first comma, so "client7,AbC..." gives the client id and
		// the whole Base64 body.
		String[] fields = payload.split(",", 2);
		assertEquals(clientId, fields[0]);
		byte[] data = Base64.decode(fields[1], Base64.DEFAULT);
		// The first IV_SIZE bytes are the IV and the rest is ciphertext plus the GCM tag. doFinal
		// checks that tag, so a wrong secret, PIN or IV throws rather than returning text.
		byte[] iv = Arrays.copyOf(data, CryptoUtil.IV_SIZE);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoUtil.SHAKD(secret, pin, iv), "AES"), new IvParameterSpec(iv));
		return new String(cipher.doFinal(data, iv.length, data.length - iv.length), "UTF-8");
	}

	/**
	 * Returns null when nothing was started. getNextStartedActivity consumes the intent it
	 * returns.
	 */
	private static Class<?> started(Activity activity) throws Exception {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : Class.forName(next.getComponent().getClassName());
	}

	@Test
	public void launcherOpensPreferencesWhileASettingIsEmpty() throws Exception {
		// Each case blanks one setting in turn. Any one empty value must send the launcher to
		// Preferences, and only the fully set case at the end stays put.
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
		// Taken before typing, so the timestamp inside the payload must fall between this value
		// and the time of the check.
		long before = System.currentTimeMillis();
		type(activity, "XaddrQ", "12.5", "4321");
		String[] plain = decrypt(payload(activity), "client7", "secret", "4321").split(",");
		assertEquals("XaddrQ", plain[0]);
		assertEquals("12.5", plain[1]);
		assertTrue(Long.parseLong(plain[2]) >= before && Long.parseLong(plain[2]) <= System.currentTimeMillis());

		((EditText) activity.findViewById(R.id.edtAmount)).setText("");
		// With the amount cleared the payload is empty, so incomplete input shows nothing to send.
		assertEquals("", payload(activity));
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

		// Setting the EditTextPreference saves client9 to the shared preferences. The next payload
		// must carry it, which shows the activity reads the setting again after launch.
		Preferences preferences = Robolectric.buildActivity(Preferences.class, next).setup().get();
		((EditTextPreference) preferences.findPreference("client_id")).setText("client9");
		type(activity, "XaddrQ", "3", "4321");
		decrypt(payload(activity), "client9", "secret", "4321");
	}

	private AlertDialog pressSend(Activity activity) {
		activity.findViewById(R.id.btnSend).performClick();
		// The click shows the confirmation, which is the latest AlertDialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sendAsksAndNoSendsNothing() throws Exception {
		settings("5550100", "secret", "client7");
		StealthText activity = launch();
		type(activity, "XaddrQ", "12.5", "4321");
		AlertDialog confirm = pressSend(activity);
		assertEquals("Are you sure you want to send 12.5 XST to address XaddrQ ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs any posted work so that a late send would be caught by the null check below.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertEquals("4321", ((EditText) activity.findViewById(R.id.edtPin)).getText().toString());
	}

	@Test
	public void yesSendsPayloadToRecipientAndRadioResultsShowToasts() throws Exception {
		settings("5550100", "secret", "client7");
		StealthText activity = launch();
		type(activity, "XaddrQ", "12.5", "4321");
		pressSend(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Yes opens a progress dialog that stays open until a sent result arrives.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5550100", sent.getDestinationAddress());
		// A long payload may be split into several parts. Joining them restores the text that
		// decrypt() expects.
		String plain = decrypt(String.join("", sent.getParts()), "client7", "secret", "4321");
		assertTrue(plain.startsWith("XaddrQ,12.5,"));
		assertEquals("", ((EditText) activity.findViewById(R.id.edtPin)).getText().toString());

		PendingIntent sentIntent = sent.getSentIntents().get(0);
		Object[][] results = {{SmsManager.RESULT_ERROR_GENERIC_FAILURE, "Transmission failed"},
				{SmsManager.RESULT_ERROR_RADIO_OFF, "Radio off"}, {SmsManager.RESULT_ERROR_NULL_PDU, "No PDU defined"},
				{SmsManager.RESULT_ERROR_NO_SERVICE, "No service"}, {Activity.RESULT_OK, "Sent"}};
		for (Object[] result : results) {
			// The code passed here reaches the app's receiver as its result code. Each of the five
			// codes must show its own toast and close the progress dialog.
			sentIntent.send(context, (Integer) result[0], null);
			ShadowLooper.idleMainLooper();
			assertEquals(result[1], ShadowToast.getTextOfLatestToast());
			assertFalse(progress.isShowing());
		}
		sent.getDeliveryIntents().get(0).send(context, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals("Delivered", ShadowToast.getTextOfLatestToast());

		// Yes again with the PIN cleared sends nothing and closes the progress dialog.
		pressSend(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// With the PIN empty, Yes only closes the dialog. The recorded send remains the same
		// object, so no new message went out.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertSame(sent, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

		// A new send replaces the receivers, so each result shows one toast; destroy releases them.
		((EditText) activity.findViewById(R.id.edtPin)).setText("4321");
		pressSend(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The count is taken after a second real send, which registers receivers again.
		int toasts = ShadowToast.shownToastCount();
		sentIntent.send(context, Activity.RESULT_OK, null);
		sent.getDeliveryIntents().get(0).send(context, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Exactly two more toasts, one for the sent result and one for the delivered result.
		// Duplicate receivers from the first send would have shown more.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		activity.onDestroy();
		sentIntent.send(context, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// After onDestroy the receivers are gone, so the same result shows no toast.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void prngFixOnlyOnApi16To18() throws Exception {
		Provider[] providers = Security.getProviders();
		// At the runner's default SDK level, launching must leave the provider list unchanged.
		launch();
		assertArrayEquals(providers, Security.getProviders());

		// Sets SDK_INT to JELLY_BEAN_MR2, the top of the range, so the next launch installs the
		// provider.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
		try {
			launch();
			assertEquals(providers.length + 1, Security.getProviders().length);
			PRNGFixes.apply();
			// A second apply() adds nothing, because insertProviderAt skips a provider name that
			// is already installed.
			assertEquals(providers.length + 1, Security.getProviders().length);
			SecureRandom random = new SecureRandom();
			// The inserted provider is first in the list, so a plain new SecureRandom() is served
			// by it.
			assertEquals(Security.getProviders()[0], random.getProvider());
			byte[] first = new byte[16], second = new byte[16];
			random.nextBytes(first);
			random.nextBytes(second);
			assertFalse(Arrays.equals(first, second));
		} finally {
			// Runs even when an assertion fails. It removes the provider and resets SDK_INT so
			// that later tests see the earlier global state.
			Security.removeProvider("UrandomPRNG");
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
	}
}
