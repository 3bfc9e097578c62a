/*
 * Computes the SHA-1 of a downloaded file on a background thread and reports it to the page in the
 * app's WebView. run hashes the file at downloadPath by memory-mapping it in read-only chunks and
 * feeding each chunk to a MessageDigest in order. The hex digest is packed with the magnet link,
 * file index, size and URL-encoded name into a JSON object passed to pushSha1. Nothing is reported
 * when the path is not a regular file or when any step throws, in which case the exception is only
 * printed.
 */
package com.cyvobex.download.configapi;

import com.cyvobex.download.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.json.JSONObject;

public class MutliThread extends Thread {

    private String downloadPath;
    private String magnetUrl;
    private int fileIndex;
    private Long fileSize;
    private String fileName;

    public MutliThread(String downloadPath,String magnetUrl,int index,Long size,String name) {
        this.downloadPath = downloadPath;
        this.magnetUrl = magnetUrl;
        this.fileIndex = index;
        this.fileSize = size;
        this.fileName = name;
    }

    @Override
    public void run() {
        File file = new File(downloadPath);
        // SHA-1's 20-byte digest becomes the 40 hex characters that the length check below
        // expects.
        hashFile(file,"SHA-1");
    }
    public MappedByteBuffer[] mappedByteBuffers;
    public int bufferCount;
    public void hashFile(File file,String algorithm) {
        if (!file.isFile()){
            return;
        }
        try {

            char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
            FileInputStream in = new FileInputStream(file);
            FileChannel channel = in.getChannel();
            long fileSize = channel.size();
            // One mapping is limited to Integer.MAX_VALUE bytes, so the file is split into chunks
            // of that size; 5,000,000,000 bytes gives 3 buffers starting at 0, 2,147,483,647 and
            // 4,294,967,294, the last 705,032,706 bytes long. An empty file gives 0 buffers and
            // the digest of empty input.
            bufferCount = (int) Math.ceil(fileSize / (double) Integer.MAX_VALUE);
            mappedByteBuffers= new MappedByteBuffer[bufferCount];
            long rangeSize = Integer.MAX_VALUE;// 单次映射上限 2GB-1
            long startIndex=0;
            for (int i = 0; i < bufferCount; i++) {
                startIndex = i*rangeSize;
                long restSize = fileSize - startIndex;
                // Only the last chunk can be shorter than the limit, so rangeSize shrinks only
                // after every full-size start has been computed.
                if(restSize < rangeSize) rangeSize = restSize;
                mappedByteBuffers[i] = channel.map(FileChannel.MapMode.READ_ONLY, startIndex, rangeSize);
                startIndex+=rangeSize;
            }


            MessageDigest messagedigest = MessageDigest.getInstance(algorithm);
            for (int i = 0; i < bufferCount; i++) {
                messagedigest.update(mappedByteBuffers[i]);
            }
            byte buf[] =  messagedigest.digest();
            StringBuffer sbd = new StringBuffer(buf.length * 2);
            for (byte b : buf) {
                // 将整形十进制数中高与低4位分别取出，两者再分别进行换算成十六进制数
                char high_4 = hexDigits[(b & 0xf0) >> 4];
                char low_4 = hexDigits[b & 0x0f];
                // 保存
                sbd.append(high_4);
                sbd.append(low_4);
            }

            if(sbd.length()==40){
                JSONObject jso = new JSONObject();
                jso.put("url",magnetUrl);
                jso.put("index",this.fileIndex);
                jso.put("size", this.fileSize);
                jso.put("name", URLEncoder
                        .encode(this.fileName,
                        "UTF-8"));
                jso.put("sha1",sbd);
                // quote turns the JSON text into a JavaScript string literal, so pushSha1 receives
                // it as one string argument.
                String carg = JSONObject.quote(jso.toString());
                // WebView calls must run on the UI thread, so the script is posted there from this
                // worker thread.
                AppContext.getInstance().getWebActivity().runOnUiThread(()->AppContext.getInstance().getWebView().evaluateJavascript(
                        "javascript:pushSha1("+carg+")",null));
            }


            channel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
