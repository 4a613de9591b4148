/*
 * Shows a four-digit pin pad that either checks an entered pin against the stored "pin" value or,
 * when started with the "setup" extra, takes a new pin twice and stores it when both entries
 * match. Both paths end in notifyAlert, which asks for an alert email address, saves it with the
 * notify checkbox in the "APP" preferences and writes it under "emails" in Firebase. nextAction,
 * set before notifyAlert, tells back() whether to open a mail chooser carrying the new pin (1) or
 * just close (-1). The exit flag set there makes onResume close the screen once the user returns
 * from the chooser.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.sql.Timestamp;

public class PinActivity extends AppCompatActivity {



    EditText pin;

    PinLockView mPinLockView;
    /**
     * Stays 0 until a pin path sets it; back() does nothing while it is 0.
     */
    int nextAction = 0;
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(final String enteredPin) {
            pin.setText(enteredPin);
            // The stored pin is read again on every completed entry, so a pin saved earlier in
            // this session is the one compared.
            pinCode = MyUtil.getString(PinActivity.this, "pin");
            // A match with the stored pin is accepted even in setup mode, which skips the
            // two-entry confirmation.
            if (pinCode.equals(enteredPin)) {
                nextAction = -1;
                notifyAlert();
            } else {
                // In check mode a wrong pin only changes the label; the pad is not reset here.
                if (!setup) {
                    label.setTextColor(Color.RED);
                    label.setText("Incorrect Pin");
                    label.invalidate();
                    return;
                }

                // twice is true once a first entry has been kept in older. For example, entering
                // 1234 and then 1234 saves it, while 1234 and then 4321 shows the failure and
                // clears twice, so the next full entry counts as a new first entry.
                if (twice) {
                    if (older.equals(enteredPin)) {
                        MyUtil.saveString(PinActivity.this, "pin", enteredPin);
                        Toast.makeText(PinActivity.this, "Pincode saved!", Toast.LENGTH_SHORT).show();
                        new MaterialDialog.Builder(PinActivity.this)
                                .title("Send Pincode")
                                .content("Your security pin is saved. Would you like to send it to a email in case you forgot it, because there is no way you can retrieve it.")

                                .positiveText("Yes Email It")
                                .negativeText("No Need")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Kept so back() can put the pin into the email body.
                                        pinSaved = enteredPin;
                                        nextAction = 1;
                                        notifyAlert();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        nextAction = -1;
                                        notifyAlert();
                                    }
                                }).show();


                    } else {
                        label.setTextColor(Color.RED);
                        label.setText("Pin confirmation failed");
                        label.invalidate();
                        twice = false;
                    }
                } else {
                    // The pad is reset so the confirming entry starts from zero digits.
                    older = enteredPin;
                    mPinLockView.resetPinLockView();
                    pin.setText("");
                    label.setTextColor(Color.WHITE);
                    label.setText("Please enter your pin again to confirm");
                    label.invalidate();
                    twice = true;
                }


            }
        }

        @Override
        public void onEmpty() {
            // Clears the mirrored text when the pad is emptied.
            pin.setText("");
            Log.e("Empty", "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermPin) {
            // Mirrors the partial pin into the EditText on each digit change.
            pin.setText(intermPin);
        }

    };
    String pinCode;
    boolean setup;
    boolean twice;
    TextView label;
    /**
     * First entry of a new pin, compared with the confirming entry.
     */
    String older;
    String pinSaved;
    /**
     * Set by back() after the mail chooser opens; onResume closes the screen when it is true.
     */
    boolean exit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin);
        getSupportActionBar().hide();

        pin = (EditText) findViewById(R.id.pin);
        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        // With length 4, onComplete fires as soon as the fourth digit is entered.
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(Color.WHITE);
        mPinLockView.setPinLockListener(mPinLockListener);
        // Without the extra, setup is false and the screen checks the pin instead of setting one.
        setup = getIntent().getBooleanExtra("setup", false);
        label = (TextView) findViewById(R.id.label);
        // In setup mode the label keeps the text from the layout until a first entry is made.
        if (!setup) {
            label.setText("Please enter your pin");
        }
        if (exit) {
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the mail chooser that back() opened: the screen closes.
        if (exit) {
            onBackPressed();
        }
    }

    void notifyAlert() {
        // Read only to pre-tick the checkbox with the last saved notify choice.
        SharedPreferences sp = getSharedPreferences("APP", MODE_PRIVATE);
        new MaterialDialog.Builder(this)
                .title("Notify in 30 mins")
                .content("Notify is a feature which updates you about any suspicious app install on your device, even you are away from your device using email. So please enter an email where you want to receive security alerts, we suggest you to enter an email which is not in the device.")
                .positiveText("Ok")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)

                .input(R.string.email, R.string.email_blank, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        SharedPreferences sp = getSharedPreferences("APP", MODE_PRIVATE);
                        SharedPreferences.Editor e = sp.edit();

                        // The checkbox state is stored as "notify", which pre-ticks the box next
                        // time.
                        e.putBoolean("notify", dialog.isPromptCheckBoxChecked());
                        e.putString("email", input.toString());
                        e.apply();

                        // derive a database key from the address by replacing its special characters
                        String emailKey = input.toString()
                                .replaceAll("@", "8")
                                .replaceAll("\\.", "08")
                                .replaceAll("-", "5")
                                .replaceAll("_", "0");
                        // Timestamp.toString gives a "yyyy-mm-dd hh:mm:ss.f" style string, stored
                        // as text under "date".
                        Timestamp time = new Timestamp(System.currentTimeMillis());
                        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

                        // Three separate writes under the same key node; "id" repeats the key
                        // itself.
                        reference.child("emails").child(emailKey).child("id").setValue(emailKey);
                        reference.child("emails").child(emailKey).child("email").setValue(input.toString());
                        reference.child("emails").child(emailKey).child("date").setValue(time.toString());
                        Toast.makeText(PinActivity.this, "Email saved successfully!", Toast.LENGTH_SHORT).show();
                        // Saving and cancelling both go to back(), so nextAction alone decides
                        // what happens next.
                        back();

                    }


                }).negativeText("cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        back();
                    }
                }).checkBoxPromptRes(R.string.enabled, sp.getBoolean("notify", false), null).show();
    }

    void back() {
        if (nextAction == 1) {
            try {
                // A mailto with an empty address leaves the recipient to the user in the chosen
                // mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "Whatsapp Anti Spy Pincode");
                intent.putExtra(Intent.EXTRA_TEXT, "Your Whatsapp Anti Spy pincode is " + pinSaved);
                startActivity(Intent.createChooser(intent,
                        "Send email..."));
            } catch (Exception e) {
                Log.e("Error", "No Sending app");
                Toast.makeText(this, "You will need an email client to send email to us", Toast.LENGTH_LONG).show();

            }
            // The screen is not closed here so the chooser can show; onResume closes it when the
            // user comes back.
            exit = true;
            return;
        }

        // Without an email to send, the screen closes at once.
        if (nextAction == -1) {
            onBackPressed();
        }
    }
}
