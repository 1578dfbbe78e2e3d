/*
 * Binds each organization row and runs the server calls behind its buttons: removing the
 * organization, or switching to it. A switch first fetches the organization's sub-communities with
 * pickDistrict; if there are any, the user picks one or none in a dialog, and selectCommunity then
 * fetches the area path, resolves its levels and applies the choice. After applying, it reloads
 * the admin, role and function caches for a logged-in user. It then redraws so the
 * current-organization badge moves, and in choose mode finishes the host activity with RESULT_OK.
 * Edit mode, set by the host, swaps each row's switch button for a delete button and disables row
 * taps.
 */
package com.lorrazo.sq_account.myinfo.org;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_common.selectlist.sq.SelectListHelper;
import com.lorrazo.sq_common.util.AdminRoleManager;
import com.lorrazo.sq_common.util.FunctionListCache;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.util.ViewHolder;
import com.lorrazo.wisq_account.R;

import java.util.List;
import java.util.Map;

public class OrgListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Same list instance the activity passes in, so removeOrg's removal also changes the
     * activity's data.
     */
    private List<Map<String, Object>> items = null;
    /**
     * When true, a completed community switch ends the hosting activity with RESULT_OK; this
     * requires the context to be an Activity.
     */
    private boolean finishOnDone = false;
    private boolean editMode = false;

    public OrgListAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        this.items = items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFinishOnDone(boolean finishOnDone) {
        this.finishOnDone = finishOnDone;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder(context, R.layout.act_org_list_item);
            convertView = vh.getRootView();
        } else {
            // Recycled rows reuse the holder stored as the view's tag, so row views are looked up
            // through it rather than inflated again.
            vh = (ViewHolder) convertView.getTag();
        }
        TextView ivOrgLogo = (TextView) vh.findView(R.id.tv_orgName);
        TextView tvCheck = (TextView) vh.findView(R.id.tv_check);
        TextView tvDelete = (TextView) vh.findView(R.id.tv_delete);
        final Map<String, Object> item = items.get(position);
        ivOrgLogo.setText("" + item.get("名称"));
        // IDs are compared as strings; a missing ID becomes "null" and never marks the row as
        // current.
        if (("" + item.get("ID")).equals(OrgStore.getCurOrgId())) {
            tvCheck.setTextColor(context.getResources().getColor(R.color.lr_red));
            tvCheck.setText("当前社区");
            tvCheck.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_red));
        }
        else {
            tvCheck.setTextColor(context.getResources().getColor(R.color.lr_grayD3));
            tvCheck.setText("切换社区");
            tvCheck.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_bg_hollow_gray));
        }
        // In edit mode the delete button replaces the switch button; outside it the delete button
        // is hidden again because recycled rows may still show it.
        if (editMode) {
            tvDelete.setVisibility(View.VISIBLE);
            tvCheck.setVisibility(View.GONE);
            // Deletion happens only after the user confirms the dialog's positive button.
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserApp.showDialog(UserApp.createAlertBuilder(context).setTitle("提示")
                            .setMessage("确定从我的社区里移除该社区？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeOrg(DataUtils.toStr(item.get("ID")), position);
                        }
                    }).setNegativeButton("取消", null).create());
                }
            });
        }
        else {
            tvDelete.setVisibility(View.GONE);
            tvCheck.setVisibility(View.VISIBLE);
        }
        tvCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDistrict(item);
            }
        });
        // Row taps also start a switch, but are ignored while edit mode is on.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode)
                    return;
                pickDistrict(item);
            }
        });
        return convertView;
    }

    @SuppressWarnings("unchecked")
    private void selectCommunity(final Map<String, Object> item, final Map<String, Object> community) {

        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                // When the response has no itemList nothing is applied, redrawn or finished, and
                // no message is shown.
                if (dl.dataMap.get("itemList") != null) {
                    List<Map<String, Object>> areaPaths = DataUtils.toMapList(dl.dataMap
                            .get("itemList"));
                    final SparseArray<String> areaIds = new SparseArray<String>();
                    areaIds.put(0, "0");
                    // follow the parent chain to collect the area id of each level
                    for (int i = 1; i < 5; i++) {
                        for (Map<String, Object> pth : areaPaths) {
                            if (("" + pth.get("PID"))
                                    .equals(areaIds.get(i - 1, null))) {
                                areaIds.put(i, "" + pth.get("ID"));
                                break;
                            }
                        }
                    }
                    SelectListHelper.applyCommunity(context, item, areaIds, community);
                    // The permission and function caches are reloaded from the just-applied
                    // current IDs, so they must run after applyCommunity.
                    if (UserApp.getInstance().isLoggedIn()) {
                        AdminRoleManager.getInstance().loadAdminFlags(OrgStore.getCurSqPId(), OrgStore.getCurOrgId(),context, true);
                        //角色权限
                        AdminRoleManager.getInstance().loadRoleFlags(context, OrgStore.getCurXqId(), true);
                        //加载功能列表缓存
                        FunctionListCache.getInstance().loadFunctions(context, OrgStore.getCurXqId(),true);
                    }
                    // Redraws so the current-organization badge moves to the newly applied row.
                    notifyDataSetChanged();
                    if (finishOnDone) {
                        ((Activity)context).setResult(Activity.RESULT_OK);
                        ((Activity)context).finish();
                    }
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(context, "错误",
                        msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        // The request carries the chosen organization's ID and the current user's ID.
        String addParams = "&addparam_SQId=" + item.get("ID")
                + "&addparam_userId=" + UserApp.getInstance().getUserId();
        dl.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=12602&itemId=1" + addParams;
        dl.cacheExpireTm = 0;
        dl.init(context, 1);
        dl.loadData();
    }

    /**
     * The position is the one captured when the row was bound, and the item at that index is
     * removed on success.
     */
    protected void removeOrg(String orgId, final int position) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.theCtx = context;
        String custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&cvId=11061&itemId=1&addparam_ORGID=" + orgId + "&addparam_USERID=" + UserApp.getInstance().getUserId();
        dl.custDataUrl = custDataUrl;
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void onDataLoaded(CtDataLoader dl) {
                // Only result code "0" removes the row; any other code leaves the list unchanged
                // with no message.
                if (dl.resultCode.equals("0")) {
                    items.remove(position);
                    notifyDataSetChanged();
                    UserApp.showShortToast(context, "移除社区成功");
                }
            }

            @Override
            public void afterFetchData() {

            }

            @Override
            public void onDataError(String msg) {
                UserApp.showLongToast(context, msg);
            }

            @Override
            public void onDataCanceled() {

            }
        });
        dl.cacheExpireTm = 0;
        dl.showProgress = true;
        dl.loadData();
    }

    @SuppressWarnings("unchecked")
    private void pickDistrict(final Map<String, Object> item) {
        CtUrlDataLoader dl = new CtUrlDataLoader();
        dl.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {

            @Override
            public void onDataLoaded(CtDataLoader dl) {
                // A missing, non-list or empty itemList skips the dialog and applies the
                // organization with no community.
                if (dl.dataMap.get("itemList") != null
                        && dl.dataMap.get("itemList") instanceof List<?>
                        && ((List<Object>) dl.dataMap.get("itemList")).size() > 0) {
                    //弹出选择小区对话框
                    final List<Map<String, Object>> list = DataUtils.getMapList(dl.dataMap, null,
                            "itemList", "colNameList");
                    // Index 0 holds the no-selection entry, so the array is one longer than the
                    // list. With two communities the array has three entries, and tapping index 2
                    // selects list.get(1).
                    String[] xiaoQus = new String[list.size() + 1];
                    xiaoQus[0] = "不选择小区";
                    for (int i = 0; i < list.size(); i++) {
                        String name = DataUtils.toStr(list.get(i).get("名称简称"));
                        // Falls back to the full name when the short name is empty.
                        if (name.length() == 0)
                            name = DataUtils.toStr(list.get(i).get("名称"));
                        xiaoQus[i + 1] = name;
                    }
                    UserApp.createAlertBuilder(context)
                            .setItems(xiaoQus,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (which > 0) {
                                                selectCommunity(item, list.get(which - 1));
                                            } else {
                                                selectCommunity(item, null);
                                            }
                                        }
                                    }).setTitle("选择所在小区")
                            .setNegativeButton("取消", null)
                            .create().show();

                } else {
                    selectCommunity(item, null);
                }
            }

            @Override
            public void onDataError(String msg) {
                UserApp.showDialogMessage(context, "错误",
                        msg);
            }

            @Override
            public void onDataCanceled() {
                UserApp.showShortToast("操作中止");
            }

            @Override
            public void afterFetchData() {

            }
        });
        dl.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/cvt.nx?isWM=1&cvtId=11141&pid=" + item.get("ID");
        dl.init(context, 1);
        dl.loadData();
    }
}
