/*
 * Handles downloads started in one browser tab. When attachment preview is enabled, it passes the
 * download's url, mimetype, contentDisposition and userAgent in a Bundle to the imageView
 * activity; otherwise it shows a blocking alert. In both branches, a tab whose WebView has no URL
 * is closed through BrowserController.deletetab. The progress dialog supplied at construction, if
 * there is one, is dismissed afterwards.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.R;

@SuppressWarnings("WeakerAccess")
public class LightningDownloadListener implements DownloadListener {

    private Activity mActivity;
    private LightningView lightningView;
    private WebView webView;
    private ProgressDialog progressDialog;
    private BrowserController mBrowserController;
    private boolean IsAvailabeAttachFilePreview;

    //コンストラクタ
    LightningDownloadListener(Activity activity,LightningView lightningView,boolean IsAvailabeAttachFilePreview, ProgressDialog progressDialog, BrowserController mBrowserController) {
        mActivity = activity;
        this.IsAvailabeAttachFilePreview = IsAvailabeAttachFilePreview;
        this.lightningView = lightningView;
        // The WebView is fetched once here, so every later getUrl check queries this same view.
        this.webView = lightningView.getWebView();
        this.progressDialog = progressDialog;
        this.mBrowserController = mBrowserController;
    }

    //オーバーライド
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if(IsAvailabeAttachFilePreview==true){
            // A WebView with no loaded URL is removed as a tab before the viewer activity is
            // started.
            if(webView.getUrl() == null){
                mBrowserController.deletetab(lightningView);
            }
            // The receiver reads these four extras by the string keys used below.
            Intent i = new Intent(mActivity, imageView.class);
            Bundle putvalue = new Bundle();
            putvalue.putString("url", url);
            putvalue.putString("mimetype", mimetype);
            putvalue.putString("contentDisposition", contentDisposition);
            putvalue.putString("userAgent", userAgent);
            i.putExtras(putvalue);
            mActivity.startActivity(i);
        }else{
            // The alert is built on mActivity rather than on the tab, and the tab is deleted only
            // after the alert has been shown.
            alertView();
            if(webView.getUrl() == null) {
                mBrowserController.deletetab(lightningView);
            }
        }

        // A null dialog is allowed and is skipped.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //フラグがfalseの場合アラートを表示する
    public void alertView(){
        // setCancelable(false) means only the OK button can close the alert; its listener is null,
        // so pressing it just dismisses the dialog.
        new AlertDialog.Builder(mActivity)
        .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(CommonFunction.getLanguae(mActivity, R.string.FILE_SHOW_TITLE, "FILE_SHOW_TITLE"))
                .setMessage(CommonFunction.getLanguae(mActivity, R.string.FILE_SHOW_MESSAGE, "FILE_SHOW_MESSAGE"))
                .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.FILE_SHOW_OK, "FILE_SHOW_OK"), null)
                .setCancelable(false).show();
    }
}
