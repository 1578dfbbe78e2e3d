/*
 * Backs the list of replies to a letter. Each row is filled by CtActEnvHelper.createCtTagUIEx, and
 * then the item's 回复附件列表 is split into pictures and at most one voice clip. Pictures go to a
 * nested grid driven by MailboxPicAdapter, and tapping one opens ImageActivity. The clip plays on
 * tap through the static VoicePlayer that all rows share. A clip already present in the .record
 * folder under UserApp.getBaFilesDir() plays at once; otherwise RecordDownloadThread fetches it
 * into that folder on a worker thread and plays it when done. The context must be an Activity.
 */
package com.lorrazo.sq_life.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.sq_life.R;
import com.lorrazo.sq_life.alarm.VoicePlayer;
import com.lorrazo.weixun.msgview.bbs.NoScrollGridView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 回复信适配器
 */
public class MailboxReplyAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> items;
    private CtActEnvHelper.OnCtViewUrlExecEvent listener;

    public MailboxReplyAdapter(Context context, List<Map<String, Object>> items, CtActEnvHelper.OnCtViewUrlExecEvent listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(context, R.layout.act_sqgj_mailbox_replylist_item);
            convertView = vh.getRootView();
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> item = items.get(position);
        CtActEnvHelper.createCtTagUIEx((Activity) context, convertView, item, listener);
        LinearLayout voiceLayout = (LinearLayout) vh.findView(R.id.record);
        ProgressBar progressName = (ProgressBar) vh.findView(R.id.voice_leftplay_pb);
        TextView voiceTime = (TextView) vh.findView(R.id.tv_playvideo);
        NoScrollGridView picGrid = (NoScrollGridView) vh.findView(R.id.gv_pic);
        // The raw attachment list as text. "[]" marks a reply without attachments, so both the
        // grid and the voice bar are hidden, which also clears what a recycled row showed before.
        String attachments = DataUtils.toStr(item.get("回复附件列表"));
        if (attachments == null || attachments.equals("[]")) {
            picGrid.setVisibility(View.GONE);
            voiceLayout.setVisibility(View.GONE);
        } else {
            List<Map<String, Object>> imageModel = DataUtils.getMapList(item, null, "回复附件列表", "回复附件列表");
            if (imageModel.size() > 0) {
                List<Map<String, Object>> picList = new ArrayList<>();
                Map<String, Object> recordMap = null;
                // Any file whose name contains ".amr" is treated as the voice clip and the rest as
                // pictures; if several clips exist, the last one wins. Example: a.jpg, b.amr and
                // c.png give two pictures and b.amr as the clip.
                for (int j = 0; j < imageModel.size(); j++) {
                    String filename = DataUtils.toStr(imageModel.get(j).get("FILENAME"));
                    if (filename.contains(".amr")) {
                        recordMap = imageModel.get(j);
                    } else {
                        picList.add(imageModel.get(j));
                    }
                }
                if (picList.size() > 0) {
                    picGrid.setVisibility(View.VISIBLE);
                    // A new MailboxPicAdapter and click listener are set on every getView, so the
                    // grid always reflects this row's pictures.
                    picGrid.setAdapter(new MailboxPicAdapter(context, picList));
                    picGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            ArrayList<String> smallArray = new ArrayList<>();
                            ArrayList<String> midArray = new ArrayList<>();
                            ArrayList<String> bigArray = new ArrayList<>();
                            // Builds the URL lists in picList order, so the tapped grid position
                            // indexes the same picture in midArray and bigArray. The three URLs
                            // differ only in sizeType, 1, 2 or 3.
                            for (int i = 0; i < picList.size(); i++) {
                                String pathThumb = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + picList.get(i).get("ID") + "&sizeType=1&loadingImgRes=pic_ico";
                                String pathMid = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + picList.get(i).get("ID") + "&sizeType=2&loadingImgRes=pic_ico";
                                String pathBig = UserApp.getCurrentBaseUrl() + "ctweixun.nx?action=getPic&picId=" + picList.get(i).get("ID") + "&sizeType=3&loadingImgRes=pic_ico";
                                smallArray.add(pathThumb);
                                midArray.add(pathMid);
                                bigArray.add(pathBig);
                            }
                            Intent intent = new Intent(context, ImageActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("images", midArray);
                            bundle.putStringArrayList("images2", bigArray);
                            bundle.putString("type", "net");
                            // The tapped index is sent plus one, so the first picture is sent as
                            // 1.
                            bundle.putInt("pos", position + 1);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }
                    });
                } else {
                    picGrid.setVisibility(View.GONE);
                }
                if (recordMap != null) {
                    voiceLayout.setVisibility(View.VISIBLE);
                    // The clip's map rides on the view tag, and the click handler reads it back
                    // from there rather than from the loop variable.
                    voiceLayout.setTag(recordMap);
                    voiceLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, Object> tagMap = (Map<String, Object>) v.getTag();
                            String filename = DataUtils.toStr(tagMap.get("FILENAME"));
                            String recordId = DataUtils.toStr(tagMap.get("ID"));
                            String recordDir = UserApp.getBaFilesDir() + "/.record/";
                            File tempFile = new File(recordDir, filename);
                            // Rejects names that resolve outside the record folder, for example a
                            // FILENAME of ../x.amr, and shows the toast instead of reading or
                            // writing there.
                            if (!isInsideDir(new File(recordDir), tempFile)) {
                                UserApp.showShortToast("无法播放！");
                                return;
                            }
                            // A file of that name is played directly; a missing one triggers a
                            // download, which plays the clip when finished.
                            if (tempFile.exists()) {
                                //文件已经下载完整，可以直接播放
                                try {
                                    // The player is static and shared by all rows, so it is
                                    // stopped before this clip starts.
                                    VoicePlayer.stop();
                                    VoicePlayer.play(null, recordDir + filename, voiceTime, progressName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String url = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?cvId=12146&itemId=" + recordId;
                                // Each tap on a missing clip starts its own thread, which writes
                                // into the same folder and name checked above.
                                new RecordDownloadThread(filename, url, voiceTime, progressName).start();//在子线程去下载文件
                            }
                        }
                    });
                } else {
                    voiceLayout.setVisibility(View.GONE);
                }
            } else {
                picGrid.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator
     * appended to the folder path keeps a sibling such as /data/.record2/a.amr from matching
     * /data/.record. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the record folder path with a trailing slash and creates the folder on first use.
     * The download thread relies on this before opening files there, while the click handler
     * builds the same path without creating it.
     */
    private String getRecordDir() {
        String dir = UserApp.getBaFilesDir() + "/.record/";
        File localFile = new File(dir);
        if (!localFile.exists()) {
            localFile.mkdirs();
        }
        return dir;
    }

    /**
     * Downloads one clip over HTTP GET into the record folder under its own name. A fileName.txt
     * beside it holds the byte count written so far. Afterwards the thread deletes that counter
     * and either plays the clip or shows a toast if no file remains.
     */
    private class RecordDownloadThread extends Thread {
        private String url, fileName;
        private ProgressBar progressName;
        private TextView voiceTime;

        public RecordDownloadThread(String filename, String url, TextView voiceTime, ProgressBar progressName) {//filename包括后缀
            this.url = url;//构造URl
            this.fileName = filename;//构造文件名称
            this.progressName = progressName;
            this.voiceTime = voiceTime;
        }

        @Override
        public void run() {
            InputStream in = null;
            RandomAccessFile threadFile = null;
            HttpURLConnection http = null;
            boolean completed = false;

            try {
                File progressFile = new File(getRecordDir(), fileName + ".txt");//记住下载过的文件大小
                URL url_ = new URL(url);
                http = (HttpURLConnection) url_.openConnection();
                http.setRequestMethod("GET");
                http.setConnectTimeout(5000);
                // getInputStream throws for HTTP error statuses, so a failed request ends in the
                // catch with completed still false.
                http.getResponseCode();
                in = http.getInputStream();//获取网络输入流
                File threadPartFile = new File(getRecordDir(), fileName);
                threadFile = new RandomAccessFile(threadPartFile, "rw");
                threadFile.seek(0);
                byte[] buffer = new byte[1024];
                int length = 0;
                int total = 0;//记录本次下载文件的大小
                // Each read of up to 1024 bytes is appended to the clip, and the running total is
                // rewritten as decimal text at the start of the counter file. The counter is
                // opened in rwd mode so every write reaches storage. Example: reads of 1024 and
                // then 300 bytes leave "1024" and then "1324".
                while ((length = in.read(buffer)) != -1) {
                    RandomAccessFile progress = new RandomAccessFile(progressFile, "rwd");
                    threadFile.write(buffer, 0, length);
                    total += length;
                    progress.write(String.valueOf(total).getBytes());
                    progress.close();
                }
                in.close();
                threadFile.close();
                completed = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (threadFile != null) {
                    try {
                        threadFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (http != null) {
                    http.disconnect();
                }
                // A partial file is removed so that a later tap does not find and play it, and
                // instead downloads again.
                if (!completed) {
                    new File(getRecordDir(), fileName).delete();
                }
                // 下载结束后播放已下载的文件
                synchronized (VoicePlayer.class) {
                    // This runs under the VoicePlayer class lock, so threads for different clips
                    // do not interleave their counter cleanup and stop-then-play steps.
                    File progressTxtFile = new File(getRecordDir(), fileName + ".txt");
                    progressTxtFile.delete();
                    File tempFile = new File(getRecordDir(), fileName);
                    if (tempFile.exists()) {
                        try {
                            VoicePlayer.stop();
                            VoicePlayer.play(null, getRecordDir() + fileName, voiceTime, progressName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // run() is on the worker thread, so the toast is posted to the UI thread
                        // through the progress bar.
                        progressName.post(new Runnable() {
                            @Override
                            public void run() {
                                UserApp.showShortToast("无法播放！");
                            }
                        });
                    }
                }
            }
        }
    }
}
