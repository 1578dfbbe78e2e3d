/*
 * Loads one JSON reply and reports the outcome to a single OnCtDataEvent listener. loadData either
 * runs fetchData on the calling thread (dontUseAsyncTask) or shows a progress dialog and runs it
 * through DataLoadTask on the thread pool. In that mode onPostExecute hands the result to
 * doCtResultProcess on the main thread. fetchData calls the subclass hook doGetCtNetJsonData, then
 * parseJsonData fills dataMap and resultCode, and it returns "OK", "CANCELED" or the caught
 * Throwable. queryCanceled is set by cancelDataLoading and read on both threads, and it stops any
 * later notification for that load.
 */
package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据加载器的基类：在后台取数（doGetCtNetJsonData）并解析（parseJsonData，dataMap为整个应答JSON），
 * afterFetchData在后台线程中调用；结束后在主线程由doCtResultProcess通知 onDataLoaded / onDataError /
 * onDataCanceled。加载时可显示进度框，按返回键取消（progressCancelable）。
 * dontUseAsyncTask时在调用线程中同步执行全部过程，不显示进度框。
 */
public class CtDataLoader {
    public static interface OnCtDataEvent {
        /** 取数完成后在后台线程中调用 **/
        public void afterFetchData();

        public void onDataCanceled();

        public void onDataError(String msg);

        public void onDataLoaded(CtDataLoader loader);
    }

    public Context theCtx;
    public OnCtDataEvent dataEvt;
    /** 应答的整个JSON对象 **/
    public Map<String, Object> dataMap = new HashMap<String, Object>();
    /** 应答的resultCode，"0"为成功（应答没有resultCode时也为"0"） **/
    public String resultCode;
    public boolean showProgress = true;
    public boolean progressCancelable = true;
    public String loadingTitle;
    public String loadingMessage = UserApp.getStringResourceOrDefault("ba_msg_loading", "正在加载...");
    /** 加载结束后延迟关闭进度框的毫秒数 **/
    public int delayHideProgress = 0;
    public boolean dontUseAsyncTask = false;
    public boolean queryCanceled = false;
    public String queryingUrl;
    public ProgressDialog mProgressDlg;

    public void init(Context ctx, int loaderId) {
        // The application instance stands in when no context is given, so theCtx is not null after
        // init.
        theCtx = ctx != null ? ctx : UserApp.getInstance();
    }

    public void setCtDataEvt(OnCtDataEvent evt) {
        dataEvt = evt;
    }

    public Map<String, Object> getCurrentDataMap() {
        return dataMap;
    }

    /** 用本加载器的数据替换 ${...} **/
    public String checkSpecValue(String value) {
        return CtActEnvHelper.checkSpecValue(theCtx, value, this, dataMap);
    }

    public void loadData() {
        // Cleared so that a cancel from an earlier load does not swallow this load's result.
        queryCanceled = false;
        if (theCtx == null) theCtx = UserApp.getInstance();
        if (dontUseAsyncTask) {
            // Synchronous path: no dialog, and the listener is called on the caller's thread
            // before loadData returns.
            doCtResultProcess(fetchData());
            return;
        }
        showProgressDialog();
        new DataLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelDataLoading() {
        // The flag is set before anything else so that a running task, whenever it finishes, ends
        // in doCtResultProcess's early return. onDataCanceled is therefore called here once, not
        // again later.
        queryCanceled = true;
        if (queryingUrl != null)
            NetUtil.killConnections(queryingUrl);
        queryingUrl = null;
        UserApp.dismissDialog(mProgressDlg);
        if (dataEvt != null)
            dataEvt.onDataCanceled();
    }

    /** 取数并解析，返回"OK"或出错的Throwable（后台线程） **/
    protected Object fetchData() {
        try {
            JSONObject jo = doGetCtNetJsonData();
            // Checked after the network call returns; parsing and afterFetchData are skipped, and
            // the "CANCELED" result is dropped by doCtResultProcess.
            if (queryCanceled) return "CANCELED";
            if (jo != null) parseJsonData(jo);
            else resultCode = "0";
            // In async mode this runs on the background thread. An exception from it is caught
            // below and reported as a data error.
            if (dataEvt != null) dataEvt.afterFetchData();
        } catch (Throwable e) {
            e.printStackTrace();
            // The Throwable is returned rather than thrown, so it can travel through the task to
            // doCtResultProcess.
            return e;
        }
        return "OK";
    }

    /** 取得应答JSON，由子类实现；null表示无数据要取 **/
    public JSONObject doGetCtNetJsonData() {
        return null;
    }

    public void parseJsonData(JSONObject jo) throws JSONException {
        Map<String, Object> m = DataUtils.jsonToMap(jo);
        // An empty map stands in for a null conversion, so listeners always get a non-null
        // dataMap.
        dataMap = m != null ? m : new HashMap<String, Object>();
        // resultCode is only recorded here; doCtResultProcess calls onDataLoaded whatever its
        // value is.
        resultCode = jo.has("resultCode") ? jo.getString("resultCode") : "0";
    }

    /** 主线程中（同步模式在调用线程中）通知结果；取消已在cancelDataLoading中通知 **/
    public void doCtResultProcess(Object result) {
        // Hidden first, so the dialog closes on every outcome, cancel included.
        hideProgressDialog();
        if (queryCanceled)
            return;
        if (UserApp.isCancelError(result)) {
            if (dataEvt != null) dataEvt.onDataCanceled();
            return;
        }
        if (result instanceof Throwable) {
            Throwable err = (Throwable) result;
            // Some exceptions have no message, for example a NullPointerException, so toString is
            // used instead.
            String msg = err.getMessage() != null ? err.getMessage() : err.toString();
            if (dataEvt != null) dataEvt.onDataError(msg);
            else if (showProgress) UserApp.showShortToast(theCtx, msg);
            return;
        }
        // Cleared on success so that a later cancelDataLoading has no connection to kill.
        queryingUrl = null;
        if (dataEvt != null) dataEvt.onDataLoaded(this);
    }

    protected void showProgressDialog() {
        // A dialog needs an Activity and the main thread. Otherwise the load runs without one, and
        // there is no back-key cancel.
        if (!showProgress || loadingMessage == null || !(theCtx instanceof Activity)
                || Looper.myLooper() != Looper.getMainLooper())
            return;
        mProgressDlg = UserApp.createProgressDialog(theCtx);
        if (loadingTitle != null) mProgressDlg.setTitle(loadingTitle);
        mProgressDlg.setMessage(loadingMessage);
        // 只能用返回键关闭，并取消加载
        mProgressDlg.setCancelable(false);
        mProgressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys other than back pass through to the dialog.
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                // Acting only on ACTION_UP cancels once per press. Returning true consumes back
                // even when progressCancelable is false, so back never just closes the dialog.
                if (progressCancelable && event.getAction() == KeyEvent.ACTION_UP) cancelDataLoading();
                return true;
            }
        });
        mProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared only if the field still holds this dialog, so a dialog from a newer load
                // is not lost.
                if (mProgressDlg == dialog) mProgressDlg = null;
            }
        });
        UserApp.showDialog(mProgressDlg);
    }

    protected void hideProgressDialog() {
        // Captured locally so that the delayed dismiss closes this dialog even if mProgressDlg is
        // replaced meanwhile.
        final ProgressDialog dlg = mProgressDlg;
        if (dlg == null) return;
        if (delayHideProgress > 0) {
            // For example, delayHideProgress = 500 keeps the dialog on screen 500 ms after the
            // result arrives.
            UserApp.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserApp.dismissDialog(dlg);
                }
            }, delayHideProgress);
        } else
            UserApp.dismissDialog(dlg);
    }

    class DataLoadTask extends AsyncTask<Object, Integer, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            return fetchData();
        }

        @Override
        protected void onPostExecute(Object result) {
            doCtResultProcess(result);
        }
    }
}
