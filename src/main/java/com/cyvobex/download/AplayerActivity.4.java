package com.cyvobex.download;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.veltato.APlayerAndroid;
import com.cyvobex.download.configapi.CustomAdapter;
import com.kongzue.dialogx.dialogs.CustomDialog;
import com.kongzue.dialogx.dialogs.WaitDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Player screen around APlayerAndroid. Seek, decoder switching, subtitle, info and recording
 * actions check videoOpenSuccess or read the player's live config, so they only make sense while
 * media is open.
 */
public class AplayerActivity extends ComponentActivity implements View.OnClickListener {
    private int width, height, realWidth, realHeight;
    private LinearLayout recordingBtn, recordContaner, setContainer, videoInfoContainer, hdrbackground, hdrbackground_hdr;
    private TextView hdrbackground_hdr_text;
    private ValueAnimator recordAnimator;
    private ListView cc_list;
    private TextView set_hm_ys, set_hm_43, set_hm_169;
    private boolean useYJJM, YJJMFAIL;
    public Map<String, String> isoCodeMapPrimary, isoCodeMapSecondary, countryToChinese;
    /**
     * nowKjState is the seek step in seconds; back15press and go15press multiply it by 1000 to get
     * milliseconds. hmSet holds 0, 1 or 2 as used by playerHmSet.
     */
    private int nowKjState, hmSet, playerDecoder, nowPosition;
    /**
     * videoOpenSuccess gates seeking and decoder switching; setYJJM clears it before closing the
     * player.
     */
    private boolean isNowHDRPlay, isRecord, is_display_support_hdr, hdrFirstPre, videoOpenSuccess;
    private APlayerAndroid aPlayer;
    private String ftnCookie;
    private SUBTITLECONFIG subtitleConfig;

    // FTN url parser
    private String parseWyUrl(String filesUrl) {
        // Build the redirect download url from the cookie key and the ftn url
        String cookie = ftnCookie.replaceAll("(?i)FTN5K=", "").trim();

        // Both replace calls act on every occurrence, so any other "https" in the url is also
        // turned into "http".
        String prefix = filesUrl.replace("weiyun", "ftn.qq").replace("https", "http");
        // The fixed prefix is kept as bytes. The cookie value and the rewritten url are appended
        // after it as they are, and a null ftnCookie fails before this line.
        return new String(new byte[]{104, 116, 116, 112, 115, 58, 47, 47, 101, 120, 109, 97, 105, 108, 46, 113, 113, 46, 99, 111, 109, 47, 99, 103, 105, 45, 98, 105, 110, 47, 102, 116, 110, 69, 120, 115, 95, 100, 111, 119, 110, 108, 111, 97, 100, 63, 97, 99, 116, 105, 111, 110, 61, 114, 101, 100, 105, 114, 101, 99, 116, 38, 107, 101, 121, 61}) + cookie + "&url=" + prefix;
    }

    /**
     * Switching the decoder is only allowed on open media. The preference is saved even though the
     * player is closed right after.
     */
    private void setYJJM(boolean set) {
        if (videoOpenSuccess) {
            useYJJM = set;
            BaseTool.setConfigBoolean("useYJJM", set);

            // Remember nowPosition
            nowPosition = aPlayer.getPosition();

            // Name, current subtitle index and audio track are read before close(), while the
            // player still holds this media.
            subtitleConfig.SUBTITLE_FILE_NAME = aPlayer.getConfig(503);//获取名字
            subtitleConfig.SUBTITLE_CURLANG = aPlayer.getConfig(506);//获取先前的字
            subtitleConfig.AUDIO_TRACK_CURRENT = aPlayer.getConfig(403);//获取先前的音轨

            hdrbackground_hdr.setVisibility(View.VISIBLE);
            hdrbackground_hdr_text.setText(set ? "开启中..." : "关闭中...");
            hdrbackground.setVisibility(View.VISIBLE);
            //rebuild player
            videoOpenSuccess = false;
            isNowHDRPlay = false;
            hdrFirstPre = false;
            // 2 selects the hardware path when enabled, otherwise 1.
            playerDecoder = set ? 2 : 1;
            aPlayer.close();

            startSlideOutAnimation(setContainer, false);
        } else {
            BaseTool.showNormalToast("媒体尚未准备就绪");
        }
    }

    private void back15press() {
        if (!videoOpenSuccess) return;
        // Example: nowKjState 15 at position 40000 ms gives a target of 25000 ms.
        int difference = nowKjState * 1000, nowDuration = aPlayer.getPosition();
        // Targets at or below zero are ignored rather than clamped, so a seek back near the start
        // does nothing.
        if (nowDuration - difference > 0) {
            // When this flag is set, the seek only happens if the web view's script result
            // contains the success marker. Otherwise the configured error tip is shown.
            if (AppContext.getInstance().userAplayerState.m_player_position_v) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), (value) -> {
                    if (value.contains(getString(R.string.UvSuccess))) {
                        aPlayer.setPosition(nowDuration - difference, false);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            } else {
                aPlayer.setPosition(nowDuration - difference, false);
            }

        }
    }

    private void go15press() {
        if (!videoOpenSuccess) return;
        int difference = nowKjState * 1000, nowDuration = aPlayer.getPosition(), allDuration = aPlayer.getDuration();
        // The target must be strictly before the end; a step that would reach or pass the duration
        // is dropped.
        if (nowDuration + difference < allDuration) {
            if (AppContext.getInstance().userAplayerState.m_player_position_v) {
                AppContext.getInstance().getWebActivity().runOnUiThread(() -> AppContext.getInstance().getWebView().evaluateJavascript(getString(R.string.getUvState), (value) -> {
                    if (value.contains(getString(R.string.UvSuccess))) {
                        aPlayer.setPosition(nowDuration + difference, false);
                    } else {
                        BaseTool.showErrorVToast(AppContext.getInstance().userAplayerState.m_player_error_tip);
                    }
                }));
            } else {
                aPlayer.setPosition(nowDuration + difference, false);
            }
        }
    }

    private void recordSuccess(final String recorderPath) {
        int record_width = aPlayer.getVideoWidth(), record_height = aPlayer.getVideoHeight(), thumbnailWidth = record_width, thumbnailHeight = record_height;
        final int bg_width = 100;
        // Only height triggers scaling. Width follows the aspect ratio in integer math, e.g.
        // 1920x1080 gives 100*1920/1080 = 177 by 100. A taller-than-wide frame under 100 px high
        // is kept at full size.
        if (thumbnailHeight > bg_width) {
            thumbnailWidth = 100 * record_width / record_height;
            thumbnailHeight = bg_width;
        }
        try {
            APlayerAndroid.MediaInfo mediaInfo = APlayerAndroid.parseThumbnail(recorderPath, 0L, thumbnailWidth, thumbnailHeight);
            if (mediaInfo != null) {
                final Bitmap bitMap = mediaInfo.bitMap;
                if (bitMap != null) {
                    // Playback is paused while the result dialog is shown; the positive button
                    // restores the bars.
                    aPlayer.pause();
                    CustomDialog.show(new OnBindView<CustomDialog>(R.layout.item_record_success) {
                        @Override
                        public void onBind(CustomDialog dialog, View v) {
                            ImageView tumbnailimg = v.findViewById(R.id.tumbnail_record);
                            tumbnailimg.setImageBitmap(bitMap);

                            TextView txt = v.findViewById(R.id.txt_dialog_title);
                            txt.setText(recorderPath);

                            v.findViewById(R.id.btn_selectPositive).setOnClickListener(v1 -> {
                                dialog.dismiss();
                                endRecordShowBar();
                            });
                            v.findViewById(R.id.btn_selectNegative).setOnClickListener(v12 -> {
                                // Width and height 0 keep the recording's own size; this dialog is
                                // dismissed by transToGif once conversion starts.
                                transToGif(recorderPath, dialog, 0, 0, 100);
                            });
                            v.findViewById(R.id.btn_selectOther).setOnClickListener(v13 -> {
                                dialog.dismiss();
                                if (BaseTool.deleteFile(recorderPath)) {
                                    BaseTool.showNormalToast("录制文件已删除");
                                } else {
                                    BaseTool.showNormalToast("录制文件不存在");
                                }
                            });

                            v.findViewById(R.id.gifSet).setOnClickListener(v14 -> {
                                APlayerAndroid.MediaInfo.BitMapInfo bitmapinfo = mediaInfo.bitmapInfo;
                                gifSet(bitmapinfo, record_width, record_height, recorderPath, dialog);
                            });
                        }
                    });
                } else {
                    BaseTool.showNormalToast("位图获取失败");
                }
            } else {
                BaseTool.showNormalToast("录制信息获取失败");
            }
        } catch (Exception e) {
            BaseTool.showNormalToast("录制信息获取错误");
        }
    }

    @SuppressWarnings("unchecked")
    private void showVideoInfo() {
        setContainer.setVisibility(View.GONE);
        try {
            //设备
            ((TextView) findViewById(R.id.videoInfoDeviceWith)).setText(AppContext.isFullScreen ? (realWidth + "*" + realHeight) : (width + "*" + height));//屏幕分辨率
            ((TextView) findViewById(R.id.videoInfoDeviceYJJM)).setText(useYJJM ? (aPlayer.getConfig(230).equals("1") ? "支持" : "不支持") : (YJJMFAIL ? "不支持" : "未开启"));//硬解码
            ((TextView) findViewById(R.id.videoInfoDeviceHDR)).setText(is_display_support_hdr ? "支持" : "不支持");//HDR
            ((TextView) findViewById(R.id.videoInfoDeviceDolby)).setText(aPlayer.getConfig(450).equals("1") ? "支持" : "不支持");//Dolby

            //视频
            APlayerAndroid.StatisticsInfo statisticsInfo = aPlayer.getStatisticsInfo();
            // Any missing key makes map.get return null, and the resulting exception is caught
            // below and reported as a single failure toast.
            Map<String, String> map = (Map<String, String>) statisticsInfo.map;//统计信息
            ((TextView) findViewById(R.id.videoInfoVideoWidth)).setText(map.get("APlayer_width") + "*" + map.get("APlayer_height"));//分辨率
            ((TextView) findViewById(R.id.videoInfoVideoHDR)).setText(map.get("APlayer_IsHdrVideo").equals("true") ? "是" : "否");//HDR
            ((TextView) findViewById(R.id.videoInfoVideoDolby)).setText(map.get("APlayer_is_dolby_vision").equals("1") ? "是" : "否");//Dolby
            ((TextView) findViewById(R.id.videoInfoVideoYJJM)).setText(map.get("APlayer_use_hardware").equals("1") ? "硬解" : "软解");//解码
            ((TextView) findViewById(R.id.videoInfoVideoBM)).setText(map.get("APlayer_videoCodecName").toUpperCase());//视频编码
            ((TextView) findViewById(R.id.videoInfoVideoLX)).setText(map.get("APlayer_containerName").toUpperCase());//容器
            ((TextView) findViewById(R.id.videoInfoVideoYPBM)).setText(map.get("APlayer_audioCodecName").toUpperCase());//音频
            ((TextView) findViewById(R.id.videoInfoVideoPJZL)).setText(statisticsInfo.videoFrameRate + " FPS");//帧率
            ((TextView) findViewById(R.id.videoInfoVideoZMBM)).setText(map.get("APlayer_subtitleCodecName").isEmpty() ? "无" : map.get("APlayer_subtitleCodecName").toUpperCase());

            //时长
            int total_duration = Integer.parseInt(map.get("APlayer_duration")) / 1000;
            ((TextView) findViewById(R.id.videoInfoVideoSC)).setText(updateTextViewWithTimeFormat(total_duration));

            startSlideInAnimation(videoInfoContainer);
        } catch (Exception e) {
            BaseTool.showNormalToast("视频信息获取失败");
        }
    }

    private void endRecordShowBar() {
        showBars();
        barTimmer(5000);
    }

    private void gifSet(final APlayerAndroid.MediaInfo.BitMapInfo bitMapInfo, final int record_width, final int record_height, final String path, final CustomDialog setDialog) {
        //gif质量设置
        CustomDialog.show(new OnBindView<CustomDialog>(R.layout.item_record_set) {
            @Override
            public void onBind(CustomDialog dialog, View v) {
                final int width = bitMapInfo.width, height = bitMapInfo.height;

                // lower
                if (!(width >= record_width) && !(height >= record_height)) {
                    TextView lower5 = (TextView) v.findViewById(R.id.lower_5);
                    TextView lower10 = (TextView) v.findViewById(R.id.lower_10);

                    lower5.setTextColor(Color.parseColor("#2196F3"));
                    lower10.setTextColor(Color.parseColor("#2196F3"));
                    lower5.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width, height, 200);
                    });

                    lower10.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width, height, 100);
                    });
                }

                // high
                if (!(width * 5 >= record_width) && !(height * 5 >= record_height)) {
                    TextView height5 = (TextView) v.findViewById(R.id.high_5);
                    TextView height10 = v.findViewById(R.id.high_10);
                    height5.setTextColor(Color.parseColor("#2196F3"));
                    height10.setTextColor(Color.parseColor("#2196F3"));
                    height5.setOnClickListener(v1 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width * 5, height * 5, 200);
                    });
                    height10.setOnClickListener(v2 -> {
                        setDialog.dismiss();
                        transToGif(path, dialog, width * 5, height * 5, 100);
                    });
                }

                //cancel
                v.findViewById(R.id.record_set_return).setOnClickListener(view -> dialog.dismiss());

                //middle
                v.findViewById(R.id.middle_5).setOnClickListener(view -> {
                    setDialog.dismiss();
                    // 0 by 0 means no size is set, so the GIF keeps the recording's size. The same
                    // holds for the higher buttons, which pass the recording's own size
                    // explicitly.
                    transToGif(path, dialog, 0, 0, 200);
                });
                v.findViewById(R.id.middle_10).setOnClickListener(view -> {
                    setDialog.dismiss();
                    transToGif(path, dialog, 0, 0, 100);
                });

                //higher
                v.findViewById(R.id.higher_5).setOnClickListener(v1 -> {
                    setDialog.dismiss();
                    transToGif(path, dialog, record_width, record_height, 200);
                });
                v.findViewById(R.id.higher_10).setOnClickListener(v12 -> {
                    setDialog.dismiss();
                    transToGif(path, dialog, record_width, record_height, 100);
                });
            }
        });
    }

    private void transToGif(final String path, final CustomDialog dialog, final int width, final int height, final int gifDelay) {
        // Conversion setup runs off the UI thread; any exception during setup closes the wait
        // dialog and reports failure.
        new Thread(() -> {
            try {
                APlayerAndroid.Recorder recorder1 = new APlayerAndroid.Recorder();
                // The timestamp has one-second resolution, so two conversions started in the same
                // second map to the same file name.
                final String gifname = AppContext.getInstance().getRecordPath() + "GIFrecorder" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(System.currentTimeMillis())) + ".gif";
                recorder1.setRecordType(2);
                recorder1.setGifDelayTime(gifDelay);
                // A size is applied only when both sides are positive; any zero or negative value
                // keeps the source size.
                if (width > 0 && height > 0) recorder1.setVideoSize(width, height);
                recorder1.record(path, gifname);
                dialog.dismiss();

                WaitDialog.show("转换中").setOnBackPressedListener(waitDialog -> {
                    WaitDialog.dismiss();
                    return false;
                });
                recorder1.setOnRecordEndListener((result, extra) -> {
                    WaitDialog.dismiss();
                    // Only result 1 counts as success; every other value is reported as a failed
                    // conversion.
                    if (result == 1) {
                        BaseTool.showNormalToast("保存至" + gifname);
                    } else {
                        BaseTool.showNormalToast("转换失败");
                    }
                    try {
                        endRecordShowBar();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            } catch (Exception e) {
                WaitDialog.dismiss();
                BaseTool.showNormalToast("转换失败");
            }
        }).start();
    }

    private void endRecord() {
        isRecord = false;
        recordContaner.setVisibility(View.GONE);
        recordingBtn.setVisibility(View.GONE);
        // The animator is cancelled only when it exists and is running; calling endRecord twice is
        // harmless.
        if (recordAnimator != null && recordAnimator.isRunning()) {
            recordAnimator.cancel();
        }
    }

    private void autoChineseCc() {
        String list = aPlayer.getConfig(505);//获取列表
        String[] subtileArr = list.split(";");//获取数组
        // An empty list splits into one empty entry, so nothing is chosen. With a single track no
        // switch is made either.
        if (subtileArr.length > 1) {//至少两个
            int u = 0;
            for (String subtile : subtileArr) {
                String subLower = subtile.toLowerCase();
                // Matching is by substring, so the first entry containing any of these fragments
                // anywhere wins, and later Chinese entries are never considered.
                if (subLower.contains("chi") || subLower.contains("chs") || subLower.contains("zh") || subLower.contains("cht") || subLower.contains("cantonese")) {
                    aPlayer.setConfig(506, "" + u);
                    break;
                }
                u++;
            }
        }
    }

    /**
     * Lookup order is primary map, then secondary, then country map. "unknown" becomes the
     * audio-track label when internal > 0, otherwise the subtitle label. Anything else comes back
     * lowercased.
     */
    private String LanguageCodeISO639(String code, int internal) {
        String code_lower = code.toLowerCase();
        if (isoCodeMapPrimary.containsKey(code_lower)) {
            return isoCodeMapPrimary.get(code_lower);
        } else if (isoCodeMapSecondary.containsKey(code_lower)) {
            return isoCodeMapSecondary.get(code_lower);
        } else if (countryToChinese.containsKey(code_lower)) {
            return countryToChinese.get(code_lower);
        } else if (code_lower.equals("unknown")) {
            return internal > 0 ? "音轨" : "字幕";
        }
        return code_lower;
    }

    private boolean isDownloadApp(String url) {
        return !url.contains("xunlei") && (url.contains("down") || url.contains("xiazai") || url.contains("xzai") || url.contains("shuofeng") || url.contains("slrrthi") || url.contains("yfoo") || url.toLowerCase().contains("cloud"));
    }

    private void readCcList(boolean setStart) {
        String list = aPlayer.getConfig(505);
        // Parentheses become brackets before splitting, so the bracket form is what reaches the
        // list rows.
        list = list.replace("(", "[").replace(")", "]");
        if (!list.equals("")) {
            cc_list.setVisibility(View.VISIBLE);
            findViewById(R.id.noneCcList).setVisibility(View.GONE);
            List<String> myDataList = new ArrayList<>();
            String[] subtileArr = list.split(";");
            for (String l : subtileArr) {
                // Entries starting with "/" are local file paths and show only the last path
                // segment.
                if (l.startsWith("/")) {
                    String[] templArr = l.split("/");
                    myDataList.add("[本地字幕] - " + templArr[templArr.length - 1]);
                } else {
                    // Other entries must contain at least one comma; the first field is the
                    // language, the second a title, and a missing second field throws.
                    String[] templArr = l.split(",");
                    myDataList.add("[ " + LanguageCodeISO639(templArr[0], 0) + " ] - " + LanguageCodeISO639(templArr[1], 0));
                }
            }
            // The current index from config 506 must be numeric for parseInt, and it marks the
            // selected row.
            CustomAdapter adapter = new CustomAdapter(this, R.layout.item_speed, myDataList, Integer.parseInt(aPlayer.getConfig(506)));
            cc_list.setAdapter(adapter);
            cc_list.setOnItemClickListener((av, v, pos, id) -> {
                adapter.setSelected(pos);
                adapter.notifyDataSetChanged();
                aPlayer.setConfig(506, "" + pos);
                BaseTool.showNormalToast("字幕切换成功");
            });
            // Scrolling to the end only happens when the last row is a local subtitle.
            if (setStart && myDataList.get(adapter.getCount() - 1).startsWith("[本地")) {
                cc_list.setSelection(adapter.getCount() - 1);//如果有本地字幕,理论上是最后一行
            }
        } else {
            cc_list.setVisibility(View.GONE);
            findViewById(R.id.noneCcList).setVisibility(View.VISIBLE);
        }
    }

    private void playerHmSet(int set) {
        hmSet = set;
        set_hm_ys.setTextColor(Color.parseColor("#ccffffff"));
        set_hm_43.setTextColor(Color.parseColor("#ccffffff"));
        set_hm_169.setTextColor(Color.parseColor("#ccffffff"));
        // Values other than 0, 1 or 2 still store hmSet and reset all three colours but apply no
        // ratio.
        if (set == 0) {
            set_hm_ys.setTextColor(Color.parseColor("#6bdddd"));
            // During HDR playback the ratio is handled by hdrChangeWidth instead of config 204.
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                // Setting 0 copies config 203 into 204, while 4:3 and 16:9 are written as "4;3"
                // and "16;9".
                aPlayer.setConfig(204, aPlayer.getConfig(203));
            }
        } else if (set == 1) {
            set_hm_43.setTextColor(Color.parseColor("#6bdddd"));
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                aPlayer.setConfig(204, "4;3");
            }
        } else if (set == 2) {
            set_hm_169.setTextColor(Color.parseColor("#6bdddd"));
            if (isNowHDRPlay) {
                hdrChangeWidth();
            } else {
                aPlayer.setConfig(204, "16;9");
            }
        }
    }
}
