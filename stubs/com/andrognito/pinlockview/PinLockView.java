// Stand-in for the pinlockview library's PinLockView: a keypad of Buttons, digits 1-9, 0 and a
// delete key ("DEL").
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Here a LinearLayout of Button rows, whose keys tests find by their text; the library's
 * PinLockView is a RecyclerView.
 */
public class PinLockView extends LinearLayout implements View.OnClickListener {

    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "DEL"};
    private final ArrayList<Button> keys = new ArrayList<>();
    private PinLockListener listener;
    private String pin = "";
    private int pinLength = 4;

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            Button key = new Button(context);
            key.setText(KEYS[i]);
            key.setBackgroundColor(Color.TRANSPARENT);
            key.setOnClickListener(this);
            if (KEYS[i].isEmpty())
                key.setVisibility(INVISIBLE);
            keys.add(key);
            row.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    public void onClick(View v) {
        String key = ((Button) v).getText().toString();
        if (key.equals("DEL")) {
            if (pin.isEmpty())
                return;
            pin = pin.substring(0, pin.length() - 1);
            if (pin.isEmpty()) {
                if (listener != null)
                    listener.onEmpty();
                return;
            }
        } else if (pin.length() < pinLength) {
            pin += key;
        } else {
            return;
        }
        if (listener != null) {
            listener.onPinChange(pin.length(), pin);
            if (pin.length() == pinLength)
                listener.onComplete(pin);
        }
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
    }

    public void setTextColor(int color) {
        for (Button key : keys)
            key.setTextColor(color);
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void resetPinLockView() {
        pin = "";
    }
}
