/*
 * Callback that switches full-screen mode on or off.
 */
package welnobex.mianfei.haohao;

public interface FullScreen {
    void setFullScreen(boolean isFullScreen);
}
