package welnobex.mianfei.haohao.webview;

/**
 * A fragment that handles the back press itself before its activity does.
 */
public interface FragmentBackHandler {
    /**
     * @return true when the back press was handled
     */
    boolean onBackPressed();
}
