/*
 * Looks up Chinese font files in the system font configuration and caches the result in static
 * fields. getZhFonts first checks that /system/fonts exists and opens the first readable config
 * among /system/etc/fonts.xml and two fallback_fonts.xml locations. It then pull-parses that
 * config, collecting the files marked for simplified or traditional Chinese that exist under
 * /system/fonts. The first listed font file that exists also becomes the system default font. The
 * simplified list is returned if it is non-empty, otherwise the traditional one, otherwise null.
 */
package com.veltato;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetZhFont {
    public static boolean mChecked = false;
    private static boolean mFindXml = false;
    /**
     * Opened by CheckFontxml and closed at the end of the parse, so it can be read only once.
     */
    private static InputStream mFontxml = null;
    private static boolean mCheckFontDirectoryAvailable = false;
    private static boolean mFontDirectoryAvailable = false;
    private static boolean mCheckFontxml = false;
    /**
     * True when the older fallback format is being read, where lang sits on each file tag rather
     * than on the family.
     */
    private static boolean mfallback = false;
    private static String mSystemDefaultFont = null;
    private static ArrayList<String> mFontFiles = null;

    private static void SetFontxml(String filePath){
        try {
            mFontxml = new FileInputStream(filePath);
            mFindXml = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips all whitespace from the text and resolves it under /system/fonts, so " a b.ttf "
     * becomes "/system/fonts/ab.ttf". Only an existing regular file is kept. The first one becomes
     * mSystemDefaultFont whatever its language, and a name flagged for both scripts goes to the
     * simplified list.
     */
    private static void addFont(String nameStr, boolean bHans, ArrayList<String> hans,
                                boolean bHant, ArrayList<String> hant){
        if (nameStr != null){
            nameStr = "/system/fonts/"+ nameStr.replaceAll("\\s*","");
            File file = new File(nameStr);
            if (file != null && file.exists() && file.isFile()){
                if (mSystemDefaultFont == null){
                    mSystemDefaultFont = nameStr;
                }
                if (bHans){
                    hans.add(nameStr);
                }else if (bHant){
                    hant.add(nameStr);
                }
            }
        }

    }
    /**
     * Returns null when the font directory or config file is missing.
     */
    private static ArrayList<String> getZhFontsFromXml() {
        if (!ismFontDirectoryAvailable() || !ismFindXml()) {
            return null;
        }

        if (mFontxml == null) {
            return null;
        }

        int eventType = 0;// 事件类型
        int inFont = 0;
        boolean bHans = false;
        boolean bHant = false;
        ArrayList<String> hans = null;
        ArrayList<String> hant = null;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(mFontxml,"UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        hans = new ArrayList<String>();
                        hant = new ArrayList<String>();
                        break;
                    case XmlPullParser.END_TAG:
                        // Closing a family, or a file tag in the fallback format, ends that
                        // language's scope.
                        if ("family".equals(parser.getName()) || (mfallback && "file".equals(parser.getName()))) {
                            bHans = false;
                            bHant = false;
                        }
                        if ("font".equals(parser.getName())) {
                            inFont = 0;
                        }
                        break;
                    case XmlPullParser.START_TAG:
                        if ("family".equals(parser.getName())) {
                            String lang = parser.getAttributeValue(null,"lang");
                            // zh-Hant is tested first because it also contains "zh", which would
                            // otherwise mark it as simplified.
                            if (lang != null && lang.contains("zh-Hant")){
                                bHant = true;
                            }else if (lang != null && (lang.contains("zh-Hans")||lang.contains("zh"))){
                                bHans = true;
                            }
                        }
                        else if (mfallback && "file".equals(parser.getName())) {
                            String lang = parser.getAttributeValue(null,"lang");
                            if (lang != null && lang.contains("zh-Hant")){
                                bHant = true;
                            }else if (lang != null && (lang.contains("zh-Hans")||lang.contains("zh"))){
                                bHans = true;
                            }
                            // nextText reads the file name, which is kept when the file is Chinese
                            // or while no default font has been found.
                            if (bHans || bHant || mSystemDefaultFont == null){
                                addFont(parser.nextText(), bHans, hans, bHant, hant);
                                // nextText consumed this file's end tag, so its flags end here.
                                bHans = false;
                                bHant = false;
                            }
                        }
                        else if ("font".equals(parser.getName())) {
                            // A font tag arms text capture only for simplified families, or for
                            // any family while no default exists, so traditional families are not
                            // collected here once a default is set.
                            if (mSystemDefaultFont == null || bHans){
                                inFont = 1;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if(inFont != 0 && (bHans || bHant || mSystemDefaultFont == null)){
                            addFont(parser.getText(), bHans, hans, bHant, hant);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even after a parse error, so a later call cannot reuse it.
            if (mFontxml != null) {
                try {
                    mFontxml.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Simplified fonts take precedence; traditional ones are returned only when no simplified
        // file was found.
        if (hans != null && hans.size() != 0){
            return hans;
        }else  if(hant != null && hant.size() != 0){
            return hant;
        }else{
            return null;
        }
    }

    /**
     * Each accessor runs its one-time check on first use and then returns the stored result.
     */
    public static boolean ismFindXml() {
        CheckFontxml();
        return mFindXml;
    }

    public static boolean ismFontDirectoryAvailable() {
        CheckFontDirectoryAvailable();
        return mFontDirectoryAvailable;
    }

    private static void CheckFontDirectoryAvailable() {
        if (mCheckFontDirectoryAvailable) {
            return;
        }
        mCheckFontDirectoryAvailable = true;
        File mFile = new File("/system/fonts");
        if (mFile != null && mFile.exists() && mFile.isDirectory()) {
            mFontDirectoryAvailable = true;
        } else {
            mFontDirectoryAvailable = false;
        }
    }

    /**
     * Runs only once. The fallback files are tried, in turn, only while no file has opened.
     */
    private static void CheckFontxml(){
        if (mCheckFontxml){
            return;
        }
        mCheckFontxml=true;
        SetFontxml("/system/etc/fonts.xml");
        if (!mFindXml){
            mfallback=true;
            SetFontxml("/system/etc/fallback_fonts.xml");
        }
        if (!mFindXml){
            mfallback=true;
            SetFontxml("/vendor/etc/fallback_fonts.xml");
        }
    }
    /**
     * The first call parses and stores the result, even when it is null; later calls return the
     * stored value while mChecked stays true.
     */
    public static ArrayList<String> getZhFonts() {
        if(mChecked){
            return mFontFiles;
        }
        mChecked = true;
        mFontFiles = getZhFontsFromXml();
        if (mFontFiles != null) {
            return mFontFiles;
        }
        return null;
    }

    /**
     * Null until getZhFonts has parsed a config that lists an existing file.
     */
    public static String getSystemDefaultFont(){
        return mSystemDefaultFont;
    }
}
