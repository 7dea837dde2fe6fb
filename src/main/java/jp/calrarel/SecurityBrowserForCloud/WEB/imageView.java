/*
 * Shows a file the browser hands over by URL and MIME type. Images are decoded into a
 * CustomImageView, PDFs go to MuPDFActivity, text files go to TextViewActivity, and zip archives
 * open through an entry chooser or a password prompt. onCreate reads the intent extras and calls
 * mimeType. mimeType runs webViewTask and waits for its bitmap, then falls back to scanning the
 * SecurityBrowser folder under the external directory for a PDF or text file. The mimetype field
 * also acts as a signal: showPdf, showtxt and the not-found branches blank it, and onResume then
 * finishes the activity.
 */
package jp.calrarel.SecurityBrowserForCloud.WEB;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import jp.calrarel.SecurityBrowserForCloud.CommonFunction;
import jp.calrarel.SecurityBrowserForCloud.DB.Path;
import jp.calrarel.SecurityBrowserForCloud.DB.PathDB;
import jp.calrarel.SecurityBrowserForCloud.R;

/**
 * 画像・PDF・zipファイル表示画面
 */
public class imageView extends Activity {


    private static final int CACHE = 0;//キャッシュ保存

    private int doenloadDestinalation = DESTINATION_EXTERNAL_PUBLICDIR;//ダウンロード先
    private static final int DESTINATION_URI = 1;
    private static final int DESTINATION_EXTERNAL_DIR = 2;
    private static final int DESTINATION_EXTERNAL_PUBLICDIR = 3;
    private String ContentDisposition;
    /**
     * Image from webViewTask, PassWordZip or meltBitmap; onResume treats null as nothing to show,
     * except for zip and PDF types, which are handled by their dialog or viewer.
     */
    Bitmap bitm;
    /**
     * Entry picked in the zip chooser; empty at OK means the user accepted the preselected first
     * entry without tapping.
     */
    private String zipName;
    /**
     * Held as a field so the OK listener of the current password prompt can read the typed
     * password; each new prompt replaces it.
     */
    private EditText etd;

    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Static, so it is shared by every instance in the process: after any instance has asked once,
     * a later rationale case ends the activity instead of asking again.
     */
    private static boolean _isRequestPermissionOnce = false;

    String url;
    String userAgent;
    String contentDisposition;
    String mimetype;
    SharedPreferences pref;

    String Path;
    String PathName;
    PathDB helpers;
    Path path;
    DownloadManager manager;
    DownloadManager.Request request;
    BroadcastReceiver receiver;

    /**
     * Built in mimeType, released on each resume, and reused by the zip chooser to decode the
     * chosen entry.
     */
    webViewTask downloadTask;

    CustomImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview);
        Bundle extras = getIntent().getExtras();
        // mimetype must be present in the extras, because it is matched against patterns here and
        // in onResume without a null check.
        url = extras.getString("url");
        userAgent = extras.getString("userAgent");
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        contentDisposition = extras.getString("contentDisposition");
        mimetype = extras.getString("mimetype");

        // Found before mimeType runs, because the download task is built with this view and the
        // result is drawn into it.
        image = (CustomImageView) findViewById(R.id.id_my_image_view);

        /**キャッシュから画像を呼び出し*/
        try {
            /**webviewで表示，非表示*/
            mimeType();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Releases what the download task still holds each time the activity comes to the
            // front; an IOException is only logged.
            if (downloadTask != null) {
                downloadTask.entityRelease();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The storage permission step applies only when an external directory exists; with none,
        // the file checks below run directly.
        final boolean need_permission_request = (CommonFunction.getExternalDirectory(this) != null);
        if (need_permission_request == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // A rationale flag of true means the user has denied before: in that case the
                    // code asks again only if this process has never asked, otherwise it toasts
                    // and finishes.
                    if (shouldShowRequestPermissionRationale(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (_isRequestPermissionOnce == false) {
                            // 初回のみ権限を要求する
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_REQUEST_CODE);
                        } else {
                            // 2回目以降は権限なしとして終了する
                            Toast.makeText(this,
                                    CommonFunction.getLanguae(this, R.string.ERROR_NO_PERMISSIONS, "ERROR_NO_PERMISSIONS"),
                                    Toast.LENGTH_SHORT).show();
                            // finish activity
                            finish();
                        }
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_REQUEST_CODE);
                    }
                    _isRequestPermissionOnce = true;
                    // Skips the file and sign-out checks for this resume; when the request is
                    // granted, the activity resumes again and the checks run then.
                    return;
                }
            }
        }


        /**ファイルダウンロード不可の場合*/
        if (bitm == null) {
            // Examples: "image/png" with no bitmap shows the error toast and finishes;
            // "text/plain" after showtxt has blanked mimetype finishes without a toast.
            if (!mimetype.matches(".*zip.*")) {
                if (!mimetype.matches(".*pdf.*")) {
                    if (!"".equals(mimetype)) {
                        ToastMake();
                    }
                    finish();
                }
            }
        }
        /**pdf，txt表示後またはファイルが無い場合*/
        if ("".equals(mimetype)) {
            finish();
        }

        // Passes the value stored under the first key of preference_ary_favorite_logout to
        // SignOutCheck; this runs on every resume that gets past the permission step, and on
        // restart.
        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""), this, pref, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        CommonFunction.SignOutCheck(pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], ""), this, pref, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this,
                            CommonFunction.getLanguae(this, R.string.ERROR_NO_PERMISSIONS, "ERROR_NO_PERMISSIONS"),
                            Toast.LENGTH_SHORT).show();
                    // finish activity
                    finish();
                }
                return;
            }

            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * ファイル絶対パスを取得
     *
     * @param intent ブロードキャストより受け取ったIntent
     * @return ファイルの絶対パス
     */
    public String ImagePath(Intent intent) {
        // The id is read from "extra_download_id", with 0 when the extra is absent.
        long DownloadID = intent.getLongExtra("extra_download_id", 0);//ダウンロードID
        DownloadManager.Query mQuery = new DownloadManager.Query();
        mQuery.setFilterById(DownloadID);
        Cursor cursor = manager.query(mQuery);
        String Path = "";
        // Only a row whose status is successful yields its local file name; no row or any other
        // status returns the empty string. The manager field must be set before this runs.
        if (cursor.moveToFirst()) {
            //ステータスの取得。int型で取得され、返り値で定数と比較を行う
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                Path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
        }
        cursor.close();
        return Path;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering only when receiver is set avoids the exception unregisterReceiver throws
        // for a receiver that was never registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * mimetipeからwebviewの表示選択
     */
    private void mimeType() throws InterruptedException {

        downloadTask = new webViewTask(image, this);

        /**SDカード内からフォアのファイルを削除する*/
        CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(this) + "/SecurityBrowser"));

        if (mimetype.matches(".*zip.*")) {
            ArrayList<String> array = new ArrayList<String>();
            try {
                // get() waits for the task on this thread, so bitm and the name list are ready on
                // the next line; the task receives "1" here and "0" for other types.
                bitm = downloadTask.execute("1", url, mimetype, userAgent).get();
                array = downloadTask.getZipName();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // No list: the archive could not be downloaded or read.
            if (array == null) {
                ToastMake();
                finish();
                return;
            }

            // An empty list opens the password prompt, otherwise the chooser; the dialog does not
            // block, so a non-null bitm below is still drawn.
            zipAleart(array.toArray(new String[0]), "");
        } else {
            try {
                bitm = downloadTask.execute("0", url, mimetype, userAgent).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        if (bitm != null) {
            image.setImage(bitm);
            // The same bitmap is drawn into the view and then passed to the task's onPostExecute
            // directly.
            downloadTask.onPostExecute(bitm);
        } else {
            // No bitmap: the file the task wrote is looked for in the working folder.
            File delete = new File(CommonFunction.getExternalDirectory(this) + "/SecurityBrowser");
            File ImageFileDir = new File(delete.getPath());
            /**指定した外部ストレージ内にあるファイル一覧の取得*/
            File[] files = ImageFileDir.listFiles();
            Log.d("", "files:" + files);
            if (files != null) {
                Log.d("", "files:length:" + files.length);
                String pdfName = "";
                String txtName = "";
                // Stops at the first match: a .pdf only when mimetype contains "pdf", and a .txt
                // or .text only for "text" or "txt" types. For example, "application/pdf" with a
                // folder holding a.txt and b.pdf picks b.pdf.
                for (int i = 0; i < files.length; i++) {
                    File FileName = files[i];
                    Log.d("", "files:FileName:" + FileName);
                    Log.d("", "files:FileName.isFile():" + FileName.isFile());
                    if (FileName.isFile()) {
                        if (FileName.getName().endsWith(".pdf") && mimetype.matches(".*pdf.*")) {
                            pdfName = FileName.getName();
                            break;
                        } else if ((mimetype.matches(".*text.*") || (mimetype.matches(".*txt.*"))) && (FileName.getName().endsWith(".text") || FileName.getName().endsWith(".txt"))) {
                            txtName = FileName.getName();
                            break;
                        }

                    }
                }
                Log.d("", "files:mimetype:" + mimetype);
                if (mimetype.matches(".*pdf.*")) {

                    if (!"".equals(pdfName)) {
                        showPdf(delete.getPath() + "/" + pdfName);
                    } else {
                        // No PDF in the folder: nothing to open, so onResume finishes.
                        mimetype = "";
                    }

                }
                // When no text file was found, mimetype stays set, so onResume shows the error
                // toast and finishes.
                if (mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")) {

                    Log.d("", "files:txtName:" + txtName);
                    if (!"".equals(txtName)) {
                        showtxt(delete.getPath() + "/" + txtName);
                    }
                }
            } else {
                // When the folder is missing, PDF and text types are blanked so onResume finishes
                // quietly; other types keep mimetype and get the toast.
                if (mimetype.matches(".*pdf.*") || mimetype.matches(".*txt.*") || mimetype.matches(".*text.*")) {
                    mimetype = "";
                }
            }

        }
    }

    /**
     * エラーTost
     */
    private void ToastMake() {
        // Shared error toast for content that cannot be shown, using the ERROR_NOT_EXTENSION text.
        Toast mToast = Toast.makeText(this, CommonFunction.getLanguae(this, R.string.ERROR_NOT_EXTENSION, "ERROR_NOT_EXTENSION"), Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * ZipファイルからImageViweに表示させる画像を選択させる
     *
     * @param zipNames zip内のファイル名一覧
     * @param zipPass  入力されたパスワード(未入力の場合は空文字)
     */
    public void zipAleart(final String[] zipNames, String zipPass) {
        // Cleared so that a pick from an earlier chooser does not carry into this one.
        zipName = "";
        /**zip内のファイル一覧が取得できない場合，パスワードを入力させる*/
        if (zipNames.length == 0) {
            String message = CommonFunction.getLanguae(this, R.string.ZIP_FILE_MESSAGE_TEXT, "ZIP_FILE_MESSAGE_TEXT");
            // An empty zipPass marks the first prompt; a non-empty one means the last password
            // produced no entries. For example, after "abc" fails, the message starts with
            // ERROR_ZIP_FILE.
            if ("".equals(zipPass)) {
                message = CommonFunction.getLanguae(this, R.string.ZIP_FILE_MESSAGE, "ZIP_FILE_MESSAGE") + message;
            } else {
                message = CommonFunction.getLanguae(this, R.string.ERROR_ZIP_FILE, "ERROR_ZIP_FILE") + message;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(CommonFunction.getLanguae(this, R.string.ZIP_FILE_TITLE, "ZIP_FILE_TITLE"));
            // ダイアログの内容を設定
            builder.setMessage(message);

            LayoutInflater inflater = LayoutInflater.from(this);
            //inflaterでダイアログ上のレイアウトをセット
            View view = inflater.inflate(R.layout.input_dialog, null);
            //テキスト編集のインスタンス
            etd = (EditText) view.findViewById(R.id.editText);
            etd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // ダイアログの内容を設定
            builder.setView(view);

            // Add OK & Cancel button, and define its behavior
            builder.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_ARCHIVE, "DAIALOG_BUTTON_ARCHIVE"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Empty input shows the first prompt again. Otherwise PassWordZip runs and is
                    // waited on, and zipAleart is called with its list: a non-empty list opens the
                    // chooser, and an empty list reopens this prompt with the error prefix.
                    if ("".equals(etd.getText().toString())) {
                        zipAleart(zipNames, "");
                    } else {
                        PassWordZip zip = new PassWordZip(imageView.this);
                        try {
                            bitm = zip.execute("1", url, mimetype, etd.getText().toString()).get();
                            zipAleart(zip.getZipName().toArray(new String[0]), etd.getText().toString());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
            builder.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            // Not cancelable, so the dialog closes only through its buttons, and Cancel finishes
            // the activity.
            builder.setCancelable(false);
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("ZipFile");
            // リスト項目が選択された時の処理
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    zipName = zipNames[which];

                }
            };
            // Item 0 is shown as selected, but the listener fires only on a tap, so zipName can
            // still be empty at OK.
            builder.setSingleChoiceItems(zipNames, 0, listener);

            final Context context = this;
            // OKを選択された時の処理
            builder.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if ("".equals(zipName)) {
                        // Falls back to the entry that was shown as preselected.
                        zipName = zipNames[0];
                    }
                    File delete = new File(CommonFunction.getExternalDirectory(context) + "/SecurityBrowser");
                    File filename = new File(delete.getPath() + "/", zipName);
                    System.out.println("filename:1:" + filename);

                    // Dispatches on the entry's extension: .pdf and .txt or .text open their
                    // viewers with the extracted file's path, and anything else is decoded as an
                    // image.
                    if (zipName.endsWith(".pdf")) {
                        //Pdfファイルを表示
                        showPdf(filename.getPath());
                    } else if (zipName.endsWith(".txt") || zipName.endsWith(".text")) {
                        //txtファイルを表示
                        showtxt(filename.getPath());
                    } else {
                        try {
                            /**画像ファイルを表示*/
                            bitm = downloadTask.meltBitmap(zipName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Placed in finally so that an IOException still leads to the toast
                            // and finish, and the working folder is cleared in every image case.
                            if (bitm != null) {
                                image.setImage(bitm);
                                downloadTask.onPostExecute(bitm);
                            } else {
                                ToastMake();
                                finish();
                            }

                            /**SDカード内からZipフォアのファイルを削除する*/
                            CommonFunction.PathDelete(new File(CommonFunction.getExternalDirectory(context) + "/SecurityBrowser"));
                        }
                    }

                }
            });
            // Cancelを選択された時の処理
            builder.setNegativeButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

    }


    /**
     * pdfファイルの表示を行う
     *
     * @param Pdf pdfファイルパス
     */
    private void showPdf(String Pdf) {

        // Blanking mimetype makes the next onResume finish this activity.
        mimetype = "";
        // The plain file path becomes a Uri without a scheme and is passed as data to
        // MuPDFActivity; a missing activity is only logged.
        Uri path = Uri.parse(Pdf);

        Intent intent = new Intent(this, MuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(path);

        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * txtファイルの表示を行う
     *
     * @param txt ファイルパス
     */
    private void showtxt(String txt) {
        mimetype = "";
        Intent intent = new Intent(this, TextViewActivity.class);
        Bundle bundle = new Bundle();
        // TextViewActivity receives the file path under the "txtPath" extra.
        bundle.putString("txtPath", txt);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
