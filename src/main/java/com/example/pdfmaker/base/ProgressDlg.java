/*
 * Runs a caller's job on an AsyncTask while an optional modal progress dialog is shown, then
 * dismisses the dialog and passes the result back on the main thread. Every showDialog overload
 * funnels into the three-argument one. It stores the callback, the progress flag and the tip text
 * in fields that the task reads, cancels any task still running, and starts a new one. The context
 * must be an Activity, because the task casts it. setTextTips posts text through a Handler to the
 * tip view of the last dialog shown.
 */
package com.example.pdfmaker.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

import java.util.concurrent.Executors;

public class ProgressDlg {
    private ProgressDialog progressDialog;
    private GetDataTask getDataTask;
    public EventsInProgressDlg eventsInProgressDlg;
    private DialogInterface.OnDismissListener onDismissListener;

    private Context ctx;
    private boolean isShowProgress;

    TextView txv_progress;
    private String szTips = "";

    public ProgressDlg(Context ctx) {
        this.ctx = ctx;
    }

    public void showDialog() {
        // With a null callback, onPostExecute neither dismisses the dialog nor calls back, so the
        // caller must close it with closeProgressDlg.
        this.showDialog(null, true);
    }

    public void showDialog(String szTips) {
        // Stored in the field first. The empty tip passed on below does not overwrite it.
        this.szTips = szTips;
        this.showDialog(null, true);
    }

    /**
     * 显示进度框
     *
     * @param eventsInProgressDlg
     */
    public void showDialog(EventsInProgressDlg eventsInProgressDlg) {
        showDialog(eventsInProgressDlg, true);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.onDismissListener = listener;
    }


    /**
     * 显示进度框
     *
     * @param eventsInProgressDlg
     * @param szTips              进度框提示文字
     */
    public void showDialog(final EventsInProgressDlg eventsInProgressDlg, String szTips) {
        showDialog(eventsInProgressDlg, true, szTips);
    }

    /**
     * 显示进度框
     *
     * @param eventsInProgressDlg
     * @param isShowProgress      是否显示进度条
     */
    public void showDialog(final EventsInProgressDlg eventsInProgressDlg, boolean isShowProgress) {
        showDialog(eventsInProgressDlg, isShowProgress, "");
    }

    /**
     * 显示进度框
     *
     * @param eventsInProgressDlg
     * @param isShowProgress      是否显示进度条
     * @param szTips              进度框提示文字
     */
    public void showDialog(final EventsInProgressDlg eventsInProgressDlg, boolean isShowProgress, String szTips) {
        // A null or empty tip keeps the previous text. After showDialog("Saving"), a later
        // showDialog(callback) still shows "Saving".
        if (!TextUtils.isEmpty(szTips)) {
            this.szTips = szTips;
        }
        this.eventsInProgressDlg = eventsInProgressDlg;
        this.isShowProgress = isShowProgress;
        if (getDataTask != null) {
            // cancel(true) may interrupt the old job's thread. Its onCancelled then dismisses the
            // dialog that task opened.
            getDataTask.cancel(true);
            getDataTask = null;
        }
        getDataTask = new GetDataTask();
        // Each call creates a new cached thread pool to run its single task.
        getDataTask.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 取消进度框
     */
    public void closeProgressDlg() {
        // The dialog reference is kept after dismissing. Errors such as a detached window are
        // printed, not thrown.
        if (this.progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uses the looper of the thread that creates this ProgressDlg, normally the main thread, so
     * handleMessage can touch views.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Replaces the initial tip in the last shown dialog. It makes the view visible
                // even if it was hidden because no tip was given.
                txv_progress.setText(Utility.getSafeString(msg.obj));
                txv_progress.setVisibility(View.VISIBLE);
            }
            super.handleMessage(msg);
        }
    };


    /**
     * 进度条事件回调接口
     */
    public interface EventsInProgressDlg {
        /**
         * doInBackground runs on a worker thread. onMainExecute then runs on the main thread with
         * its return value.
         */
        public Object doInBackground(String... params);

        public void onMainExecute(Object obj);
    }


    public void setTextTips(String tips) {
        Message message = new Message();
        // what = 1 is the only value that handleMessage acts on.
        message.what = 1;
        message.obj = tips;
        mHandler.sendMessage(message);
    }

    /**
     * 后台执行事件，完成后在主线程回调
     */
    class GetDataTask extends AsyncTask<String, Void, Object> {
        /**
         * Holds the dialog this task opened, because the shared progressDialog field may be
         * replaced by a newer task before this one is cancelled.
         */
        private ProgressDialog taskDialog;

        @Override
        protected void onPreExecute() {
            if (isShowProgress) {
                // Closes any earlier dialog so only one stays on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                progressDialog = new ProgressDialog(ctx, R.style.style_dialog_themeProgress);
                taskDialog = progressDialog;
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage("加载中...");
                progressDialog.setIndeterminate(false);

                // Fails with ClassCastException if ctx is not an Activity. If the activity is
                // finishing, the dialog is created but never shown.
                final Activity activity = (Activity) ctx;
                if (activity != null && !activity.isFinishing()) {

                    progressDialog.show();

                    if (onDismissListener != null) {
                        progressDialog.setOnDismissListener(onDismissListener);
                    }

                    View view = LayoutInflater.from(ctx).inflate(R.layout.mk_dialog_waiting, null);
                    txv_progress = view.findViewById(R.id.msgView);
                    if (!TextUtils.isEmpty(szTips)) {
                        txv_progress.setText(szTips);
                    } else {
                        txv_progress.setVisibility(View.GONE);
                    }


                    // The custom layout is set after show(), and it replaces the dialog's standard
                    // content.
                    progressDialog.setContentView(view);
                }
            }
        }

        @Override
        protected Object doInBackground(String... params) {
            if (eventsInProgressDlg != null) {
                return eventsInProgressDlg.doInBackground(params);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is closed only when a callback exists and the activity is not finishing.
            // progressDialog here is the most recently created dialog.
            if (progressDialog != null && eventsInProgressDlg != null) {
                final Activity activity = (Activity) ctx;
                if (!activity.isFinishing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The callback runs even while the activity is finishing.
            if (eventsInProgressDlg != null)
                eventsInProgressDlg.onMainExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Dismisses this task's own dialog when a newer showDialog call cancels this task.
            if (taskDialog != null) {
                taskDialog.dismiss();
            }
            super.onCancelled();
        }


    }
}
