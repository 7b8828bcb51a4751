/*
 * Checks the server for a newer app build, offers it to the user, then downloads and installs it.
 * checkUpdate asks the server for the latest version and keeps its code, url and file name in map.
 * If the installed version code is lower, a notice dialog appears; accepting it opens a progress
 * dialog and starts a background download. The download thread reports progress, completion or
 * failure through mHandler, which updates the dialog, starts the install or shows a failure alert.
 * Before installing, the file's package name and signatures must match the running app.
 */
package com.jalnovel.charger.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalnovel.charger.R;
import com.jalnovel.charger.rest.HttpClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareUpdater {

    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAILED=3;
    /**
     * Holds the keys version, url and name. The download and install steps read url and name, so
     * checkUpdate must have filled them first.
     */
    private Map<String, Object> map;     // 存储关键信息的 map
    private ProgressDialog mProgressDialog = null;
    private Context mContext;
    /**
     * Marked volatile because the cancel button sets it on the UI thread while the download thread
     * checks it after each chunk.
     */
    private volatile boolean cancelUpdate = false;
    private ResourceBundle bundle;

    /**
     * Written by the download thread and read later by installApk on the handler's thread.
     */
    private String downloadPath;

    private final static ExecutorService executorService = Executors.newFixedThreadPool(15);
    private final static Handler handler = new Handler(Looper.getMainLooper());

    public SoftwareUpdater(Context context){
        this.map=new HashMap<String, Object>();
        this.mContext=context;
    }

    public void checkUpdate(){
        // Read before the request so the callback compares against the installed build.
        // getVersionCode returns 0 when the package lookup fails, which makes any positive server
        // code count as newer.
        final int currentVersionCode = getVersionCode(mContext);
        HttpClientUtil.checkCurrentVersion(mContext,new HttpClientUtil.ResponseListener() {
            @Override
            public void onResponse(JSONArray response) throws Exception {
                if(response!=null) {

                    // Takes the result object of the first array element. An empty array or a
                    // missing key makes getJSONObject throw out of onResponse.
                    JSONObject result=response.getJSONObject(0).getJSONObject("result");

                    int serverVersion = result.optInt("code");
                    map.put("version", serverVersion);

                    String filepath=result.optString("url");
                    if(! TextUtils.isEmpty(filepath)) {
                        map.put("url",filepath );
                        // name is the text after the last slash, so a url ending in /app.apk gives
                        // app.apk.
                        map.put("name", filepath!=null?filepath.substring(filepath.lastIndexOf("/")+1):null);

                        // The notice appears only when a url exists and the server code is
                        // strictly greater; equal codes show nothing.
                        if (currentVersionCode < serverVersion) {
                            showNoticeDialog();
                        }
                    }
                }
            }
        });
    }

    private void showDownloadDialog() {
        // Progress runs from 0 to 100 as a percentage. The dialog is not cancelable, so it closes
        // only through the cancel button or the download thread.
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setIcon(mContext.getPackageManager().getApplicationIcon(mContext.getApplicationInfo()));
        mProgressDialog.setTitle("正在更新");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only sets the flag. The thread stops after writing its current chunk,
                // then leaves the loop without sending DOWNLOAD_FINISH, so no install is
                // attempted.
                mProgressDialog.dismiss();
                cancelUpdate = true;
            }

        });
        mProgressDialog.show();
        downloadApk();
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.new_version_title);
        builder.setMessage(R.string.new_version_content);
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void downloadApk() {
        new DownloadApkThread().start();
    }

    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // With no mounted external storage nothing is downloaded and no message is sent;
                // the dialog is simply dismissed.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    downloadPath = sdpath + "download";
                    String urlString = (String) map.get("url");

                    URL url = new URL(urlString);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File file = new File(downloadPath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The file name is the url's last path segment stored by checkUpdate, and an
                    // existing file with that name is overwritten.
                    File apkFile = new File(downloadPath, (String) map.get("name"));
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    int count = 0;
                    byte buf[] = new byte[1024];

                    do {
                        int numread = is.read(buf);
                        // read returns -1 at the end of the stream, and reaching that point is the
                        // only path that sends DOWNLOAD_FINISH.
                        if (numread <= 0) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        count += numread;
                        // Computes the percentage from bytes read so far: 512000 of 1024000 bytes
                        // gives 50. With an unknown length, getContentLength returns -1 and the
                        // value becomes negative.
                        int progress = (int) (((float) count / length) * 100);
                        Message message = mHandler.obtainMessage();
                        message.what = DOWNLOAD;
                        message.obj = progress;
                        // Each chunk posts one message. The handler runs the messages in order, so
                        // every progress update is applied before the finish message.
                        mHandler.sendMessage(message);

                        fos.write(buf, 0, numread);
                    } while (!cancelUpdate);
                    fos.close();
                    is.close();
                }
            } catch (Exception e) {
                Log.e("SelfUpdateManager","can't download latest app");
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
            // Reached on every path, so the dialog closes after a finish, a failure, a cancel or
            // missing storage.
            mProgressDialog.dismiss();
        }

    }

    /**
     * new Handler() binds to the Looper of the thread that constructs this object. The updater
     * must therefore be created on a thread with a Looper, normally the UI thread, so these
     * callbacks can touch dialogs.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    // obj holds the autoboxed int percentage set by the download thread.
                    int progress = (Integer) msg.obj;
                    mProgressDialog.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    installApk();
                    break;
                case DOWNLOAD_FAILED:
                    String title = mContext.getString(R.string.new_version_title);
                    String message = mContext.getString(R.string.download_apk_failed);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(title).setMessage(message);
                    Dialog noticeDialog = builder.create();
                    noticeDialog.show();
                    break;
            }
        }
    };

    /**
     * Looks up a hard-coded package name rather than context.getPackageName(), and returns 0 if
     * that package is not found.
     */
    private int getVersionCode(Context context){
        int versionCode = 0;
        try {
            // 获取软件版本号，对应 AndroidManifest.xml 下 android:versionCode
            versionCode = context.getPackageManager().getPackageInfo("com.jalnovel.charger", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void installApk(){
        // Rebuilds the same path the download thread wrote to from downloadPath and the stored
        // name; if the file is missing, the method returns silently.
        File apkfile = new File(downloadPath, (String) map.get("name"));
        if (!apkfile.exists()) {
            return;
        }
        // A signature mismatch is shown through the same failure alert as a download error.
        if (!isSignedLikeInstalledApp(apkfile)) {
            mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and carries
     * signatures equal element by element, in the same order, to the installed app's. A parse
     * failure, missing signatures or a failed lookup each return false.
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
