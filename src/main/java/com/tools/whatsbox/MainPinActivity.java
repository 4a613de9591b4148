/*
 * Runs a four-digit pin pad that either unlocks or sets a pin. To unlock, each complete entry is
 * compared with the pin stored under "pin". A match opens HomeActivity or, when the "open" extra
 * is whatsapp, closes the pin screen. With the "setup" extra, a first entry is held in older and a
 * second equal entry is saved. A dialog then leads to notifyAlert, which stores the lock state and
 * finishes, and then to back, which may open an email chooser holding the pin. The back key never
 * leaves the screen, since onBackPressed only logs.
 */
package com.tools.whatsbox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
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

public class MainPinActivity extends AppCompatActivity {

    PinLockView mPinLockView;
    EditText pin;
    String pinCode;
    String pinSaved;
    /**
     * setup comes from the launch intent. exit is set after the email chooser starts and is read
     * only in onCreate.
     */
    boolean setup, exit;
    TextView label;
    /**
     * Dialog choice read by back: 1 sends the pin by email, -1 declines, and 0 means no choice has
     * been made yet.
     */
    int nextAction = 0;
    String older;
    /**
     * True once a first setup entry is held in older, so that the next complete entry is treated
     * as its confirmation.
     */
    boolean twice;

    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(final String enteredPin) {
            pin.setText(enteredPin);

            // The stored pin is read again on each complete entry. In setup mode, an entry equal
            // to the current stored pin still takes this unlock path instead of the setup steps.
            pinCode = MyUtil.getString(MainPinActivity.this, "pin");
            if (pinCode.equals(enteredPin)) {
                // The null check comes first because the extra is absent on a normal launch.
                if (getIntent().getStringExtra("open") != null && getIntent().getStringExtra("open").equalsIgnoreCase("whatsapp")) {
                    Intent open = new Intent(getApplicationContext(), MainPinActivity.class);
                    open.putExtra("finish", true);
                    // CLEAR_TOP closes any activities above an existing pin screen in the task.
                    // The new instance sees the "finish" extra and closes itself in onCreate.
                    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(open);
                    finish();
                } else {
                    startActivity(new Intent(getBaseContext(), HomeActivity.class));
                    finish();
                }
            } else {
                if (!setup) {
                    label.setTextColor(Color.RED);
                    label.setText("Incorrect Pin");
                    label.invalidate();
                } else {
                    if (twice) {
                        // The pin is saved only when both entries match: 1234 then 1234 saves it,
                        // while 1234 then 4321 fails.
                        if (older.equals(enteredPin)) {
                            MyUtil.saveString(MainPinActivity.this, "pin", enteredPin);
                            // A whatsapp_locker launch skips setting "locked" here, because
                            // notifyAlert handles that mode.
                            if (!getIntent().getBooleanExtra("whatsapp_locker", false))
                                MyUtil.saveBoolean(MainPinActivity.this, "locked", true);
                            Toast.makeText(MainPinActivity.this, "Pincode saved!", Toast.LENGTH_SHORT).show();
                            new MaterialDialog.Builder(MainPinActivity.this)
                                    .title("Send Pincode")
                                    .content("Your security pin is saved. Would you like to send it to a email in case you forgot it, because there is no way you can retrieve it.")
                                    .positiveText("Yes Email It")
                                    .negativeText("No Need")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // Kept in a field because back builds the email text
                                            // from it after notifyAlert has run.
                                            pinSaved = enteredPin;
                                            nextAction = 1;
                                            notifyAlert(enteredPin);
                                        }
                                    })
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            nextAction = -1;
                                            notifyAlert(enteredPin);
                                        }
                                    })
                                    .show();
                        } else {
                            label.setTextColor(Color.RED);
                            label.setText("Pin confirmation failed");
                            label.invalidate();
                            // Clearing twice makes the next complete entry a new first entry
                            // rather than a second confirmation.
                            twice = false;
                        }
                    } else {
                        older = enteredPin;
                        // The pad is cleared so the confirmation starts from no digits.
                        mPinLockView.resetPinLockView();
                        pin.setText("");
                        label.setTextColor(Color.WHITE);
                        label.setText("Please enter your pin again to confirm");
                        label.invalidate();
                        twice = true;
                    }
                }
            }
        }

        @Override
        public void onEmpty() {
            pin.setText("");
            Log.e("Empty", "Pin empty");
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
            pin.setText(intermediatePin);
        }
    };


    /**
     * Not calling super keeps the back key from closing the screen. back also calls this method to
     * end the decline path without leaving.
     */
    @Override
    public void onBackPressed() {
        Log.d("Whatsapp", "Do not allow back!");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_pin);

        // finish() only schedules the close, so the view setup below still runs for the relaunched
        // instance.
        if (getIntent().getBooleanExtra("finish", false))
            finish();

        pin = (EditText) findViewById(R.id.pin);

        mPinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        // onComplete fires once four digits are in.
        mPinLockView.setPinLength(4);
        mPinLockView.setTextColor(Color.WHITE);

        mPinLockView.setPinLockListener(mPinLockListener);

        setup = getIntent().getBooleanExtra("setup", false);

        label = (TextView) findViewById(R.id.label);

        if (!setup)
            label.setText("Please enter your pin");

        if (exit)
            onBackPressed();
    }

    /**
     * Persists the lock for the chosen mode, finishes, then hands over to back. refCode is the
     * confirmed pin.
     */
    void notifyAlert(String refCode) {
        if (getIntent().getBooleanExtra("whatsapp_locker", false)) {
            // whatsapp_lock is written false, the service is started, and then it is written true,
            // in that order.
            MyUtil.saveBoolean(this, "whatsapp_lock", false);
            startService(new Intent(this, SaveMyAppsService.class));
            MyUtil.saveBoolean(this, "whatsapp_lock", true);
            Toast.makeText(this, "Enabled successfully!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The other mode writes "locked" and the pin straight into the private "APP"
            // preferences with a single apply.
            SharedPreferences.Editor edit = getSharedPreferences("APP", MODE_PRIVATE).edit();
            edit.putBoolean("locked", true);
            edit.putString("pin", refCode);
            edit.apply();
            finish();
        }

        // Runs after finish() because finish does not stop this method, so the email chooser can
        // still start.
        back();
    }

    void back() {
        if (nextAction == 1) {
            try {
                // The mailto URI has an empty address, so the recipient is chosen in the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Whatsapp Anti Spy Pincode");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Your Whatsapp Anti Spy pincode is " + pinSaved);
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (Exception e) {
                Log.e("Error", "No Sending app");
                Toast.makeText(this, "You will need an email client to send email to us", Toast.LENGTH_LONG).show();
            }
            exit = true;
        } else if (nextAction == -1)
            onBackPressed();
    }
}
