/*
 * Persists the user's default org record in the "sq_org_" preferences and a separately selected
 * org in "sq_org_xq", and serves the current ids from a static in-memory cache. The getCur*
 * methods fill the cache lazily from preferences on first use. The *Xq variants prefer the
 * selected record and fall back to the default getters when it has no value. Both save methods
 * clear the whole cache before writing, so the next getter call rereads preferences instead of
 * returning stale ids.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;

public class OrgStore {
	/**
	 * Keys are the "CUR_*" names used by the getters. A key mapped to null counts as absent, so a
	 * missing preference is reread from storage on every call until one is saved.
	 */
	private static Map<String, String> cache = new HashMap<String, String>();
	
	/**
	 * Returns null unless orgId, orgName, groupId, chatId, sqId and sqPId are all stored; only
	 * orgFullName may be missing, and it is then put into the map as null.
	 */
	public static Map<String, String> getOrgInfo(Context context) {
		SharedPreferences prefs=context.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
		Map<String, String> map = new HashMap<String, String>();
		String orgId=prefs.getString("orgId", null);
		String orgName=prefs.getString("orgName", null);
		String orgFullName=prefs.getString("orgFullName", null);
		String groupId=prefs.getString("groupId", null);
		String chatId=prefs.getString("chatId", null);
		String sqId = prefs.getString("sqId", null);
        String sqPId = prefs.getString("sqPId", null);
		if (orgId == null || orgName == null
          || groupId == null || chatId == null
          || sqId ==null || sqPId==null) {
			return null;
		}
		map.put("orgId", orgId);
		map.put("orgName", orgName);
		map.put("orgFullName", orgFullName);
		map.put("groupId", groupId);
		map.put("chatId", chatId);
		map.put("sqId",sqId);
        map.put("sqPId",sqPId);
		return map;
	}

    /**
     * 保存默认状态的城区,物业信息
     */
	public static boolean saveOrg(Context context, String orgId, String sqId, String orgName, String orgFullName,
                                  String groupId, String chatId, String sqPId,SparseArray<String> pIds) {
		cache.clear();
		try {
			SharedPreferences prefs = context.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("orgId", orgId);
			ed.putString("sqId", sqId);
            ed.putString("sqPId",sqPId);
			ed.putString("orgName", orgName);
			ed.putString("orgFullName", orgFullName);
			ed.putString("groupId", groupId);
			ed.putString("chatId", chatId);
            // Each i from 0 to size()-1 is looked up as a key, writing pId0, pId1 and so on. A
            // null pIds instead removes the five slots pId0 to pId4 that getPIds reads.
            if(pIds!=null){
                for(int i = 0 ; i < pIds.size(); i++){
                    ed.putString("pId"+i,pIds.get(i));
                }
            }else{
                for(int i = 0 ; i < 5; i++){
                    ed.remove("pId"+i);
                }
            }
			// commit writes synchronously, but its own result is not checked. A return of true
			// means only that no exception was thrown while building and committing the edit.
			ed.commit();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

    /**
     * 保存选中的城区信息
     */
    public static boolean saveOrgXq(Context context, String orgId, String XqId, String orgName, String orgFullName,
                                  String groupId, String chatId, String XqPId) {
        // Writes the selected record to "sq_org_xq"; unlike saveOrg, it stores no pId slots.
        cache.clear();
        try {
            SharedPreferences prefs = context.getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("orgId", orgId);
            ed.putString("xqId", XqId);
            ed.putString("xqPId",XqPId);
            ed.putString("orgName", orgName);
            ed.putString("orgFullName", orgFullName);
            ed.putString("groupId", groupId);
            ed.putString("chatId", chatId);
            ed.commit();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 获取任意城区名称 选择区>默认
     */
    public static String getAnyOrgName(Context context) {
        // Lookup order is selected name, selected full name, default name, then default full name,
        // which is "" when nothing is stored.
        SharedPreferences prefs1=context.getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE);
        String orgName1=prefs1.getString("orgName", "");
        String orgFullName1=prefs1.getString("orgFullName", "");
        if(orgName1.length()>0){
            return orgName1;
        }else if(orgFullName1.length()>0){
            return orgFullName1;
        }else{
            SharedPreferences prefs2=context.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
            String orgName2=prefs2.getString("orgName", "");
            String orgFullName2=prefs2.getString("orgFullName", "");
            if(orgName2.length()>0){
                return orgName2;
            }else{
                return orgFullName2;
            }
        }
    }

	/**
	 * Makes the same name-then-full-name choice as getAnyOrgName, but only from the default
	 * record.
	 */
	public static String getOrgName(Context context) {
		SharedPreferences prefs=context.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
		String orgName=prefs.getString("orgName", "");
		String orgFullName=prefs.getString("orgFullName", "");
		if(orgName.length()>0){
			return orgName;
		}
		return orgFullName;
	}
	private static void setCurOrgId(String orgId) {
		cache.put("CUR_ORGID", orgId);
	}
	/**
	 * Returns "0" rather than null when no orgId is stored, whereas getCurChatId, getCurGroupId
	 * and getCurSqId return null in that case.
	 */
	public static String getCurOrgId() {
		if (cache.get("CUR_ORGID") == null) {
			setCurOrgId(readOrgPref("orgId"));
		}
		return cache.get("CUR_ORGID") == null ? "0" : cache.get("CUR_ORGID");
	}
	private static void setCurChatId(String orgId) {
		cache.put("CUR_CHATID", orgId);
	}
	public static String getCurChatId() {
		if (cache.get("CUR_CHATID") == null) {
			setCurChatId(readOrgPref("chatId"));
		}
		return cache.get("CUR_CHATID");
	}
	private static void setCurGroupId(String orgId) {
		cache.put("CUR_GROUPID", orgId);
	}
	public static String getCurGroupId() {
		if (cache.get("CUR_GROUPID") == null) {
			setCurGroupId(readOrgPref("groupId"));
		}
		return cache.get("CUR_GROUPID");
	}
	private static void setCurSqId(String orgId) {
		cache.put("CUR_SQID", orgId);
	}
	public static String getCurSqId() {
		if (cache.get("CUR_SQID") == null) {
			setCurSqId(readOrgPref("sqId"));
		}
		return cache.get("CUR_SQID");
	}

	/**
	 * 读取存在SharedPreferences里面的数据
	 */
	private static String readOrgPref(String key) {
		// Uses the application instance rather than a caller's context, which lets the cached
		// getters take no arguments. Every lookup here reads the default record only.
		SharedPreferences prefs = UserApp.getInstance().getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

    /**
     * Always returns five entries keyed 0 to 4, with "" for any slot that was never saved or was
     * removed by saveOrg.
     */
    public static SparseArray<String> getPIds(Context context){
        SparseArray<String> pIds = new SparseArray<String>();
        SharedPreferences prefs = context.getSharedPreferences("sq_org_", Context.MODE_PRIVATE);
        for(int i = 0 ; i < 5; i++){
            String pId = prefs.getString("pId"+i,"");
            pIds.put(i,pId);
        }
        return pIds;
    }

    private static void setCurSqPId(String orgId) {
        cache.put("CUR_SQPID", orgId);
    }

    public static String getCurSqPId() {
        if (cache.get("CUR_SQPID") == null) {
            setCurSqPId(readOrgPref("sqPId"));
        }
        return cache.get("CUR_SQPID") == null ? "0" : cache.get("CUR_SQPID");
    }

    private static void setCurXqId(String orgId) {
        cache.put("CUR_XQID", orgId);
    }

    /**
     * 获取选中城区XqId
     */
    public static String getCurXqId() {
        if (cache.get("CUR_XQID") == null) {
            // Reads the selection's orgId key. An empty stored string is cached as it is, so the
            // file is not reread, yet each call still falls back to getCurOrgId.
            setCurXqId(UserApp.getInstance().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE).getString("orgId", null));
        }
        // 如果小区不存在，则为当前小区
        if(TextUtils.isEmpty(cache.get("CUR_XQID"))){
            return getCurOrgId();
        }
        return cache.get("CUR_XQID");
    }

    private static void setCurGroupIdXq(String orgId) {
        cache.put("CUR_GROUPID_XQ", orgId);
    }

    /**
     * 获取选中城区GroupId
     */
    public static String getCurGroupIdXq() {
        if (cache.get("CUR_GROUPID_XQ") == null) {
            setCurGroupIdXq(UserApp.getInstance().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE).getString("groupId", null));
        }
        // Follows the same fallback as getCurXqId: an empty or missing selected groupId yields the
        // default groupId, which may itself be null.
        if(TextUtils.isEmpty(cache.get("CUR_GROUPID_XQ"))){
            return getCurGroupId();
        }
        return cache.get("CUR_GROUPID_XQ");
    }

    private static void setCurChatIdXq(String orgId) {
        cache.put("CUR_CHATID_XQ", orgId);
    }

    /**
     * 获取选中城区ChatId
     */
    public static String getCurChatIdXq() {
        if (cache.get("CUR_CHATID_XQ") == null) {
            setCurChatIdXq(UserApp.getInstance().getSharedPreferences("sq_org_xq", Context.MODE_PRIVATE).getString("chatId", null));
        }
        // Falls back to getCurChatId, so the result is null only when neither record has a chatId.
        if(TextUtils.isEmpty(cache.get("CUR_CHATID_XQ"))){
            return getCurChatId();
        }
        return cache.get("CUR_CHATID_XQ");
    }

}
