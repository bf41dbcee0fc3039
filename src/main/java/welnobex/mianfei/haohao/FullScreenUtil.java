package welnobex.mianfei.haohao;

/**
 * 设置全屏或者取消全屏
 */
public class FullScreenUtil {
    private static FullScreen sFullScreen;

    public static void setFullScreenUtilUtil(FullScreen fullScreen) {
        sFullScreen = fullScreen;
    }

    public static void doFullScreenUtilUtil(boolean isFullScreen) {
        sFullScreen.setFullScreen(isFullScreen);
    }
}
