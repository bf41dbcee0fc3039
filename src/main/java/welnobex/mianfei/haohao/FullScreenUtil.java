/*
 * Holds one static FullScreen callback. doFullScreen forwards to it and needs setFullScreen to
 * have been called first.
 */
package welnobex.mianfei.haohao;

/**
 * 设置全屏或者取消全屏
 */
public class FullScreenUtil {
    private static FullScreen sFullScreen;

    public static void setFullScreen(FullScreen fullScreen) {
        sFullScreen = fullScreen;
    }

    public static void doFullScreen(boolean isFullScreen) {
        sFullScreen.setFullScreen(isFullScreen);
    }
}
