/*
 * Shows a grid of business pictures passed in as JSON through the launching intent, opens a
 * full-screen viewer when one is tapped, and in local mode lets a long press delete a picture.
 * loadIntentData must run first because it fills picList and picType, which the adapter, the click
 * listeners and the viewer launchers all read. Confirmed deletions change picList in place and are
 * logged in delItems and dataChanged. The back key and the return command pass these back through
 * setResult.
 */
package com.lorrazo.sq_business;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.sq_events.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 商家图片详情界面
 * <p/>
 * 长按删除商家图片
 * 点图片将所有图片大图展示
 */
public class SqBusinessPicActivity extends Activity {
    /**
     * The mode constants are compared against picType. They are public static but not final.
     */
    public static int MODE_NET = 1;
    public static int MODE_LOCAL = 2;
    public static int MODE_NET_AND_LOCAL = 3;

    /**
     * Filled from the "data" entry of the PIC_DATA JSON and handed to the adapter. It stays null
     * when the PIC_DATA extra is absent.
     */
    private List<Map<String, Object>> picList;
    private Context context;

    private GridView gridView;
    private SqBusinessPicAdapter adapter;
    /**
     * 图片类型
     * 网络图片、本地图片 或 两者混合
     */
    private int picType;

    /**
     * 本界面中是否删除了图片
     */
    private boolean dataChanged = false;

    // 被删除图片的位置
    private List<String> delItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because the adapter and the listeners read picList, picType
        // and context.
        loadIntentData();
        setContentView(R.layout.act_sq_business_pic);
        // Registers urlExecListener, so that view URL commands reach handleUrlCommand.
        CtActEnvHelper.createCtTagUI(this, null, urlExecListener);
        CtActEnvHelper.setViewValue(this, "middle_title", "全部图片");
        initViews();
    }

    private void loadIntentData() {
        this.context = this;
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. Since 0 matches no mode, taps then do nothing
        // and no delete listener is attached.
        picType = intent.getIntExtra("PIC_TYPE", 0);
        String picData = intent.getStringExtra("PIC_DATA");
        if (picData != null) {
            picList = (List<Map<String, Object>>) DataUtils.jsonToMap(picData).get("data");
        }

        if (picType == 0) {
            UserApp.showShortToast(this, "imgs_show_state获取失败");
        }
    }

    private void initViews() {
        // 图片列表
        gridView = (GridView) findViewById(R.id.gv_pic);
        // The adapter is also given picType, so it can render entries according to the mode.
        adapter = new SqBusinessPicAdapter(this, picList, picType);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap opens the viewer with the whole list, starting at the tapped picture; the
                // list is built differently for each mode.
                if (picType == MODE_NET) {
                    gotoNetImage(picList, position);
                } else if (picType == MODE_LOCAL) {
                    gotoLocalImage(picList, position);
                } else if (picType == MODE_NET_AND_LOCAL) {
                    gotoNetAndLocalImage(picList, position);
                }
            }
        });

        // 长按监听删除
        if (picType == MODE_LOCAL) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    UserApp.showDialog(UserApp.createAlertBuilder(context).setTitle("提示")
                            .setMessage("删除图片？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The position is the one captured when the long press
                                    // happened, and it is used once the user confirms.
                                    picList.remove(position);
                                    // The grid is redrawn from the modified picList.
                                    adapter.notifyDataSetChanged();

                                    // 设置更新标识变量
                                    dataChanged = true;
                                    if (delItems == null) {
                                        delItems = new ArrayList<String>();
                                    }
                                    // The index is stored as text, relative to the list as it
                                    // stood at that moment. For example, deleting position 2 twice
                                    // records "2" and "2".
                                    delItems.add("" + position);
                                }
                            }).setNegativeButton("取消", null).create());

                    return true;
                }
            });
        }
    }

    /**
     * 本地图片和新网络图片
     */
    private void gotoNetAndLocalImage(List<Map<String, Object>> picList, int pos) {
        // 创建两个图片列表和一个来源标记列表
        ArrayList<String> imgList = new ArrayList<String>();
        ArrayList<String> imgList2 = new ArrayList<String>();
        ArrayList<Integer> sign = new ArrayList<Integer>();
        // Entries with a customField key are local files taken from "path". Other entries are
        // server images built from "ID". images2 gets an empty string for each local entry, so the
        // three lists stay the same length and line up by index. For example, [local, net] gives
        // images [path, sizeType=2 URL], images2 ["", sizeType=3 URL] and sign [1, 0].
        for (int i = 0; i < picList.size(); i++) {
            String url = "";
            if (picList.get(i).containsKey("customField")) {
                url = DataUtils.toStr(picList.get(i).get("path"));
                sign.add(1);
                imgList2.add("");
            } else {
                url = UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + picList.get(i).get("ID") + "&sizeType=2&addparam_P_IMGDN=1";
                imgList2.add(UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + picList.get(i).get("ID") + "&sizeType=3&addparam_P_IMGDN=1");
                sign.add(0);
            }
            imgList.add(url);
        }

        Intent i = new Intent(this, ImageActivity.class);
        Bundle bundle = new Bundle();
        Log.i("SqBusinessPicActivity", "gotoNetAndLocalImageAct: " + imgList.size() + ":" + imgList2.size() + ":" + sign.size());
        bundle.putStringArrayList("images", imgList);
        bundle.putStringArrayList("images2", imgList2);
        bundle.putIntegerArrayList("sign", sign);
        bundle.putString("type", "netAndlocal");
        // The position is sent plus one, so tapping the first cell sends 1.
        bundle.putInt("pos", pos+1);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void gotoNetImage(List<Map<String, Object>> picList, int pos) {
        ArrayList<String> imgList = new ArrayList<String>();
        ArrayList<String> imgList2 = new ArrayList<String>();
        for (int i = 0; i < picList.size(); i++) {
            String url = UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + picList.get(i).get("ID") + "&sizeType=1&addparam_P_IMGDN=1";
            String url2 = UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + picList.get(i).get("ID") + "&sizeType=2&addparam_P_IMGDN=1";
            String url3 = UserApp.getCurrentBaseUrl() + "ct/cv.nx?cvId=12901&itemId=" + picList.get(i).get("ID") + "&sizeType=3&addparam_P_IMGDN=1";
            // images holds the sizeType=2 URL and images2 the sizeType=3 URL for each entry's ID,
            // in list order.
            imgList.add(url2);
            imgList2.add(url3);
        }
        Intent i = new Intent(this, ImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", imgList);
        bundle.putStringArrayList("images2", imgList2);
        bundle.putString("type", "net");
        bundle.putInt("pos", pos+1);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * 使用本地查看
     */
    private void gotoLocalImage(List<Map<String, Object>> picList, int pos) {
        ArrayList<String> imgList = new ArrayList<String>();
        for (int i = 0; i < picList.size(); i++) {
            // DataUtils.toStr turns each entry's "path" value into the string the viewer receives.
            String url = DataUtils.toStr(picList.get(i).get("path"));
            imgList.add(url);
        }
        Intent i = new Intent(this, ImageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("images", imgList);
        bundle.putString("type", "local");
        bundle.putInt("pos", pos+1);
        i.putExtras(bundle);
        startActivity(i);
    }


    private CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
        @Override
        public boolean doExecUrl(Activity activity, View v, String url) {
            return handleUrlCommand(v, url);
        }
    };

    private boolean handleUrlCommand(View v, String url) {
        if (url.startsWith("cmd://return/")) {
            if (picType == MODE_LOCAL) {
                finishWithResult();
            }
            return false;
        }
        return false;
    }

    /**
     * needRefresh is true only after at least one confirmed deletion. delItems stays null when
     * nothing was deleted. Only the result is set here; finishing the activity is left to the
     * caller.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("needRefresh", dataChanged);
        intent.putStringArrayListExtra("delItems", (ArrayList<String>) delItems);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before the default key handling runs, so it is already in place when
        // back closes the screen.
        if (event.getKeyCode() == event.KEYCODE_BACK) {
            finishWithResult();
        }
        return super.onKeyDown(keyCode, event);
    }
}
