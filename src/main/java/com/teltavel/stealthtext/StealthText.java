/*
 * Screen where the user enters an address, amount and PIN, and sees the encrypted transaction text
 * rebuilt on every edit. updateEncryptedTxn reads the secret and client ID from default shared
 * preferences and writes CryptoUtil's result into txvTxn, or clears it. Send asks for
 * confirmation, rebuilds the text, and sends it as a multipart SMS to the number stored in
 * preferences. Broadcast receivers for the "sent" and "delivered" actions report results with
 * toasts. The two receiver fields, txn, sendToNumber and smsToastMessage are shared between the
 * click handler and those receivers.
 */
package com.teltavel.stealthtext;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity itself is the TextWatcher for all three input fields.
 */
public class StealthText extends Activity implements View.OnClickListener, TextWatcher
{
	EditText edtTo, edtAmount, edtPin;
	Button btnSend;
	TextView txvTxn;
	/**
	 * Set at send time; the local of the same name in onCreate does not assign it.
	 */
	String sendToNumber;
	String smsToastMessage;
	String txn;
	/**
	 * Kept so they can be unregistered before the next send and in onDestroy; null when none is
	 * registered.
	 */
	BroadcastReceiver sentReceiver, deliveredReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stealth_text);
		edtTo = findViewById(R.id.edtToAddress);
		edtAmount = findViewById(R.id.edtAmount);
		edtPin = findViewById(R.id.edtPin);
		txvTxn= findViewById(R.id.txvTxn);
		edtTo.addTextChangedListener(this);
		edtAmount.addTextChangedListener(this);
		edtPin.addTextChangedListener(this);

		PRNGFixes.apply();

		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String sendToNumber = SP.getString("sms_rcpt", "");
		String secret = SP.getString("secret", "");
		String clientId = SP.getString("client_id", "");



		// Any missing setting opens Preferences, but onCreate still continues and wires the send
		// button.
		if (sendToNumber.length()==0||secret.length()==0||clientId.length()==0){
			Intent i = new Intent(this, Preferences.class);
			startActivity(i);
		}
		btnSend=findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stealth_text, menu);
		return true;
	}

	@Override
	public void onClick(View src) {
		switch (src.getId()) {
			case R.id.btnSend:
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Confirm")
						.setMessage(String.format("Are you sure you want to send %s XST to address %s ?", edtAmount.getText().toString(), edtTo.getText().toString()))
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The dialog cannot be cancelled. It is dismissed only by the sent
								// receiver, by an empty txn, or by the exception path.
								final ProgressDialog ringProgressDialog = ProgressDialog.show(StealthText.this, "stealthtext", "Sending SMS ...", true);
								ringProgressDialog.setCancelable(false);
								// The text is rebuilt here so the sent text carries a new IV and
								// timestamp. If any input is empty, txvTxn is cleared and
								// nothing is sent.
								updateEncryptedTxn();
								txn=txvTxn.getText().toString();
								SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
								// Read at send time so that a number changed in Preferences after
								// onCreate is used.
								sendToNumber = SP.getString("sms_rcpt", "");
								smsToastMessage = "";
								// The dialog callback already runs on the UI thread, so this
								// Runnable runs at once, before the PIN is cleared below.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A send replaces the previous send's receivers, as
										// both share the same PendingIntents.
										unregisterReceivers();
										try {
											if (txn.length()>0){
												SmsManager sms = SmsManager.getDefault();
												// Splits the text into SMS-sized parts; one part is
												// returned when it fits.
												ArrayList<String> parts = sms.divideMessage(txn);

												Intent sentIntent=new Intent("sent");
												// Request code 0 with FLAG_UPDATE_CURRENT makes each
												// send reuse the same PendingIntent.
												PendingIntent sentPI= PendingIntent.getBroadcast(getApplicationContext(), 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
												Intent deliveryIntent=new Intent("delivered");

												PendingIntent deliverPI=PendingIntent.getBroadcast(getApplicationContext(), 0, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);

												sentReceiver=new BroadcastReceiver(){
													@Override
													public void onReceive(Context context, Intent intent) {
														// Result codes not listed here leave smsToastMessage
														// unchanged, so the toast shows the empty string set
														// at send start.
														switch(getResultCode())
														{
															case Activity.RESULT_OK:
																smsToastMessage="Sent";
																break;
															case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
																smsToastMessage="Transmission failed";
																break;
															case SmsManager.RESULT_ERROR_RADIO_OFF:
																smsToastMessage="Radio off";
																break;
															case SmsManager.RESULT_ERROR_NULL_PDU:
																smsToastMessage="No PDU defined";
																break;
															case SmsManager.RESULT_ERROR_NO_SERVICE:
																smsToastMessage="No service";
																break;
														}
														Toast.makeText(getApplicationContext(), smsToastMessage, Toast.LENGTH_LONG).show();
														ringProgressDialog.dismiss();
													}
												};
												registerReceiver(sentReceiver, new IntentFilter("sent"));
												deliveredReceiver=new BroadcastReceiver(){
													@Override
													public void onReceive(Context context, Intent intent) {
														smsToastMessage="Delivered";
														Toast.makeText(getApplicationContext(), smsToastMessage, Toast.LENGTH_LONG).show();
													}
												};
												registerReceiver(deliveredReceiver, new IntentFilter("delivered"));
												ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
												sentIntents.add(sentPI);
												ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
												deliveredIntents.add(deliverPI);
												// A null service-centre address means the default
												// one is used.
												sms.sendMultipartTextMessage(sendToNumber, null, parts , sentIntents, deliveredIntents);
											}
											else ringProgressDialog.dismiss();
										}
										catch (Exception e) {
											// Drops receivers registered before the failure so the
											// next send starts with none.
											unregisterReceivers();
											ringProgressDialog.dismiss();
											smsToastMessage="Exception occurred.";
											Toast.makeText(getApplicationContext(), smsToastMessage, Toast.LENGTH_LONG).show();
											e.printStackTrace();
										}
									}
								});
								// Clearing the PIN fires onTextChanged. updateEncryptedTxn then
								// sees an empty PIN and clears txvTxn.
								edtPin.setText("");
							}
						})
						.setNegativeButton("No", null).show();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases any receivers still registered so they do not outlive the activity.
		unregisterReceivers();
		super.onDestroy();
	}

	private void unregisterReceivers() {
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
		}
		if (deliveredReceiver != null) {
			unregisterReceiver(deliveredReceiver);
		}
		// Nulling both fields makes repeated calls harmless, since unregistering a receiver that
		// is not registered throws.
		sentReceiver = deliveredReceiver = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The item is matched by its title text, not by its ID.
		if (item.getTitle().equals("Settings")) {
			Intent i = new Intent(this, Preferences.class);
			startActivity(i);
		}
		else retVal = false;
		return retVal;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every keystroke in any field re-encrypts, so the shown text gets a new IV and timestamp
		// each time.
		updateEncryptedTxn();
	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	private void updateEncryptedTxn(){
		SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String secret = SP.getString("secret", "");
		String clientId = SP.getString("client_id", "");

		// All five values must be non-empty. Otherwise nothing is encrypted and the displayed text
		// is cleared.
		if ((clientId.length() <= 0) || (edtTo.getText().toString().length() <= 0) || (edtAmount.getText().toString().length() <= 0) || (secret.length() <= 0) || (edtPin.getText().toString().length() <= 0)) {
			txvTxn.setText("");
		}else{
			try {
				// On success the previous text is replaced; on an exception txvTxn keeps whatever
				// it showed before.
				txvTxn.setText(CryptoUtil.generateEncryptedTxn(clientId, edtTo.getText().toString(), edtAmount.getText().toString(), secret, edtPin.getText().toString()));
			}
			catch (Exception ex){
				Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
				ex.printStackTrace();
			}
		}
	}
}
