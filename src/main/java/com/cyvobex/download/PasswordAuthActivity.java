package com.cyvobex.download;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvobex.pinlockview.PinLockListener;
import com.cyvobex.pinlockview.PinLockView;

/**
 * The app's own PIN screen (BiometricAuthManager starts it for request 1001). It finishes with
 * RESULT_OK on the stored PIN; where none is stored yet, the PIN entered becomes the stored one.
 * The PIN is kept in the "permission" prefs (BaseTool.getMainConfigString) under "appPass".
 */
public class PasswordAuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_custom_pass);
        TextView tip = findViewById(R.id.profile_name);
        PinLockView pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.attachIndicatorDots(findViewById(R.id.indicator_dots));
        String savedPin = BaseTool.getMainConfigString("appPass");
        tip.setText(savedPin.isEmpty() ? "请设置密码" : "请输入密码");
        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {
                if (savedPin.isEmpty()) {
                    BaseTool.setMainConfigString("appPass", pin);
                } else if (!savedPin.equals(pin)) {
                    tip.setText("密码错误");
                    pinLockView.resetPinLockView();
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onEmpty() {
            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
            }
        });
    }
}
