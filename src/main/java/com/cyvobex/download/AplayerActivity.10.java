package com.cyvobex.download;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

//播放页
public class AplayerActivity extends ComponentActivity implements View.OnClickListener {
    private int interval;
    private String url = null, ftnbt, ftnCookie;
    private static boolean isHiding = false;
    private int nowHistoryState = 0;
    private boolean xlEnabled, enabled, barEnabled, hideBottomProgress = false, isInSeekBar = false;
    private SeekBar bottomSeekBar;
    private LinearLayout header_bar, loadingContainer, playBtn;
    private TextView playerMsg, set_db_close, set_db_open, set_jy_1, set_jy_2, set_jy_3;
    private final Handler handler;
    Runnable runnable;
    private final Handler barHandler;
    Runnable barRunnable;
    private final Handler xlHandler;
    Runnable xlRunnable;

    private void setHistoryState(int istate, boolean save) {
        nowHistoryState = istate;
        set_jy_1.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_jy_2.setTextColor(Color.parseColor("#CCFFFFFF"));
        set_jy_3.setTextColor(Color.parseColor("#CCFFFFFF"));
        if (istate == 0) {
            set_jy_1.setTextColor(Color.parseColor("#6bdddd"));
        } else if (istate == 1) {
            set_jy_2.setTextColor(Color.parseColor("#6bdddd"));
        } else {
            set_jy_3.setTextColor(Color.parseColor("#6bdddd"));
        }
        if (save) BaseTool.setConfigInt("historyState", istate);
    }

    private void setHideBottomProgress(boolean ishide, boolean save) {
        hideBottomProgress = ishide;
        if (!ishide) {
            set_db_open.setTextColor(Color.parseColor("#6bdddd"));
            set_db_close.setTextColor(Color.parseColor("#CCFFFFFF"));
            bottomSeekBar.setVisibility(View.VISIBLE);
        } else {
            set_db_open.setTextColor(Color.parseColor("#CCFFFFFF"));
            set_db_close.setTextColor(Color.parseColor("#6bdddd"));
            bottomSeekBar.setVisibility(View.GONE);
        }
        if (save) BaseTool.setConfigBoolean("hideBottomProgress", ishide);
    }

    private void sendUrlCode() {
        if (url.contains("&verno=") && url.contains("&g=") && url.contains("&f=")) {
            Uri tmpUri = Uri.parse(url);
            String userid = tmpUri.getQueryParameter("userid");
            if (userid == null || userid.length() < 2) {
                userid = tmpUri.getQueryParameter("ui");
            }
            String finalUserid = userid;
            new Thread(() -> {
                try {
                    int xlcode = BaseTool.getResponseCode(url);
                    String xlJson = "{\"url\":\"" + url + "\",\"userid\":\"" + finalUserid + "\",\"code\":\"" + xlcode + "\"}";
                    String msg = "{\"type\":\"bcls_sendUrlCode\",\"msg\":" + xlJson + "}";
                    requestUrlError(xlJson, msg);
                } catch (Exception e) {
                    Log.e("aplayer: ", "xlUrlStatusError");
                }
            }).start();
        } else if (url.contains("/ftn_handler/") && !ftnbt.isEmpty()) {
            new Thread(() -> {
                try {
                    int qqcode = BaseTool.getResponseCodeWithCookie(url, ftnCookie);
                    String qqJson = "{\"url\":\"" + url + "\",\"hash\":\"" + ftnbt + "\",\"code\":\"" + qqcode + "\"}";
                    String msg = "{\"type\":\"bcls_sendUrlCodeQq\",\"msg\":" + qqJson + "}";
                    requestUrlError(qqJson, msg);
                } catch (Exception e) {
                    Log.e("aplayer: ", "qqUrlStatusError");
                }
            }).start();
        }
    }

    private void requestUrlError(String xlJson, String msg) throws Exception {
        long timestamp = System.currentTimeMillis();
        Calendar beijingTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        beijingTime.setTimeInMillis(timestamp);
        int month_index = beijingTime.get(Calendar.MONTH) + 1;
        int dayOfMonth = beijingTime.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = beijingTime.get(Calendar.DAY_OF_WEEK);
        int xlw = (dayOfWeek != 1) ? (dayOfWeek - 1) : 7;
        int year = beijingTime.get(Calendar.YEAR);
        String str = BaseTool.getStrMD5(String.valueOf((year + month_index + dayOfMonth) * xlw));
        byte[] sm1 = str.substring(0, 24).getBytes(StandardCharsets.ISO_8859_1), sm2 = str.substring(24, 32).getBytes(StandardCharsets.ISO_8859_1);
        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        final SecretKeySpec secretKeySpec = new SecretKeySpec(sm1, "DESede");
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(sm2);
        cipher.init(1, secretKeySpec, ivParameterSpec);
        byte[] bytes = cipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
        String postMsg = Base64.encodeToString(bytes, Base64.NO_WRAP);
        String postMsg1 = "encrypt";
        if (postMsg.length() % 2 == 1) postMsg1 = "decrypt";
        postMsg1 = postMsg + postMsg1;
        String bridgeKey = AppContext.getInstance().mAppConfig.webBridge + "?k=" + BaseTool.getStrMD5(postMsg1);
        Request request = new Request.Builder()
                .url(bridgeKey)
                .header("protect-timestamp", String.valueOf(timestamp / 1000))
                .post(RequestBody.create(postMsg, MediaType.parse("text/plain; charset=utf-8")))
                .build();
        OkHttpClient xlClient = new OkHttpClient.Builder().readTimeout(8, TimeUnit.SECONDS).build();
        Call xlCall = xlClient.newCall(request);
        xlCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException {
            }
        });
    }

    private static AlphaAnimation fadeInAnimation(View v) {
        //淡入动画持续200ms
        Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(200);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return (AlphaAnimation) fadeInAnimation;
    }

    private static AlphaAnimation fadeOutAnimation(View v) {
        //淡出动画持续200ms
        Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(200);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
                isHiding = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return (AlphaAnimation) fadeOutAnimation;
    }

    private AnimationSet playBtnInAnimation(View v) {
        //播放按钮动画持续200ms
        AnimationSet enlargeAndFadeIn = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(200);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        enlargeAndFadeIn.addAnimation(scaleAnimation);
        enlargeAndFadeIn.addAnimation(alphaAnimation);
        enlargeAndFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(loadingContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return enlargeAndFadeIn;
    }

    private void showPlayerTip(String msg) {
        if (!AppContext.isFullScreen) loadingContainer.setVisibility(View.GONE);
        if (isInSeekBar)
            playBtn.setVisibility(View.GONE);
        else if (header_bar.getVisibility() == View.VISIBLE && !isHiding) {
            isHiding = true;
            hideBars();
        }
        playerMsg.setVisibility(View.VISIBLE);
        playerMsg.setText(msg);
    }

    private static String updateTextViewWithTimeFormat(int second) {
        int hh = second / 3600;
        int mm = second % 3600 / 60;
        int ss = second % 60;
        String strTemp;
        if (0 != hh) {
            strTemp = String.format(Locale.CHINA, "%02d:%02d:%02d", hh, mm, ss);
        } else {
            strTemp = String.format(Locale.CHINA, "%02d:%02d", mm, ss);
        }
        return strTemp;
    }

    private class notchInfo {
        public int lockBtnMarginStart;
        public int ctrlBarPaddingLeft;
        public int ctrlBarPaddingRight;
        public int NotchScreenHeight;
        public boolean isNotchScreen;
    }

    private class urlIdInfo {
        String urlTitle, cid, gcid;
    }

    public class SUBTITLECONFIG {
        public String SUBTITLE_FILE_NAME = "";
        public String SUBTITLE_CURLANG = "";
        public String AUDIO_TRACK_CURRENT = "";
    }

    private int scaleToProgress(float scale) {
        return (int) (((scale - 1.0f) / 2.0f) * 250);
    }

    private float progressToScale(int progress) {
        return (float) progress / 250 * 2.0f + 1.0f;
    }

    private void timmer(int time) {
        interval = time;
        enabled = time > 0;
        if (enabled) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time);
        }
    }

    private void barTimmer(int time) {
        barEnabled = time > 0;
        if (barEnabled) {
            barHandler.removeCallbacks(barRunnable);
            barHandler.postDelayed(barRunnable, time);
        }
    }

    private void xlTimmer(int time) {
        xlEnabled = time > 0;
        if (xlEnabled) {
            xlHandler.removeCallbacks(xlRunnable);
            xlHandler.postDelayed(xlRunnable, time);
        }
    }

    private static String bytesToHuman(long size) {
        if (size == 0) return "";
        if (size < 1024) return size + " b/s";
        // unit exponent in powers of 1024
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = "" + "kmgtpe".charAt(exp - 1);
        return String.format(Locale.CHINA, "%.2f %sb/s", (double) size / Math.pow(1024, exp), unit);
    }
}
