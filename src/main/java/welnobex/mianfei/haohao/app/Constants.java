/*
 * Shared settings and values for the app live here: bounds for a video duration setting, setting
 * keys, mutable static strings, a timing value and a base address. getData forwards a request
 * address and callback to KalleCustomConfiguration.getKalle.
 */
package welnobex.mianfei.haohao.app;

import welnobex.mianfei.haohao.https.KalleCustomConfiguration;

/**
 * 全局常量类：存放一些全局的常量
 */
public class Constants {
    /**
     * The duration setting is bounded from 5 to 60 inclusive by these two values.
     */
    public final static int VIDEO_DURATION_SETTING_MAX = 60;
    public final static int VIDEO_DURATION_SETTING_MIN = 5;
    public final static String MAX_VIDEO_DURATION = "maxVideoDuration";
    public static String kpkS = "";
    public static String hfKS = "";
    public static String cpks = "";
    public static  String GGKS="";
    public static final String BuglyAppID = "YOUR_BUGLY_APP_ID";
    /**
     * 100*1000 evaluates to 100000; the field is not final, so other code may change it at run
     * time.
     */
    public static long TIMe = 100*1000;
    public static final String mUrl = "http://www.app-server.example/";
     public final static  String POS_ID = "pos_id";
    public static void getData(String url, KalleCustomConfiguration.ObjectCallback callback) {
        KalleCustomConfiguration.getKalle(url, callback);
    }

}
