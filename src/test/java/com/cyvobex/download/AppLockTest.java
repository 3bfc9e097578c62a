/*
 * Tests each route of the app lock by calling smartAuthenticate on the main screen's
 * biometricAuthManager under Robolectric. Shadows of the biometric, keyguard and fingerprint
 * services, plus the SDK level, decide which route is taken. lock makes the call and runs the main
 * looper. pinScreen follows a started PIN screen, types on its keypad and returns its result to
 * the main screen. Every callback is appended to events, so the assertions check both which
 * outcomes arrived and in what order.
 */
package com.cyvobex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvobex.download.configapi.BiometricAuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job L2: the app lock, smartAuthenticate from the main screen, each route to its result. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Callback outcomes in arrival order: success, failed, or error followed by its code.
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity main;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowBiometricManager biometrics() {
        return Shadow.extract(main.getSystemService(BiometricManager.class));
    }

    private void lock() {
        main.biometricAuthManager.smartAuthenticate("解锁", "验证身份", false, new BiometricAuthManager.AuthenticationCallback() {
            public void onSuccess() { events.add("success"); }
            public void onFailed() { events.add("failed"); }
            public void onError(int errorCode, String errorMessage) { events.add("error " + errorCode); }
        });
        // Runs work posted to the main looper, so the prompt or started screen exists before the
        // test inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the PIN screen the lock started, types the digits, and hands its result to the main screen if it finished. */
    private PasswordAuthActivity pinScreen(String... tries) {
        // Pops the next start request the main screen made. A request left unread here would be
        // returned to the next caller instead.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PasswordAuthActivity.class.getName(), request.getComponent().getClassName());
        PasswordAuthActivity pin = Robolectric.buildActivity(PasswordAuthActivity.class, request).setup().get();
        RecyclerView keypad = pin.findViewById(R.id.pin_lock_view);
        for (String digits : tries) {
            for (char c : digits.toCharArray()) {
                // Keypad adapter positions: digits 1 to 9 sit at 0 to 8 and digit 0 at 10. So '1'
                // gives 0, '9' gives 8 and '0' gives 10.
                int position = c == '0' ? 10 : c - '1';
                keypad.findViewHolderForAdapterPosition(position).itemView
                        .findViewById(com.cyvobex.pinlockview.R.id.button).performClick();
            }
        }
        // Only a finishing screen has set its result. Forwarding that result lets the main
        // screen's result handling call the callback, as in a real return.
        if (pin.isFinishing()) {
            shadowOf(main).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        }
        return pin;
    }

    @Test
    public void noPinYetTheScreenSetsOneAndUnlocks() {
        // With biometrics unavailable and no secure device set, the lock falls through to the
        // app's own PIN screen.
        biometrics().setCanAuthenticate(false);
        lock();
        pinScreen("1234");
        assertEquals(List.of("success"), events);
        // When no PIN is stored, the first PIN typed becomes appPass.
        assertEquals("1234", BaseTool.getMainConfigString("appPass"));
    }

    @Test
    public void wrongPinIsRefusedAndBackIsReportedAsCancel() {
        biometrics().setCanAuthenticate(false);
        BaseTool.setMainConfigString("appPass", "2580");
        lock();
        PasswordAuthActivity pin = pinScreen("1111");
        // A wrong PIN leaves the screen open with the error text and calls no callback.
        assertFalse(pin.isFinishing());
        assertEquals("密码错误", ((TextView) pin.findViewById(R.id.profile_name)).getText().toString());
        assertTrue(events.isEmpty());

        lock();
        pin = pinScreen("2580");
        assertTrue(pin.isFinishing());
        assertEquals(List.of("success"), events);

        // Cleared so the cancel check below sees only its own event.
        events.clear();
        lock();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled result with no data, as a back press gives, is reported as
        // ERROR_USER_CANCELED.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("error " + BiometricAuthManager.ERROR_USER_CANCELED), events);
    }

    @Test
    public void biometricOrDeviceCredentialPromptsAndReportsEachOutcome() {
        biometrics().setAuthenticatorType(
                BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        lock();
        assertEquals(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        // A failure does not end the session: it reports failed, and the success later in the same
        // session reports success.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed", "success"), events);
        // No PIN screen was started on this route.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deviceCredentialOnlyPromptsForTheDevicePassword() {
        biometrics().setCanAuthenticate(false);
        // No biometrics but a secure device leaves device credential as the only allowed
        // authenticator.
        shadowOf(main.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        lock();
        assertEquals(BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                ShadowBiometricPrompt.getCurrentPrompt().getAllowedAuthenticators());
        // The prompt's error code reaches the callback unchanged.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "取消");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error " + BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED), events);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void enrolledFingerprintBeforeAndroid11PromptsForBiometricOnly() {
        FingerprintManager fingerprints = (FingerprintManager) main.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        int sdk = Build.VERSION.SDK_INT;
        // Android 10 is forced only for the call. The real level is restored in finally, even if
        // lock throws, so the assertions and any later code see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            lock();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A prompt that does not allow device credential carries a negative button, so its text
        // shows that the biometric-only prompt was built.
        assertEquals("取消", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success"), events);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
