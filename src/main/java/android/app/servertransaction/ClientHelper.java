package android.app.servertransaction;

import android.content.Context;
import android.util.Base64;

import com.cyvobex.download.BaseTool;
import com.cyvolio.downloadlib.XLTaskHelper;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClientHelper {

    private static final ClientHelper instance = new ClientHelper();

    public static ClientHelper getInstance() {
        return instance;
    }

    /**
     * Hands the application context to the download engine. 9000 means the engine is ready.
     */
    public int initSdk(Context context) {
        return getSdk().init(context.getApplicationContext());
    }

    public XLTaskHelper getSdk() {
        return XLTaskHelper.getInstance();
    }

    /**
     * Undoes the encoding of JsInterface_browser.clientRequest for a server reply: Base64, then
     * DESede/CBC with the key and IV of the current Asia/Shanghai date. Any failure, for example a
     * plain JSON reply, returns the input unchanged.
     */
    public String decodeIng(String data) {
        try {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
            int yy = calendar.get(Calendar.YEAR);
            int mm = calendar.get(Calendar.MONTH) + 1;
            int dd = calendar.get(Calendar.DAY_OF_MONTH);
            int ww = calendar.get(Calendar.DAY_OF_WEEK);
            ww = (ww == 1) ? 7 : ww - 1;
            String yyd = BaseTool.getStrMD5(String.valueOf((yy + mm + dd) * ww));
            String key = yyd.substring(0, 24);
            String iv = yyd.substring(24, 32);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            SecretKeySpec desKeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "DESede");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(StandardCharsets.ISO_8859_1));
            cipher.init(Cipher.DECRYPT_MODE, desKeySpec, ivParameterSpec);
            byte[] result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(result, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return data;
        }
    }
}
