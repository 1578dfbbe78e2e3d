package com.lorrazo.ba.ctact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Binds the "ct" views of a layout and evaluates ${...} expressions.
 *
 * Layout format:
 * - A view's ct name is its android:id entry name ("@+id/et_content" is ct name "et_content");
 *   an id named "ct_field_NAME" also answers to NAME.
 * - android:tag is a URL-like string "[URL][?item=value&item=value...]" (items as NetUtil URL
 *   params, "[[...]]" for values holding '&'). If the part before '?' holds "://", the whole tag is
 *   the view's click URL: on a click it is expanded with the view's data map, handed to the
 *   OnCtViewUrlExecEvent and, if that returns false, to UserApp.gotoUrl.
 * - Tag item "ct_value" is the view's value expression, set when the layout is bound with data:
 *   text of a TextView, checked state ("1"/"true") of a CompoundButton, image URL or res:// of an
 *   ImageView. Example: android:tag="?ct_value=${标题}",
 *   android:tag="act://viewwx/?itemId=${ID}&amp;ct_value=${标题}".
 * - Other items are read by getTagItemValue/getTagStringValue ("item_value", a fragment's
 *   "EnablePullRefresh", "item_layout_1"...). Tags that are not Strings are left alone.
 * ${...}: USERID, APPTYPE, PUSHID (app param "PUSHID"), WEBURL (server host URL), GPARAM[key]
 * (UserApp city info), INTENT[key] (extra of the Activity's intent), else a field of the data map.
 */
public class CtActEnvHelper {

	public interface OnCtViewUrlExecEvent {
		boolean doExecUrl(Activity act, View view, String url);
	}

	public static final String TAG_VALUE = "ct_value";
	private static final Map<View, Map<String, Object>> viewDataMaps = new WeakHashMap<View, Map<String, Object>>();
	private static final Map<String, Integer> idCache = new HashMap<String, Integer>();

	//------------------ binding ------------------
	public static void createCtTagUI(Activity act, Map<String, Object> dataMap, OnCtViewUrlExecEvent evt) {
		if (act == null) return;
		createCtTagUIEx(act, act.findViewById(android.R.id.content), dataMap, evt);
	}

	public static void createCtTagUIEx(Activity act, View root, Map<String, Object> dataMap, OnCtViewUrlExecEvent evt) {
		if (root == null) return;
		if (dataMap != null) viewDataMaps.put(root, dataMap);
		bindTree(act, root, root, dataMap, evt);
	}

	private static void bindTree(Activity act, View root, View v, Map<String, Object> dataMap, OnCtViewUrlExecEvent evt) {
		if (v != root && viewDataMaps.containsKey(v)) return; // bound on its own with another map
		Object tag = v.getTag();
		if (tag instanceof String) {
			String sTag = (String) tag;
			String expr = getTagStringValue(sTag, TAG_VALUE);
			if (expr != null && dataMap != null) setCtViewValue(act, v, null, expr, dataMap, null);
			if (isUrlTag(sTag) && !(v instanceof AdapterView)) v.setOnClickListener(new CtClickListener(act, evt));
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) bindTree(act, root, vg.getChildAt(i), dataMap, evt);
		}
	}

	private static boolean isUrlTag(String tag) {
		int q = tag.indexOf('?');
		return (q >= 0 ? tag.substring(0, q) : tag).contains("://");
	}

	private static class CtClickListener implements View.OnClickListener {
		private final Activity act;
		private final OnCtViewUrlExecEvent evt;

		CtClickListener(Activity act, OnCtViewUrlExecEvent evt) {
			this.act = act;
			this.evt = evt;
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (!(tag instanceof String)) return;
			Activity a = act != null ? act : (view.getContext() instanceof Activity ? (Activity) view.getContext() : null);
			String url = checkSpecValueEx(a, (String) tag, null, getDataMapOfView(view), true);
			if (evt != null && evt.doExecUrl(a, view, url)) return;
			UserApp.gotoUrl(a != null ? a : view.getContext(), view, url);
		}
	}

	public static Map<String, Object> getDataMapOfView(View v) {
		while (v != null) {
			Map<String, Object> m = viewDataMaps.get(v);
			if (m != null) return m;
			ViewParent p = v.getParent();
			v = p instanceof View ? (View) p : null;
		}
		return null;
	}

	//------------------ values ------------------
	public static void setViewValue(Activity act, String ctName, String value) {
		setCtViewValue(act, null, ctName, value, null, null);
	}

	/** Sets view (or, when null, the view named ctName) to value, expanded with dataMap/loader. */
	public static void setCtViewValue(Activity act, View view, String ctName, String value, Map<String, Object> dataMap, Object loader) {
		if (view == null) view = findViewOfCtName(act, ctName);
		if (view == null) return;
		value = checkSpecValueEx(act, value, loader, dataMap, false);
		if (view instanceof CompoundButton) {
			((CompoundButton) view).setChecked("1".equals(value) || "true".equalsIgnoreCase(value));
		} else if (view instanceof TextView) {
			((TextView) view).setText(value == null ? "" : value);
		} else if (view instanceof ImageView) {
			if (value == null || value.length() == 0) return;
			int resId = AppUrlManager.getAndroidResourceIdOfURL(value);
			if (resId > 0) ((ImageView) view).setImageResource(resId);
			else CtWebImageLoader.loadImageUrlToView(act != null ? act : view.getContext(), (ImageView) view, value);
		}
	}

	/** The "item_value" tag item if set, else the text or checked state ("1"/"0") of the view. */
	public static String getCtViewValue(Activity act, String ctName) {
		View v = findViewOfCtName(act, ctName);
		if (v == null) return null;
		String itemValue = getTagItemValue(v, "item_value");
		if (itemValue != null) return itemValue;
		if (v instanceof CompoundButton) return ((CompoundButton) v).isChecked() ? "1" : "0";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		return null;
	}

	//------------------ finding views ------------------
	private static int ctIdOf(String name) {
		Integer id = idCache.get(name);
		if (id == null) {
			id = AppUrlManager.getAndroidResourceIdOfURL("res://id/" + name);
			if (id <= 0) id = AppUrlManager.getAndroidResourceIdOfURL("res://id/ct_field_" + name);
			idCache.put(name, id);
		}
		return id;
	}

	public static View findViewOfCtName(Activity act, String ctName) {
		if (act == null || ctName == null) return null;
		int id = ctIdOf(ctName);
		return id > 0 ? act.findViewById(id) : null;
	}

	public static View findSubviewOfCtName(View root, String ctName) {
		if (root == null || ctName == null) return null;
		int id = ctIdOf(ctName);
		return id > 0 ? root.findViewById(id) : null;
	}

	/** The nearest view named ctName: under parentView, then under each of its ancestors, then in act. */
	public static View findActSubviewOfCtName(Activity act, View parentView, String ctName) {
		View v = parentView;
		while (v != null) {
			View found = findSubviewOfCtName(v, ctName);
			if (found != null) return found;
			ViewParent p = v.getParent();
			v = p instanceof View ? (View) p : null;
		}
		return findViewOfCtName(act, ctName);
	}

	/** Shows (mode 1) or hides (GONE, any other mode) every view named ctName in the window. */
	public static void ShowOrHideViewById(Activity act, View parentView, String ctName, int mode) {
		View root = act != null ? act.getWindow().getDecorView() : parentView != null ? parentView.getRootView() : null;
		if (root == null || ctName == null) return;
		setVisibilityOfId(root, ctIdOf(ctName), mode == 1 ? View.VISIBLE : View.GONE);
	}

	private static void setVisibilityOfId(View v, int id, int visibility) {
		if (id <= 0) return;
		if (v.getId() == id) v.setVisibility(visibility);
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) setVisibilityOfId(vg.getChildAt(i), id, visibility);
		}
	}

	/** A view under root whose tag, as written or expanded with its data map, equals tag. */
	public static View findViewByTag(View root, String tag) {
		if (root == null || tag == null) return null;
		Object t = root.getTag();
		if (t instanceof String) {
			String s = (String) t;
			if (s.equals(tag)) return root;
			if (s.contains("${")) {
				Map<String, Object> m = getDataMapOfView(root);
				if (m != null && tag.equals(checkSpecValueEx(root.getContext(), s, null, m, false))) return root;
			}
		}
		if (root instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) root;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View found = findViewByTag(vg.getChildAt(i), tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	//------------------ tag items ------------------
	public static String getTagStringValue(String tag, String item) {
		if (tag == null || item == null) return null;
		int q = tag.indexOf('?');
		// items only ("a=b&c=[[/x.nx?y=z]]"): the first '?' may sit inside a value
		if ((q < 0 || tag.substring(0, q).contains("=")) && !tag.startsWith("&")) tag = "?" + tag;
		return NetUtil.getUrlParam(tag, item);
	}

	public static String getTagItemValue(View v, String item) {
		Object tag = v == null ? null : v.getTag();
		return tag instanceof String ? getTagStringValue((String) tag, item) : null;
	}

	public static void setTagItemValue(View v, String item, String value) {
		if (v == null) return;
		Object tag = v.getTag();
		if (tag != null && !(tag instanceof String)) return;
		String s = tag == null ? "" : (String) tag;
		if (s.length() > 0 && s.indexOf('?') < 0 && !isUrlTag(s)) s = "?" + s;
		v.setTag(NetUtil.setUrlParam(s, item, value));
	}

	//------------------ ${...} expressions ------------------
	public static String checkSpecValue(Context ctx, String s, Object loader, Map<String, Object> dataMap) {
		return checkSpecValueEx(ctx, s, loader, dataMap, false);
	}

	/**
	 * Replaces each ${...} of s. With urlEncode, values from data, GPARAM and INTENT are URL-encoded.
	 * A field with no data map at all is left as written (a later pass with the map fills it); a
	 * field missing from the map becomes "".
	 */
	public static String checkSpecValueEx(Context ctx, String s, Object loader, Map<String, Object> dataMap, boolean urlEncode) {
		if (s == null || s.indexOf("${") < 0) return s;
		if (dataMap == null && loader instanceof CtDataLoader) dataMap = ((CtDataLoader) loader).dataMap;
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		while (true) {
			int st = s.indexOf("${", pos);
			int en = st < 0 ? -1 : s.indexOf('}', st + 2);
			if (en < 0) break;
			sb.append(s, pos, st);
			String name = s.substring(st + 2, en).trim();
			String v = builtinValue(name);
			if (v != null) {
				sb.append(v);
			} else {
				v = dataValue(ctx, name, dataMap);
				if (v == null) sb.append(s, st, en + 1);
				else sb.append(urlEncode ? NetUtil.urlEncode(v) : v);
			}
			pos = en + 1;
		}
		sb.append(s.substring(pos));
		return sb.toString();
	}

	private static String builtinValue(String name) {
		UserApp app = UserApp.getInstance();
		if ("USERID".equals(name)) return app == null ? "" : toStr(app.getUserInfo("USERID"));
		if ("APPTYPE".equals(name)) return UserApp.getAppType();
		if ("PUSHID".equals(name)) return app == null ? "" : app.getAppParam("PUSHID", "");
		if ("WEBURL".equals(name)) return UserApp.getCurrentHostUrl();
		return null;
	}

	private static String dataValue(Context ctx, String name, Map<String, Object> dataMap) {
		if (name.startsWith("GPARAM[") && name.endsWith("]")) {
			UserApp app = UserApp.getInstance();
			return app == null ? "" : toStr(app.getCityInfoObject(name.substring(7, name.length() - 1)));
		}
		if (name.startsWith("INTENT[") && name.endsWith("]")) {
			Bundle extras = ctx instanceof Activity && ((Activity) ctx).getIntent() != null ? ((Activity) ctx).getIntent().getExtras() : null;
			return extras == null ? "" : toStr(extras.get(name.substring(7, name.length() - 1)));
		}
		if (dataMap == null) return null;
		return toStr(dataMap.get(name));
	}

	private static String toStr(Object o) {
		return o == null ? "" : o.toString();
	}

	/** An expression value as written in a URL: trimmed, without an enclosing "[[...]]". */
	public static String trimExprVal(String expr) {
		if (expr == null) return null;
		expr = expr.trim();
		if (expr.startsWith("[[") && expr.endsWith("]]")) expr = expr.substring(2, expr.length() - 2).trim();
		return expr;
	}

	//------------------ cmd://set... ------------------
	/** cmd://setview/?id=NAME&value=VALUE: sets targetView, or the view NAME nearest parentView. */
	public static void execSetViewCmd(Activity act, View parentView, String cmdUrl, Object loader, Map<String, Object> dataMap, View targetView) {
		View v = targetView != null ? targetView : findActSubviewOfCtName(act, parentView, NetUtil.getUrlParam(cmdUrl, "id"));
		if (v != null) setCtViewValue(act, v, null, NetUtil.getUrlParam(cmdUrl, "value"), dataMap, loader);
	}

	/** Puts every parameter of cmdUrl into target (and, with saveAsAppParam, into the app params). */
	public static void execSetMapCmd(Activity act, View parentView, String cmdUrl, Object loader, Map<String, Object> dataMap,
									 Map<String, Object> target, boolean saveAsAppParam) {
		Map<String, Object> prms = NetUtil.parseUrlParams(cmdUrl);
		for (String k : prms.keySet()) {
			String v = checkSpecValue(act, toStr(prms.get(k)), loader, dataMap);
			target.put(k, v);
			if (saveAsAppParam) UserApp.getInstance().setAppParam(k, v);
		}
	}

	/** Stores every parameter of cmdUrl as an app param (the APP_PARAM shared preferences). */
	public static void execSetSharePrefCmd(Activity act, View parentView, String cmdUrl, Object loader, Map<String, Object> dataMap) {
		Map<String, Object> prms = NetUtil.parseUrlParams(cmdUrl);
		for (String k : prms.keySet())
			UserApp.getInstance().setAppParam(k, checkSpecValue(act, toStr(prms.get(k)), loader, dataMap));
	}

	/** Puts every parameter of cmdUrl into act's intent extras (read back by ${INTENT[...]}). */
	public static void execSetIntentCmd(Activity act, View parentView, String cmdUrl, Object loader, Map<String, Object> dataMap) {
		if (act == null) return;
		Map<String, Object> prms = NetUtil.parseUrlParams(cmdUrl);
		for (String k : prms.keySet())
			act.getIntent().putExtra(k, checkSpecValue(act, toStr(prms.get(k)), loader, dataMap));
	}
}
