/*
 * Robolectric tests that feed QQ, Douyin and WeChat sign-in answers into the app, then check the
 * JavaScript calls recorded in JsLog.SENT or the latest toast. A QQ answer only reaches the page
 * once doLogin has named the page callback, and it arrives through MainActivity.onActivityResult
 * with request code 11101. A Douyin answer arrives as extras on a freshly built
 * DouYinEntryActivity, which then finishes itself. Results are posted, so the main looper is idled
 * before each check.
 */
package com.cyvobex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvobex.download.douyinapi.DouYinEntryActivity;
import com.cyvobex.download.qqapi.QqApiUtils;
import com.cyvobex.download.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** S8: sign-in results from the QQ, Douyin and WeChat services reach the page's callback. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // JsLog.SENT is static, so clearing it keeps one test's recorded calls from satisfying the
        // next test's asserts.
        JsLog.SENT.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent douyin(int type, int code) {
        return new Intent().putExtra("_douyin_type", type).putExtra("_douyin_error_code", code)
                .putExtra("_douyin_auth_code", "AUTH-123456").putExtra("_douyin_state", "userModule.dyLogin");
    }

    @Test
    public void signInResultsReachThePage() {
        // doLogin stores "userModule.qqLogin" as the callback that the later 11101 result is
        // forwarded to.
        new QqApiUtils("1101", main).doLogin("userModule.qqLogin");
        // access_token and openid become the two arguments of the page call, in that order;
        // expires_in does not appear in it.
        main.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("key_response",
                "{\"access_token\":\"TOKEN-123456\",\"expires_in\":\"7776000\",\"openid\":\"OPENID-654321\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JsLog.SENT.contains("javascript:userModule.qqLogin('TOKEN-123456','OPENID-654321')"));

        Activity dy = Robolectric.buildActivity(DouYinEntryActivity.class, douyin(2, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(JsLog.SENT.contains("javascript:userModule.dyLogin('AUTH-123456')"));
        // The entry activity finishes right after forwarding, so it never stays on screen.
        assertTrue(dy.isFinishing());
    }

    @Test
    public void failedSignInsTellTheUser() {
        // Nothing is forwarded while no QQ sign-in runs.
        main.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());

        QqApiUtils qq = new QqApiUtils("1101", main);
        qq.doLogin("userModule.qqLogin");
        shadowOf(Looper.getMainLooper()).idle();
        // The Robolectric host has no QQ app installed, so doLogin shows the not-installed toast,
        // yet the QQ handler still takes the 11101 results below.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("未安装"));
        main.onActivityResult(11101, Activity.RESULT_CANCELED, null);
        assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
        // A response without openid is refused with a toast, so both values are required before
        // anything reaches the page.
        main.onActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"access_token\":\"TOKEN-123456\"}"));
        assertEquals("必要信息获取失败", ShadowToast.getTextOfLatestToast());

        // Each row pairs a Douyin error code with the toast it must show; every code also ends the
        // activity.
        String[][] douyin = {{"-2", "操作已取消"}, {"-1", "未知错误"}, {"-3", "网络错误"}};
        for (String[] d : douyin) {
            Activity dy = Robolectric.buildActivity(DouYinEntryActivity.class, douyin(2, Integer.parseInt(d[0]))).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(d[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dy.isFinishing());
        }
        // An intent with no Douyin extras at all falls into its own error toast and still
        // finishes.
        Activity dy = Robolectric.buildActivity(DouYinEntryActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("抖音intent出错", ShadowToast.getTextOfLatestToast());
        assertTrue(dy.isFinishing());

        // A sign-in answer that does not come from WeChat is refused by its SDK.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "CODE-123456")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // No recorded call may carry the code, so a forged WeChat answer reaches neither the page
        // nor any callback.
        assertTrue(JsLog.SENT.stream().noneMatch(s -> s.contains("CODE-123456")));
    }
}
