/*
 * Chooses between the system biometric prompt, a device-credential prompt, the legacy lock-screen
 * confirmation and the app's own PasswordAuthActivity, based on API level and what the device has
 * set up. It reports the outcome through one AuthenticationCallback. The prompt paths call back
 * directly on the main executor. The lock-screen and custom-password paths start an activity for
 * result and park the callback in pendingCallback, so the host Activity must forward
 * onActivityResult to handleActivityResult. The Context must be an Activity, and a
 * FragmentActivity for any BiometricPrompt path; most failures fall back one step, ending at the
 * custom password screen.
 */
package com.cyvobex.download.configapi;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvobex.download.PasswordAuthActivity;

import java.util.concurrent.Executor;

/**
 * 生物识别认证管理器
 * 统一处理指纹/人脸/设备密码认证
 * 支持 Android 11 以下和 Android 11 及以上版本
 * 兼容 AndroidX Biometric 和 Android 原生 FingerprintManager
 */
public class BiometricAuthManager {

    /**
     * Shared by the lock-screen and custom-password activities, so handleActivityResult cannot
     * tell which of the two answered.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL = 1001;

    /**
     * 认证错误码扩展
     */
    public static final int ERROR_BIOMETRIC_NOT_AVAILABLE = 11;
    /**
     * onError receives these codes and BiometricPrompt's own error codes through the same
     * errorCode parameter.
     */
    public static final int ERROR_DEVICE_CREDENTIAL_NOT_AVAILABLE = 12;
    public static final int ERROR_USER_CANCELED = 13;

    private Context context;
    private BiometricPrompt biometricPrompt;
    private Executor executor;
    /**
     * Held only between starting a result activity and handleActivityResult; starting another
     * before the result arrives replaces it, and the earlier callback is then never called.
     */
    private AuthenticationCallback pendingCallback;

    public BiometricAuthManager(Context context) {
        this.context = context;
        // The main-thread executor makes BiometricPrompt callbacks run on the UI thread.
        this.executor = ContextCompat.getMainExecutor(context);
    }

    /**
     * 认证回调接口
     */
    public interface AuthenticationCallback {
        void onSuccess();
        void onFailed();
        void onError(int errorCode, String errorMessage);
    }

    /**
     * 认证能力枚举
     */
    public enum AuthCapability {
        UNKNOWN,                // 未知（尚未检测）
        BIOMETRIC_STRONG,       // 强生物识别（指纹/人脸）
        BIOMETRIC_WEAK,         // 弱生物识别（兼容模式）
        DEVICE_CREDENTIAL,      // 设备密码（PIN/图案/密码）
        BIOMETRIC_OR_DEVICE,    // 生物识别或设备密码
        NONE                    // 不支持任何认证
    }

    /**
     * 智能认证流程
     * 优先使用生物识别，如果不可用则使用设备密码，如果都不可用则使用自定义密码
     */
    public void smartAuthenticate(String title,
                                  String subtitle,
                                  boolean enableCustomFallback,
                                  AuthenticationCallback callback) {
        // 1. 检测设备能力
        AuthCapability capability = checkAuthCapability();

        // When true, the custom password screen is used no matter what the device supports.
        if (enableCustomFallback) {
            // 调用方要求使用自定义密码
           showCustomPasswordDialog(callback);
        } else {
            // 2. 根据能力选择认证方式
            switch (capability) {
                // BIOMETRIC_WEAK comes from the fingerprint check used on API 23 to 29; on API 30
                // and up, success is reported as BIOMETRIC_OR_DEVICE instead.
                case BIOMETRIC_STRONG:
                case BIOMETRIC_WEAK:
                    // 使用生物识别
                    authenticateWithBiometric(title, subtitle, false, callback);
                    break;

                case BIOMETRIC_OR_DEVICE:
                    // 生物识别或设备密码
                    authenticateWithBiometricOrDevice(title, subtitle, callback);
                    break;

                case DEVICE_CREDENTIAL:
                    // 仅使用设备密码
                    authenticateWithDeviceCredential(title, callback);
                    break;

                case NONE:
                default:
                    // 设备不支持任何认证，使用自定义密码
                    showCustomPasswordDialog(callback);
                    break;
            }
        }
    }

    /**
     * 检测设备认证能力
     */
    private AuthCapability checkAuthCapability() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 使用 BiometricManager API
            BiometricManager biometricManager = BiometricManager.from(context);
            // Asks for strong biometrics or device credential together, so success means at least
            // one is usable, not that a biometric is enrolled.
            int canAuthenticate = biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | 
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL);

            switch (canAuthenticate) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return AuthCapability.BIOMETRIC_OR_DEVICE;

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    // 生物识别不可用，检查设备密码
                    if (checkDeviceCredential()) {
                        return AuthCapability.DEVICE_CREDENTIAL;
                    }
                    return AuthCapability.NONE;

                // Any other status, such as hardware that is temporarily unavailable, maps to NONE
                // and so leads to the custom password screen.
                default:
                    return AuthCapability.NONE;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 - 10.0，使用兼容 API
            return checkLegacyAuthCapability();
        } else {
            // Android 6.0 以下，仅支持设备密码
            if (checkDeviceCredential()) {
                return AuthCapability.DEVICE_CREDENTIAL;
            }
            return AuthCapability.NONE;
        }
    }

    /**
     * 兼容旧版本的认证能力检测
     */
    private AuthCapability checkLegacyAuthCapability() {
        // 检查生物识别硬件
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = 
                    (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);

            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                // 检查是否已注册指纹
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    return AuthCapability.BIOMETRIC_WEAK;
                }
            }
        }

        // 降级到设备密码
        if (checkDeviceCredential()) {
            return AuthCapability.DEVICE_CREDENTIAL;
        }

        return AuthCapability.NONE;
    }

    /**
     * 检查是否设置了设备密码
     */
    private boolean checkDeviceCredential() {
        KeyguardManager keyguardManager = 
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardManager == null) {
            return false;
        }

        // isDeviceSecure needs API 23; older releases use isKeyguardSecure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        } else {
            return keyguardManager.isKeyguardSecure();
        }
    }

    /**
     * 使用生物识别认证
     */
    private void authenticateWithBiometric(String title,
                                          String subtitle,
                                          boolean allowDeviceCredential,
                                          AuthenticationCallback callback) {
        // Any exception while building or showing the prompt, such as a Context that is not a
        // FragmentActivity, drops to authenticateWithDeviceCredential.
        try {
            BiometricPrompt.PromptInfo.Builder promptInfoBuilder = 
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle);

            // A negative button is set only when device credential is not allowed, because the
            // prompt builder rejects a biometric-only prompt without one and rejects a negative
            // button alongside device credential.
            if (allowDeviceCredential) {
                // 允许使用设备密码作为互补选项
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    promptInfoBuilder.setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG |
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                } else {
                    promptInfoBuilder.setDeviceCredentialAllowed(true);
                }
            } else {
                // 仅使用生物识别
                promptInfoBuilder
                        .setNegativeButtonText("取消")
                        .setDescription("");
                
                // Android 11+ 使用 BIOMETRIC_STRONG 明确只允许生物识别
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    promptInfoBuilder.setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG);
                }
            }

            BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

            setupBiometricPrompt(callback);
            biometricPrompt.authenticate(promptInfo);

        } catch (Exception e) {
            // 生物识别失败，降级到设备密码
            authenticateWithDeviceCredential(title, callback);
        }
    }

    /**
     * 使用生物识别或设备密码认证
     */
    private void authenticateWithBiometricOrDevice(String title,
                                                   String subtitle,
                                                   AuthenticationCallback callback) {
        // Uses the same fallback as the biometric-only path: any exception goes to
        // authenticateWithDeviceCredential, which may end at the custom password screen.
        try {
            BiometricPrompt.PromptInfo.Builder promptInfoBuilder = 
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setDescription("");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                promptInfoBuilder.setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG |
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                // 低版本直接设置允许设备凭据
                promptInfoBuilder.setDeviceCredentialAllowed(true);
            }

            BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

            setupBiometricPrompt(callback);
            biometricPrompt.authenticate(promptInfo);

        } catch (Exception e) {
            // 失败降级到设备密码
            authenticateWithDeviceCredential(title, callback);
        }
    }

    /**
     * 使用系统设备密码认证
     */
    private void authenticateWithDeviceCredential(String description,
                                                  AuthenticationCallback callback) {
        // Without a secure lock screen there is nothing for the system to confirm, so the custom
        // password screen is used.
        if (!checkDeviceCredential()) {
            // 设备未设置密码，使用自定义密码
            showCustomPasswordDialog(callback);
            return;
        }

        // Android 11+ 优先使用BiometricPrompt的DEVICE_CREDENTIAL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A DEVICE_CREDENTIAL-only prompt is used only on API 30 and up; older releases use
            // the lock-screen confirmation intent.
            try {
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(description)
                        .setDescription("")
                        .setAllowedAuthenticators(
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();

                setupBiometricPrompt(callback);
                biometricPrompt.authenticate(promptInfo);
            } catch (Exception e) {
                e.printStackTrace();
                // 降级到传统密码确认
                showKeyguardAuth(description, callback);
            }
        } else {
            // Android 10及以下，使用传统密码确认
            showKeyguardAuth(description, callback);
        }
    }

    /**
     * 显示系统锁屏认证界面
     */
    @SuppressWarnings("deprecation")
    private void showKeyguardAuth(String description, AuthenticationCallback callback) {
        try {
            KeyguardManager keyguardManager = 
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (keyguardManager != null) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        description, null);

                // The intent is null when no secure lock screen is set, and the custom password
                // screen is used instead.
                if (intent != null) {
                    pendingCallback = callback;
                    // A Context that is not an Activity throws here, and the catch falls back to
                    // the custom password screen, which also casts to Activity.
                    Activity activity = (Activity) context;
                    activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL);
                } else {
                    // 降级到自定义密码
                    showCustomPasswordDialog(callback);
                }
            } else {
                // 降级到自定义密码
                showCustomPasswordDialog(callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 出错降级到自定义密码
            showCustomPasswordDialog(callback);
        }
    }

    /**
     * 初始化 BiometricPrompt
     */
    private void setupBiometricPrompt(AuthenticationCallback callback) {
        // Recreated on every authentication so that each prompt reports to its own callback; all
        // three results are delivered only to a non-null callback.
        biometricPrompt = new BiometricPrompt((FragmentActivity) context, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    // Cancellation, the negative button and lockouts all arrive here as
                    // BiometricPrompt error codes.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (callback != null) {
                            callback.onError(errorCode, errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    // Signals a rejected attempt while the prompt stays open, so onFailed can fire
                    // several times before onSuccess or onError.
                    @Override
                    public void onAuthenticationFailed() {
                        if (callback != null) {
                            callback.onFailed();
                        }
                    }
                });
    }

    /**
     * 显示自定义密码对话框
     */
    private void showCustomPasswordDialog(AuthenticationCallback callback) {
        // 启动自定义密码认证 Activity
        Intent intent = new Intent(context, PasswordAuthActivity.class);
        // Stored before launching so that handleActivityResult can deliver the result; the cast
        // requires an Activity.
        pendingCallback = callback;
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL);
    }

    /**
     * 处理设备密码确认结果（在 Activity 的 onActivityResult 中调用）
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, so the host may forward every result here.
        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIAL) {
            if (pendingCallback != null) {
                // Any result other than RESULT_OK is reported as ERROR_USER_CANCELED.
                if (resultCode == Activity.RESULT_OK) {
                    pendingCallback.onSuccess();
                } else {
                    pendingCallback.onError(ERROR_USER_CANCELED, "用户取消");
                }
                // Clearing the callback makes a repeated result for the same request a no-op.
                pendingCallback = null;
            }
        }
    }
}
