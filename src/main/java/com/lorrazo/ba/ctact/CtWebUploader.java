package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.net.Uri;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.util.CtRuntimeException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 上传一个文件（路径或Uri）到url（multipart/form-data，params为附加的表单字段），
 * 应答JSON解析到dataMap；resultCode为"-1"时以errorMsg报错。进度框与取消方式同CtDataLoader。
 */
public class CtWebUploader extends CtDataLoader {
    public String uploadUrl;
    public Map<String, Object> uploadParams;
    protected Object uploadFile;
    protected String uploadFileName;

    public void init(Activity act, OnCtDataEvent evt, String url, Map params, String filePath) {
        File f = new File(filePath);
        startUpload(act, evt, url, params, f, f.getName());
    }

    public void initUri(Activity act, OnCtDataEvent evt, String url, Map params, Uri uri) {
        String name = uri.getLastPathSegment();
        startUpload(act, evt, url, params, uri, name != null ? name : "file");
    }

    @SuppressWarnings("unchecked")
    protected void startUpload(Activity act, OnCtDataEvent evt, String url, Map params, Object file, String fileName) {
        theCtx = act != null ? act : UserApp.getInstance();
        if (evt != null) dataEvt = evt;
        uploadUrl = NetUtil.resolveUrl(url, theCtx);
        uploadParams = params;
        uploadFile = file;
        uploadFileName = fileName;
        loadData();
    }

    @Override
    public JSONObject doGetCtNetJsonData() {
        Map<String, Object> files = new HashMap<String, Object>();
        files.put(uploadFileName, uploadFile);
        Map<String, Object> reqParams = new HashMap<String, Object>();
        reqParams.put("REQUEST.UPLOAD_PARAMS", uploadParams != null ? uploadParams : new HashMap<String, Object>());
        reqParams.put("REQUEST.UPLOAD_FILES", files);
        queryingUrl = uploadUrl;
        Object re = NetUtil.request(uploadUrl, null, reqParams, UserApp.getInstance(), false);
        String text = re == null ? "" : re.toString().trim();
        if (!text.startsWith("{")) return null;
        JSONObject jo = UserApp.getInstance().parseJson(text);
        if ("-1".equals(jo.optString("resultCode")))
            throw new CtRuntimeException(jo.optString("errorMsg", UserApp.formatStringResource("ba_netutil_result_code_error", "请求执行失败：错误代码%s", "-1")));
        return jo;
    }
}
