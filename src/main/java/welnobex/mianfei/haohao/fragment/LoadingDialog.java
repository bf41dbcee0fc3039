/*
 * A dialog whose only content is a ProgressBar built in code, with no layout resource.
 */
package welnobex.mianfei.haohao.fragment;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 页面加载时显示的等待框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
    }
}
