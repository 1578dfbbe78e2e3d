package com.lorrazo.ba.ctact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.Codec;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CtWebFileLoader {
    public static String cacheFilePath = UserApp.getBaFilesDir(); //缓存文件目录，全局静态
    public static String cacheFileName = "webfile";	  //缓存的文件文件名
    public static long maxCacheFileSize = 1024*1024*1024;//缓存的的大小 缺省1G
    public static boolean keepFailedCacheFile = false;  //出错文件是否保留,缺省删除
    //最后下载时间的标记
    public static long lastDownloadTime =0;
    /**
     * Shared timestamp refreshed when a download starts, during long downloads and on completion;
     * it synchronizes on the String object currently held in cacheFilePath.
     */
    public static void updateLastDownloadTime(){
        synchronized (cacheFilePath){
            lastDownloadTime = System.currentTimeMillis();
        }
    }
    
    public String fileUrl;
    /**
     * Table name used by every cache query of this instance; the static loadFileOfUrlFromCache
     * takes its table as a parameter instead.
     */
    public String cacheTableName = CtWebFileLoader.TABLE_CT_FILE_CACHE;

    public Context theCtx;
    public CtDataLoader.OnCtDataEvent theEvt;
    public String loadingMessage = UserApp.getStringResource("ba_msg_loading");
    public ProgressDialog mProgressDlg = null;
    /**
     * When true, init downloads on the calling thread and fires the events there; otherwise init
     * must be called on the main thread.
     */
    public boolean dontUseAsyncTask = false;
    /**
     * Set by cancelDataLoading and checked before errors after the download, so a cancelled
     * request is reported only as a cancel.
     */
    protected boolean queryCanceled = false;
    /**
     * URL of the running request, used by cancelDataLoading to kill its connections; cleared on
     * success or cancel.
     */
    protected String queryingUrl = null; 
    public static final String TABLE_CT_FILE_CACHE="ct_webfile_cache";

    /**
     * Extra request headers copied into each request made by saveFileOfUrlToCache on this
     * instance.
     */
    public Map<String,Object> headerInfo = null;
    
    /**
     * Resolves fileUrl, downloads it into the cache and reports the outcome through theEvt, which
     * may be null, so every callback is guarded.
     */
    public void init(Context ctx, CtDataLoader.OnCtDataEvent theEvt, String fileUrl) {
        this.theCtx = ctx;
    	this.theEvt = theEvt;
        queryingUrl = this.fileUrl = NetUtil.resolveUrl(fileUrl, ctx);
        // Synchronous path: the download, the cancel check and the callbacks all run on the
        // caller's thread, which blocks until the file is fetched.
        if (dontUseAsyncTask) {
        	Object re = downloadFileUrl();
            // Cancellation is checked before errors, so a failure after cancelDataLoading reaches
            // the owner as a cancel, not as an error message.
            if (UserApp.isCancelError(re) || queryCanceled) {
                if (theEvt!=null) theEvt.onDataCanceled();
                return;
            }
        	if (re instanceof Throwable) {
        		String errStr = ((Exception)re).getMessage();
        		if (theEvt!=null) theEvt.onDataError(errStr);
        		return;
        	}
            queryingUrl = null;
        	if (theEvt!=null) theEvt.onDataLoaded(null);
        	return;
        }
        // AsyncTask must be started from the main thread, so other threads are rejected here and
        // have to use dontUseAsyncTask.
        if (Looper.myLooper()!=Looper.getMainLooper())
            throw new RuntimeException("WebFile异步任务只能在主线程中调用，如需要在其它线程使用请设置为非异步模式（dontUseAsyncTask=true，所有事件均在同一线程执行）");
        // Setting loadingMessage to null runs the download without a progress dialog.
        if (loadingMessage != null) {
            final CtWebFileLoader loader = this;
            mProgressDlg = UserApp.createProgressDialog(theCtx);
            mProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDlg.setMessage(loadingMessage);
            // The dialog cannot be dismissed by the user; instead the key listener below turns the
            // back key into cancelDataLoading and consumes the key.
            mProgressDlg.setCancelable(false);
            DialogInterface.OnKeyListener osl = new DialogInterface.OnKeyListener() {
    			@Override
    			public boolean onKey(DialogInterface dialog, int keyCode,
    					KeyEvent event) {
    				if (keyCode == KeyEvent.KEYCODE_BACK) {
    					loader.cancelDataLoading();
    					return true;
    				}
    				return false;
    			}
            };
            mProgressDlg.setOnKeyListener(osl);
            // Clears mProgressDlg when the dialog goes away so the field does not keep a dismissed
            // dialog.
            DialogInterface.OnDismissListener ods = new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				loader.mProgressDlg = null;
    			}
            };
            mProgressDlg.setOnDismissListener(ods);
            UserApp.showDialog(mProgressDlg);
        }
        // The download runs in doInBackground and the result comes back to onPostExecute on the
        // main thread.
        new FileUrlLoader().execute();
    }

    /**
     * Kills the connections of the running URL through NetUtil and reports the cancel immediately,
     * without waiting for the download to end.
     */
    public void cancelDataLoading() {
        queryCanceled = true;
        if (queryingUrl!=null)
            NetUtil.killConnections(queryingUrl);
        if (theEvt!=null)
            theEvt.onDataCanceled();
        queryingUrl = null;
    }

    /**
     * Static shortcut that uses a fresh loader, so the default table name applies.
     */
    public static Map<String,Object> loadFilesFromCache(Object templData) {
        return new CtWebFileLoader().doLoadFilesFromCache(templData);
    }

    /**
     * Returns a map from each FILEURL value in templData to its complete cache file path; empty
     * when the cache table does not exist yet or templData is neither a list nor a map.
     */
    public Map<String,Object> doLoadFilesFromCache(Object templData) {
        Map<String,Object> re = new HashMap<String,Object>();
        if (!UserApp.getInstance().hasCacheData(cacheTableName))
            return re;
        if (templData instanceof List<?>) {
            List<Map<String,Object>> plist = DataUtils.toMapList(templData);
            for (Map<String,Object> pub : plist) {
                collectCacheFiles(pub,re);
            }
        }
        if (templData instanceof Map<?,?>) {
            collectCacheFiles(DataUtils.toMap(templData),re);
        }
        return re;
    }

    /**
     * Walks a map recursively: FILEURL* string values are looked up, nested maps and lists are
     * descended into. Example: {FILEURL1: "a", items: [{FILEURL: "b"}]} looks up both "a" and "b".
     */
    private void collectCacheFiles(Map<String,Object> mapObj, Map<String,Object> re) {
        if (mapObj==null) return;
        for (String fkey:mapObj.keySet()) {
            Object v = mapObj.get(fkey);
            String purl;
            if (v instanceof String && fkey.startsWith("FILEURL")) {
                purl = DataUtils.toStr(v);
                if (purl!=null && purl.length()>0) {
                    // Looks up the cache row whose id is this URL, URL-encoded in the query.
                    String getFileLocQry = "sqldb://"+cacheTableName+"/getobj?id="+NetUtil.urlEncode(purl);
                    Object loc = UserApp.getInstance().getCacheData(getFileLocQry, null);
                    // Maps each URL to its recorded cache file. URLs with no record, or whose download
                    // has not finished (download_time other than 0), are left out.
                    if (loc instanceof Map<?,?> && "0".equals(DataUtils.toStr(DataUtils.toMap(loc).get("download_time"))))
                        re.put(purl, DataUtils.toMap(loc).get("cache_file"));
                }
            }
            if (v instanceof Map<?,?>) {
                collectCacheFiles(DataUtils.toMap(v),re);
            }
            if (v instanceof List<?>) {
                List<Map<String,Object>> plist = DataUtils.toMapList(v);
                for (Map<String,Object> pub : plist) {
                    collectCacheFiles(pub,re);
                }
            }

        }
    }

    /**
     * Makes sure the cache table exists, then downloads every FILEURL* value in templData one
     * after another on the calling thread; a failed download throws and stops the walk.
     */
    public void downloadFilesToCache(Object templData) {
        if (!UserApp.getInstance().hasCacheData(cacheTableName))
        {
            //数据表不存在，初始化数据表
        	String getFileLocQry = "sqldb://"+cacheTableName+"/init?id=s";
        	// Declares the cache_file and download_time columns next to id; rows are written later
        	// through /put.
        	getFileLocQry += "&cache_file=s&download_time=s";
        	UserApp.getInstance().getCacheData(getFileLocQry, null);
        }
        if (templData instanceof List<?>) {
            List<Map<String,Object>> plist = DataUtils.toMapList(templData);
            for (Map<String,Object> pub : plist) {
                downloadFilesFromMap(pub);
            }
        }
        if (templData instanceof Map<?,?>) {
            downloadFilesFromMap(DataUtils.toMap(templData));
        }
    }

    /**
     * Same recursive walk as collectCacheFiles, but each non-empty FILEURL* string is downloaded
     * instead of looked up.
     */
    private void downloadFilesFromMap(Map<String,Object> mapObj) {
        if (mapObj==null) return;
        for (String fkey:mapObj.keySet()) {
            Object v = mapObj.get(fkey);
            String purl;
            if (v instanceof String && fkey.startsWith("FILEURL")) {
                purl = DataUtils.toStr(v);
                if (purl!=null && purl.length()>0) {
                	saveFileOfUrlToCache(purl);
                }
            }
            if (v instanceof Map<?,?>) {
            	downloadFilesFromMap(DataUtils.toMap(v));
            }
            if (v instanceof List<?>) {
                List<Map<String,Object>> plist = DataUtils.toMapList(v);
                for (Map<String,Object> pub : plist) {
                	downloadFilesFromMap(pub);
                }
            }

        }
    }
    
    /**
     * Downloads one URL into the cache unless it is already complete or another download of it is
     * active, resuming into a known partial file when a previous attempt went stale. Null and
     * non-http(s) URLs are ignored silently; network and I/O failures are thrown as
     * CtRuntimeException, while an MD5 mismatch only discards the result.
     */
    public void saveFileOfUrlToCache(String fileUrl){
    	if (fileUrl == null) return;
    	fileUrl = NetUtil.resolveUrl(fileUrl,this.theCtx);
    	//只能下载网络文件
    	if (!fileUrl.startsWith("http://") && !fileUrl.startsWith("https://")) return;
        updateLastDownloadTime();
        //判断文件的大小
        String downloadPath = CtWebFileLoader.cacheFilePath;
        File fileDir = new File(downloadPath);
        // The size and free-space checks run only when the cache directory already exists; a
        // missing directory is created further down.
        if(fileDir.exists())
        {
            Long fileSize =0L;
            File[] files = fileDir.listFiles();
            if(files != null)
            {
                for(File file : files)
                {
                    // Only the direct entries of the directory are summed.
                    fileSize = fileSize + file.length();
                }
                if(fileSize>=maxCacheFileSize){
                //需要清除部分缓存的文件
                    cleanWebFileCache();
                    //再次重新获取文件的大小
                    fileSize =0L;
                    // Reuses the old array: files deleted by cleanWebFileCache now report length
                    // 0, so the new sum covers only what remains.
                    for(File file : files)
                    {
                        fileSize = fileSize + file.length();
                    }
                }
                //判断是否可以下载
                if(fileSize<maxCacheFileSize)
                {
                    // Free space is measured on external storage, and at or below 100 MiB
                    // (104,857,600 bytes) the download is refused.
                    if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        UserApp.logDebug("can't find sdcard, so can't going download");
                        return;
                    }
                    File file = Environment.getExternalStorageDirectory();
                    StatFs stat = new StatFs(file.getPath());
                    long blockSize = stat.getBlockSize();
                    long availableBlocks = stat.getAvailableBlocks();
                    // Bytes free = available blocks times block size, e.g. 25,600 blocks of 4,096
                    // bytes is exactly 104,857,600 and is refused.
                    long availableStorageSize = availableBlocks*blockSize;
                    Log.e("手机可用空间",availableStorageSize+"");
                    if(availableStorageSize<=(long)(1024*1024*100))
                    {
                        UserApp.logDebug("remain sdcard storage size:= " + Long.toString(availableStorageSize) + " less then limit size:= " + Long.toString((long)(1024*1024*100)) + ", can't going download");
                        return;
                    }
                }else
                {
                    UserApp.logDebug("web file cache: size=: " + Long.toString(fileSize) + " over flow size=: " + maxCacheFileSize + " can't going download");
                    return;
                }
            }
        }

    	  UserApp.logDebug("loading web file: " + fileUrl);
    	//判断是否需要从上次的位置继续下载数据
    	String getFileLocQry = "sqldb://"+cacheTableName+"/getobj?id="+NetUtil.urlEncode(fileUrl);
    	String savePath = null;
        // Without a row, downloadTime stays at now and savePath stays null, which the checks below
        // treat as a fresh start.
        Long  downloadTime = System.currentTimeMillis();
    	Object loc = UserApp.getInstance().getCacheData(getFileLocQry, null);
    	if (loc instanceof Map<?, ?>){
            Map map = DataUtils.toMap(loc);
    		savePath = (String) map.get("cache_file");
            if(map.get("download_time")!=null){
                // download_time is parsed as a decimal string.
                downloadTime = Long.parseLong((String) map.get("download_time"));
            }
    		
    		File path = new File(savePath);
    		if(path.exists()){
    			// Touching the file marks it recently used, so cleanWebFileCache removes it later
    			// than older files.
    			path.setLastModified(System.currentTimeMillis());
    		}
    		else{
    			// A row whose file is gone is treated as never downloaded: -1 makes the age check
    			// pass and the null path starts a new file.
    			downloadTime = -1L;
    			savePath = null;
    		}
    	}

        if(0L == downloadTime){//已经下载过了
            return ;
        }

        // Whole minutes by integer division: the empty branch is taken once at least 120,000 ms
        // have passed. E.g. 119,999 ms gives 1 and falls to the else branch, where an existing
        // path means another download is still active and this request is dropped.
        if(1 < (System.currentTimeMillis()-downloadTime)/60000){
        }else{//距上次下载时间不足两分钟
            if(savePath != null){
                //已经正在下载呢，不能再下了
                UserApp.logDebug("duplicated web file request: skipped - " + fileUrl);
                return;
            }
        }

        // Reached with a path only for a stale attempt; the row gets a fresh timestamp so
        // concurrent requests see it as active again.
        if(savePath != null){
            //文件链接较久，这里更新下下载时间
            UserApp.logDebug("duplicated web file request: last req timeout, restart - " + fileUrl);
            String putCacheUrl = "sqldb://"+cacheTableName+"/put";
            Map<String,Object> dicFileLoc = new HashMap<String,Object>();
            dicFileLoc.put("id", fileUrl);
            dicFileLoc.put("cache_file", savePath);
            downloadTime = System.currentTimeMillis();
            dicFileLoc.put("download_time",downloadTime);
            UserApp.getInstance().getCacheData(putCacheUrl,dicFileLoc);
        }

        Map<String,Object> dicHeader = null;
        dicHeader = new HashMap<String,Object>();
        if (headerInfo!=null)
            dicHeader.putAll(headerInfo);
        // This flag goes with a request whose result is used directly as an HttpURLConnection
        // below.
        dicHeader.put("RESPONSE.NEED_HTTP_CONN", "1");

        long receivePos = 0;
        if(savePath != null){ //向前移动下文件的指针（下载出错这可能发生）
            File file = new File(savePath);
            // The range starts at the byte count already on disk, e.g. a 5,000-byte partial file
            // sends bytes=5000.
            receivePos = file.length();
            dicHeader.put("RANGE", "bytes="+receivePos);
            UserApp.logDebug("web file restart from: " + receivePos);
        }
    	// A null connection is reported as a download failure before any new file is named or
    	// recorded.
    	HttpURLConnection conn = (HttpURLConnection) NetUtil.request(fileUrl, null, dicHeader, UserApp.getInstance(), true);
		if (conn == null)
		{
            throw new CtRuntimeException(UserApp.getStringResourceOrDefault("ba_ctdata_file_download_failed", "下载文件内容失败"));
		}
		
        InputStream is = null;
    	FileOutputStream fos = null;
        if(savePath == null){
            //起始位置文件位置名称生成逻辑
            UserApp.logDebug("new web file download req");
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            if(contentDisposition == null)
            {
                contentDisposition = "";
            }
            else
            {
                // Keeps only the extension of the offered name, e.g. attachment;
                // filename="report.pdf" becomes "report.pdf", then report.pdf, then .pdf.
                int nStart = contentDisposition.indexOf("filename=");
                if(nStart >= 0)
                    contentDisposition = contentDisposition.substring(nStart+9);
                int nFind = contentDisposition.indexOf(";");
                if(nFind >= 0)
                    contentDisposition = contentDisposition.substring(0, nFind);
                if(contentDisposition.startsWith("\"") && contentDisposition.endsWith("\""))
                    contentDisposition = contentDisposition.substring(1, contentDisposition.length()-1);
                //只保留后缀名
                int pos = contentDisposition.lastIndexOf(".");
                // pos > 0 leaves names without a dot, or with only a leading dot, unchanged; the
                // result is used as a suffix.
                if(pos > 0)
                    contentDisposition = contentDisposition.substring(pos);
                // Any path separator or NUL drops the suffix, so it cannot add a path separator to
                // the file name.
                if(contentDisposition.indexOf('/') >= 0 || contentDisposition.indexOf('\\') >= 0
                        || contentDisposition.indexOf('\0') >= 0)
                    contentDisposition = "";
            }
            String tempPath = CtWebFileLoader.cacheFilePath;
            File dirPath = new File(tempPath);
            if (!dirPath.exists())
                dirPath.mkdirs();
            // Draws random 8-character parts until the name is unused, e.g.
            // <dir>/webfile_<random>_.pdf.
            do {
                savePath = tempPath + "/" + cacheFileName + "_" + Codec.randomString(8) + "_" + contentDisposition;
                File idFile = new File(savePath);
                if (!idFile.exists())
                    break;
            } while (true);
            // Records the new path with the start time before any byte is read, so a parallel
            // request within two minutes is skipped and an interrupted run leaves a row that can
            // be resumed.
            String putCacheUrl = "sqldb://"+cacheTableName+"/put";
            Map<String,Object> dicFileLoc = new HashMap<String,Object>();
            dicFileLoc.put("id", fileUrl);
            dicFileLoc.put("cache_file", savePath);
            dicFileLoc.put("download_time", downloadTime);
            UserApp.getInstance().getCacheData(putCacheUrl,dicFileLoc);
        }
        int rdBufSize = 8192;
        byte[] rdBuffer = new byte[rdBufSize];
        int readBytes = 0;
		int totalReadBytes = 0;
		try {
            fos = new FileOutputStream(savePath);
			is = conn.getInputStream();
			while ((readBytes = is.read(rdBuffer))!=-1) {
				fos.write(rdBuffer, 0, readBytes);
				totalReadBytes+=readBytes;

                //文件下载超时发生，完善指定位置的下载时间
                if(1 <= (System.currentTimeMillis()-downloadTime)/60000){
                    // Heartbeat: after one whole minute since downloadTime the row's timestamp is
                    // refreshed, keeping it inside the two-minute window that makes other requests
                    // skip this URL.
                    UserApp.logDebug("web file download timeout: update download time");
                    String putCacheUrl = "sqldb://"+cacheTableName+"/put";
                    Map<String,Object> dicFileLoc = new HashMap<String,Object>();
                    dicFileLoc.put("id", fileUrl);
                    dicFileLoc.put("cache_file", savePath);
                    downloadTime = System.currentTimeMillis();
                    dicFileLoc.put("download_time",downloadTime);
                    UserApp.getInstance().getCacheData(putCacheUrl,dicFileLoc);
                    updateLastDownloadTime();
                }
			}
            // Closed before hashing so the MD5 covers every written byte.
            fos.flush();
            fos.close();
			// An md5 query parameter on the URL enables verification, compared case-insensitively;
			// a null hash from Codec counts as a mismatch.
			String expectMd5 = NetUtil.getUrlParam(fileUrl, "md5");
			if (expectMd5!=null && expectMd5.length()>0) {
				expectMd5 = expectMd5.toLowerCase();
				String md5 = Codec.fileMd5(savePath);
				if (md5 == null)
                    md5 = "";
				md5 = md5.toLowerCase();
				if (!expectMd5.equals(md5)) {
					//md5校验错误
					UserApp.logDebug("load web file failed: size=" + Integer.toString(totalReadBytes) + " md5 mismatch - " + md5 + " " + savePath + " url: " + fileUrl);
			        // On mismatch the row is removed as well, so the next call starts over with a
			        // new file; the method returns normally, without an error.
			        if (!keepFailedCacheFile) {
						UserApp.logDebug("delete failed web file cache: " + savePath);
			        	new File(savePath).delete();

			        }
			        else {
			        	UserApp.logDebug("keep failed web file cache: " + savePath);
			        }
			        //把下载信息从缓存的数据库中删除
			        getFileLocQry = "sqldb://"+cacheTableName+"/remove?id="+NetUtil.urlEncode(fileUrl);
			        UserApp.getInstance().getCacheData(getFileLocQry, null);
			        return;
				}
				UserApp.logDebug("load web file check ok: size=" + Integer.toString(totalReadBytes) + " md5 ok - " + md5 + " " + savePath + " url: " + fileUrl);
	        }

            //把下载信息写到缓存的数据库中去
            String putCacheUrl = "sqldb://"+cacheTableName+"/put";
            Map<String,Object> dicFileLoc = new HashMap<String,Object>();
            dicFileLoc.put("id", fileUrl);
            dicFileLoc.put("cache_file", savePath);
            // download_time 0 marks the file complete for collectCacheFiles and
            // loadFileOfUrlFromCache.
            dicFileLoc.put("download_time", 0);
            UserApp.getInstance().getCacheData(putCacheUrl,dicFileLoc);
            updateLastDownloadTime();
			UserApp.logDebug("loaded web file: " + savePath + " url: " + fileUrl);
		}
		catch (Throwable e) {
			UserApp.logDebug("load web file error: " + savePath + " url: " + fileUrl + " errorMsg:"+e.getMessage());
            // The partial file and its row are kept on error, so a later call after two minutes
            // resumes into the same path.
            if(savePath != null){
                try {
                    File file = new File(savePath);
                    if (file.exists())
                    {
                        UserApp.logDebug("going to reload error web file cache: " + savePath);
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
			// Errors are wrapped with the NETWORK category, and both branches rethrow a
			// CtRuntimeException.
			e = UserApp.getInstance().wrapError(e, "NETWORK");
			if (e instanceof CtRuntimeException)
				throw (CtRuntimeException)e;
			else
				throw new CtRuntimeException(e.getMessage());
		}
		finally {
			// Runs on every exit, including the MD5 mismatch return; fos may already be closed,
			// which a second close tolerates.
			if (fos != null) {
				try { fos.close(); } catch (Throwable e2) { }
			}
			// Releases the connection and removes it from NetUtil's registry, so cancelDataLoading
			// no longer targets it.
			conn.disconnect();
			NetUtil.unregisterConnection(conn);
		}
    }
    
    /**
     * Runs downloadFileUrl on a worker thread and turns its result into the owner's callbacks on
     * the main thread.
     */
    class FileUrlLoader extends AsyncTask<String, Integer, Object> {

    	CtWebFileLoader owner = CtWebFileLoader.this;
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		UserApp.dismissDialog(owner.mProgressDlg);
            //已取消时只通知取消事件
            if (UserApp.isCancelError(result) || owner.queryCanceled) {
                if (owner.theEvt!=null) owner.theEvt.onDataCanceled();
                return;
            }
    		// Without a callback, an error is shown as a short toast instead.
    		if (result instanceof Throwable) {
    			String errStr = ((Exception)result).getMessage();
        		if (owner.theEvt!=null) owner.theEvt.onDataError(errStr);
        		else UserApp.showShortToast(theCtx, errStr);
                return;
    		}
            owner.queryingUrl = null;
    		if (owner.theEvt!=null) owner.theEvt.onDataLoaded(null);
        }
    	
        @Override
        protected Object doInBackground(String... params) {
        	// theEvt.afterFetchData is therefore called on the worker thread in async mode.
        	return downloadFileUrl();
        }

    }

    /**
     * Wraps fileUrl as a one-entry template under FILEURL and downloads it through a new loader,
     * so the transfer uses that loader's default table and empty headerInfo. Returns "OK" on
     * success or the caught Throwable; afterFetchData runs only on success.
     */
    private Object downloadFileUrl(){
    	try {
            CtWebFileLoader fl = new CtWebFileLoader();
            Map<String, Object> fp = new HashMap<String,Object>();
            fp.put("FILEURL", this.fileUrl);
            fl.downloadFilesToCache(fp);
            if (theEvt!=null) theEvt.afterFetchData();
    	} catch (Throwable e) {
    		e.printStackTrace();
    		return e;
    	}
        return "OK";
    }

    //缓存超过上限时按最近修改时间清理最旧的文件
    public static void cleanWebFileCache() {
        // Deletes cache files oldest first until the directory is more than 10 MiB under
        // maxCacheFileSize; nothing happens below the limit.
        String downloadPath = CtWebFileLoader.cacheFilePath;
        File fileDir = new File(downloadPath);
        if(!fileDir.exists()) return;
        //计算文件的大小，以便算是否需要清理
        Long fileSize =0L;
        File[] files = fileDir.listFiles();
        if (files==null) return;
        for(File file : files)
        {
            fileSize = fileSize + file.length();
        }
        if (fileSize < maxCacheFileSize) return;
        UserApp.logDebug("clean web file cache: size=" + Long.toString(fileSize));
        long freeSize = 1024*1024*10; //清理到比上限少10M为止
        List<File> lf = new ArrayList<File>();
        for (File f: files) {
            lf.add(f);
        }
        // Sorted newest first, so the loop below walks from the oldest file forward.
        Collections.sort(lf, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2) {
                if (f1.lastModified()<f2.lastModified())
                    return 1;
                else if (f1.lastModified()>f2.lastModified())
                    return -1;
                return 0;
            }
        });
        // With the default 1 GiB limit deletion stops below 1,063,256,064 bytes; e.g. at
        // 1,080,000,000 bytes, files go oldest first until more than 16,743,936 bytes are freed.
        for (int i=lf.size()-1; i>=0; i--) {
            File rmf = lf.get(i);
            fileSize -= rmf.length();
            UserApp.logDebug("delete web file cache: " + rmf.getName() + " tm: "+Long.toString(rmf.lastModified()));
            // Rows that point to deleted files stay in the table; both lookups check that the file
            // exists.
            rmf.delete();
            //回收足够的空间，就中断
            if (fileSize< (maxCacheFileSize - freeSize)) break;
        }
    }

    //清理系统缓存的文件
    public static void clearAppTempFilePath(){
        //清除文件下载临时目录
        String baDir = UserApp.getBaFilesDir();
        // Deletes the whole files directory from UserApp, which is also the default cacheFilePath;
        // cache rows are not removed here.
        UserApp.logDebug("clearAppTempFilePath: " + baDir);
        DataUtils.deleteDirectory(baDir);
    }
    //从web file缓存表取该URL对应的缓存文件
    public static String loadFileOfUrlFromCache(String fileUrl, String cacheTableName){
    	// Resolved without a Context. A cached path is returned only when its file exists and
    	// download_time is 0; null covers every other case, including lookup errors.
    	fileUrl = NetUtil.resolveUrl(fileUrl,(Context) null);
        //要读取的数据本地文件,返回能得出路径,直接返回
        if(fileUrl.startsWith("file://")){
            return fileUrl.substring(7);
        }
        //系统图标,返回能得出路径,直接返回
        else if(fileUrl.startsWith("android.resource://")){
        	return fileUrl;
        }
        try {
            String getFileLocQry = "sqldb://"+cacheTableName+"/getobj?id="+NetUtil.urlEncode(fileUrl);
            String savePath = null;
            // -1 stands for a row without download_time, which never counts as complete.
            Long  downloadTime = -1L;
            Object loc = UserApp.getInstance().getCacheData(getFileLocQry, null);
            if (loc instanceof Map<?, ?>){
                Map map = DataUtils.toMap(loc);
                //download_time为0表示已下载完成
                savePath = (String) map.get("cache_file");
                if(map.get("download_time")!=null){
                    downloadTime = Long.parseLong((String) map.get("download_time"));
                }
                File path = new File(savePath);
                if(path.exists() && 0 == downloadTime){
                    // Refreshing the modification time on each read keeps frequently used files
                    // out of cleanWebFileCache's oldest-first deletion.
                    path.setLastModified(System.currentTimeMillis());
                    return savePath;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
