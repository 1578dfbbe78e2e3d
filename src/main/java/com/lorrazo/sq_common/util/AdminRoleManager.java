/*
 * Answers whether the logged-in user holds admin levels or community roles, using flags kept in
 * UserApp's city info. The role flags are also persisted in the "sq_org_" SharedPreferences. The
 * two load methods fetch the flags from two server views through CtUrlDataLoader. Their callbacks
 * store the results only when resultCode is "0". The is* getters only read what is already stored,
 * so they return false, or the persisted role value, until a load has completed. The clear methods
 * remove the stored flags: the next admin load then takes the refresh path, and the role getters
 * fall back to false.
 */
package com.lorrazo.sq_common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;

/**
 * Manages all admin role checking and role-based flags.
 * Consolidates admin levels, role type, committee, properties, etc.
 */
public class AdminRoleManager {

    /**
     * Created lazily; the object has no other fields, so every answer comes from UserApp state and
     * preferences.
     */
    private static AdminRoleManager instance;

    private AdminRoleManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized AdminRoleManager getInstance() {
        if (instance == null) {
            instance = new AdminRoleManager();
        }
        return instance;
    }

    // ==================== Admin Level Checks ====================

    public boolean isAnyAdmin() {
        // True when any of the city, district, province or community (Sq) flags is set; the
        // nation-level flag is not consulted here.
        return getInstance().isCityAdmin()
                || getInstance().isDistrictAdmin()
                || getInstance().isProvinceAdmin()
                || getInstance().isSqAdmin();
    }

    public boolean isNationAdmin() {
        // The null check short-circuits, so a key that was never loaded yields false without
        // calling objToBool; each level check below follows the same pattern.
        return UserApp.getInstance().getCityInfoObject("IS_NATION_ADMIM") != null
                && DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_NATION_ADMIM"));
    }

    public boolean isProvinceAdmin() {
        return UserApp.getInstance().getCityInfoObject("IS_PROVINCE_ADMIM") != null
                && DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_PROVINCE_ADMIM"));
    }

    public boolean isCityAdmin() {
        return UserApp.getInstance().getCityInfoObject("IS_CITY_ADMIM") != null
                && DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_CITY_ADMIM"));
    }

    public boolean isDistrictAdmin() {
        return UserApp.getInstance().getCityInfoObject("IS_DISTRICT_ADMIM") != null
                && DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_DISTRICT_ADMIM"));
    }

    public boolean isSqAdmin() {
        return UserApp.getInstance().getCityInfoObject("IS_SQ_ADMIM") != null
                && DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_SQ_ADMIM"));
    }

    /**
     * Removes the four keys written by fetchAdminFlags (the nation key is left), which makes
     * hasMissingAdminFlags true so the next fetch goes through refreshData.
     */
    public void clearAdminFlags() {
        UserApp.getInstance().removeCityInfo("IS_SQ_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_DISTRICT_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_CITY_ADMIM");
        UserApp.getInstance().removeCityInfo("IS_PROVINCE_ADMIM");
    }

    /**
     * Tests only whether each key is present, not its value, so a stored false counts as present;
     * after one successful load, all four keys are written, even when the server omits a field.
     */
    public boolean hasMissingAdminFlags() {
        return UserApp.getInstance().getCityInfo("IS_SQ_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_DISTRICT_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_CITY_ADMIM") == null
                || UserApp.getInstance().getCityInfo("IS_PROVINCE_ADMIM") == null;
    }

    // ==================== Role Type Checks ====================

    public boolean isStaffRole() {
        // ROLETYPE from the user info map is compared as text with "150"; a logged-out user gets
        // false before the map is read.
        return UserApp.getInstance().isLoggedIn()
                && "150".equals(DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLETYPE")));
    }

    public boolean hasCommitteeRole() {
        // Substring match, so the role text may appear anywhere in a longer ROLENAMES list.
        return UserApp.getInstance().isLoggedIn()
                && DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES")).contains("多元共治管理员");
    }

    public boolean isVolunteerOrSecurity() {
        if (UserApp.getInstance().isLoggedIn()) {
            String roleNames = DataUtils.toStr(UserApp.getInstance().getUserInfoMap().get("ROLENAMES"));
            // Either role text found anywhere in ROLENAMES is enough.
            return roleNames.contains("志愿者") || roleNames.contains("保安");
        }
        return false;
    }

    // ==================== Role Flags ====================

    public boolean isSecretary() {
        // Lazy fill: when city info lacks IS_SECRETARY, the persisted preference (default false)
        // is copied in, so later calls skip the preferences read; the role getters below repeat
        // these steps with their own keys. Example: right after clearRoleFlags, the first call
        // finds the key in neither store, stores false and returns false until fetchRoleFlags
        // writes a new value.
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_SECRETARY", null) == null) {
                UserApp.getInstance().setCityInfo("IS_SECRETARY", readFlag("IS_SECRETARY"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_SECRETARY"));
        }
        return false;
    }

    /**
     * IS_PROPERTY is written in fetchRoleFlags from the field read into isPropAdmin.
     */
    public boolean isProperty() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_PROPERTY", null) == null) {
                UserApp.getInstance().setCityInfo("IS_PROPERTY", readFlag("IS_PROPERTY"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_PROPERTY"));
        }
        return false;
    }

    public boolean isPropertyStaff() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_PROPERTY_STAFF", null) == null) {
                UserApp.getInstance().setCityInfo("IS_PROPERTY_STAFF", readFlag("IS_PROPERTY_STAFF"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_PROPERTY_STAFF"));
        }
        return false;
    }

    public boolean isGrid() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_GRID", null) == null) {
                UserApp.getInstance().setCityInfo("IS_GRID", readFlag("IS_GRID"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_GRID"));
        }
        return false;
    }

    public boolean isSecretaryStaff() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_SECRETARY_STAFF", null) == null) {
                UserApp.getInstance().setCityInfo("IS_SECRETARY_STAFF", readFlag("IS_SECRETARY_STAFF"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_SECRETARY_STAFF"));
        }
        return false;
    }

    public boolean isCommitteeStaff() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_COMMITTEE_STAFF", null) == null) {
                UserApp.getInstance().setCityInfo("IS_COMMITTEE_STAFF", readFlag("IS_COMMITTEE_STAFF"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_COMMITTEE_STAFF"));
        }
        return false;
    }

    /**
     * IS_COMMITTEE is written from the field read into isCommitteeSec, while IS_COMMITTEE_STAFF
     * comes from isCommitteeWorker.
     */
    public boolean isCommittee() {
        if (UserApp.getInstance().isLoggedIn()) {
            if (UserApp.getInstance().getCityInfoOrDefault("IS_COMMITTEE", null) == null) {
                UserApp.getInstance().setCityInfo("IS_COMMITTEE", readFlag("IS_COMMITTEE"));
            }
            return DataUtils.objToBool(UserApp.getInstance().getCityInfoObject("IS_COMMITTEE"));
        }
        return false;
    }

    /**
     * Clears each role key from both city info and the "sq_org_" preferences, so the lazy getters
     * cannot restore an old value from disk.
     */
    public void clearRoleFlags() {
        UserApp.getInstance().removeCityInfo("IS_SECRETARY");
        UserApp.getInstance().removeCityInfo("IS_STAFF");
        UserApp.getInstance().removeCityInfo("IS_PROPERTY_STAFF");
        UserApp.getInstance().removeCityInfo("IS_GRID");
        UserApp.getInstance().removeCityInfo("IS_SECRETARY_STAFF");
        UserApp.getInstance().removeCityInfo("IS_PROPERTY");
        UserApp.getInstance().removeCityInfo("IS_COMMITTEE_STAFF");
        UserApp.getInstance().removeCityInfo("IS_COMMITTEE");
        SharedPreferences.Editor prefsEditor = UserApp.getInstance().getSharedPreferences("sq_org_", Context.MODE_PRIVATE).edit();
        prefsEditor.remove("IS_SECRETARY");
        prefsEditor.remove("IS_STAFF");
        prefsEditor.remove("IS_PROPERTY_STAFF");
        prefsEditor.remove("IS_GRID");
        prefsEditor.remove("IS_PROPERTY");
        prefsEditor.remove("IS_SECRETARY_STAFF");
        prefsEditor.remove("IS_COMMITTEE_STAFF");
        prefsEditor.remove("IS_COMMITTEE");
        // commit is synchronous, so the removals are persisted before this method returns.
        prefsEditor.commit();
    }

    /**
     * Reads the same "sq_org_" file that fetchRoleFlags writes; a key that was never written reads
     * as false.
     */
    private boolean readFlag(String key) {
        return UserApp.getInstance().getSharedPreferences("sq_org_", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    // ==================== Remote Data Loading ====================

    /**
     * Callback for async flag loading completion
     */
    public interface DataLoadCallback {
        /**
         * Receives the loader after onDataLoaded has stored the flags, whatever the resultCode
         * was.
         */
        void onLoaded(CtDataLoader loader);
    }

    /**
     * Load admin flags from server
     */
    public void loadAdminFlags(String qcId, String sqId, Context ctx, boolean forceRefresh) {
        // Shows no progress and passes no callback; note that qcId comes first and ctx third here,
        // unlike loadRoleFlags.
        fetchAdminFlags(qcId, sqId, ctx, forceRefresh, false, null);
    }

    /**
     * Load role flags from server
     */
    public void loadRoleFlags(Context ctx, String sqId, boolean forceRefresh) {
        // ctx comes before sqId here, the reverse of the private fetch method's order.
        fetchRoleFlags(sqId, ctx, forceRefresh, false, null);
    }

    private void fetchAdminFlags(final String qcId, String sqId, final Context ctx,
                                 boolean alwaysRefresh, boolean showProgress, final DataLoadCallback callback) {
        final CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = ctx;
        // Targets view 11921, passing qcId and sqId as add-params.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl()
                + "ct/utf8cv.nx?dataType=json&cvId=11921&itemId=1&addparam_QID=" + qcId + "&addparam_SQID=" + sqId;
        dataLoader.cacheExpireTm = 300000;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Flags are written only on resultCode "0"; on any other code the previous flags
                // stay, and the callback still runs. Error and cancel events do nothing.
                if (loader.resultCode.equals("0")) {
                    if (loader.dataMap.get("sqxq") != null) {
                        // Only a value equal to the String "true" marks community admin; any other
                        // value, or a missing field, stores false.
                        UserApp.getInstance().setCityInfo("IS_SQ_ADMIM", "true".equals(loader.dataMap.get("sqxq")));
                    } else {
                        UserApp.getInstance().setCityInfo("IS_SQ_ADMIM", false);
                    }
                    if (loader.dataMap.get("area") != null) {
                        // A level counts only when the server's id equals the user's own org id
                        // for that level: getPIds index 3 for area, 2 for city and 1 for province,
                        // each with "0" as the default. Example: area "A1" sets district admin
                        // only if get(3, "0") also returns "A1".
                        UserApp.getInstance().setCityInfo("IS_DISTRICT_ADMIM",
                                loader.dataMap.get("area").equals(OrgStore.getPIds(ctx).get(3, "0")));
                    } else {
                        UserApp.getInstance().setCityInfo("IS_DISTRICT_ADMIM", false);
                    }
                    if (loader.dataMap.get("city") != null) {
                        UserApp.getInstance().setCityInfo("IS_CITY_ADMIM",
                                loader.dataMap.get("city").equals(OrgStore.getPIds(ctx).get(2, "0")));
                    } else {
                        UserApp.getInstance().setCityInfo("IS_CITY_ADMIM", false);
                    }
                    if (loader.dataMap.get("province") != null) {
                        UserApp.getInstance().setCityInfo("IS_PROVINCE_ADMIM",
                                loader.dataMap.get("province").equals(OrgStore.getPIds(ctx).get(1, "0")));
                    } else {
                        UserApp.getInstance().setCityInfo("IS_PROVINCE_ADMIM", false);
                    }
                }
                // Runs after the flags are stored, for zero and non-zero result codes alike.
                if (callback != null) {
                    callback.onLoaded(loader);
                }
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
            }
        });
        dataLoader.showProgress = showProgress;
        dataLoader.delayHideProgress = 500;
        // A forced refresh, or any admin key absent from city info, selects refreshData; otherwise
        // loadData is used.
        if (alwaysRefresh || hasMissingAdminFlags()) {
            dataLoader.refreshData();
        } else {
            dataLoader.loadData();
        }
    }

    private void fetchRoleFlags(String sqId, final Context ctx,
                                boolean shouldRefresh, boolean showProgress, final DataLoadCallback callback) {
        CtUrlDataLoader dataLoader = new CtUrlDataLoader();
        dataLoader.theCtx = ctx;
        // Targets view 13469, keyed by the logged-in user id and sqId, so the role flags belong to
        // that user in that community.
        dataLoader.custDataUrl = UserApp.getCurrentBaseUrl() + "ct/utf8cv.nx?dataType=json&itemId=1&cvId=13469" +
                "&addparam_userId=" + UserApp.getInstance().getUserId() + "&addparam_SQID=" + sqId;
        dataLoader.cacheExpireTm = 300000;
        dataLoader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
            @Override
            public void afterFetchData() {
            }

            @Override
            public void onDataLoaded(CtDataLoader loader) {
                // Each of the eight fields maps to one key, written to city info and to
                // preferences together. Only the exact string "1" gives true; any other value
                // writes false. Example: a grid field of "1" sets IS_GRID true in both stores, and
                // "0" sets it false in both.
                if (loader.resultCode.equals("0")) {
                    String isWorker = DataUtils.toStr(loader.dataMap.get("是否工作人员"));
                    String isSec = DataUtils.toStr(loader.dataMap.get("是否书记"));
                    String isPropAdmin = DataUtils.toStr(loader.dataMap.get("是否物业管理员"));
                    String isPropWorker = DataUtils.toStr(loader.dataMap.get("是否物业工作人员"));
                    String isSecWorker = DataUtils.toStr(loader.dataMap.get("是否社区工作人员"));
                    String isGrid = DataUtils.toStr(loader.dataMap.get("是否网格"));
                    String isCommitteeWorker = DataUtils.toStr(loader.dataMap.get("是否居委工作人员"));
                    String isCommitteeSec = DataUtils.toStr(loader.dataMap.get("是否居委书记"));
                    // Same file name that readFlag and clearRoleFlags open through UserApp.
                    SharedPreferences.Editor prefsEditor = ctx.getSharedPreferences("sq_org_", Context.MODE_PRIVATE).edit();
                    if ("1".equals(isWorker)) {
                        UserApp.getInstance().setCityInfo("IS_STAFF", true);
                        prefsEditor.putBoolean("IS_STAFF", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_STAFF", false);
                        prefsEditor.putBoolean("IS_STAFF", false);
                    }
                    if ("1".equals(isSec)) {
                        UserApp.getInstance().setCityInfo("IS_SECRETARY", true);
                        prefsEditor.putBoolean("IS_SECRETARY", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_SECRETARY", false);
                        prefsEditor.putBoolean("IS_SECRETARY", false);
                    }
                    if ("1".equals(isPropAdmin)) {
                        UserApp.getInstance().setCityInfo("IS_PROPERTY", true);
                        prefsEditor.putBoolean("IS_PROPERTY", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_PROPERTY", false);
                        prefsEditor.putBoolean("IS_PROPERTY", false);
                    }
                    if ("1".equals(isGrid)) {
                        UserApp.getInstance().setCityInfo("IS_GRID", true);
                        prefsEditor.putBoolean("IS_GRID", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_GRID", false);
                        prefsEditor.putBoolean("IS_GRID", false);
                    }
                    if ("1".equals(isPropWorker)) {
                        UserApp.getInstance().setCityInfo("IS_PROPERTY_STAFF", true);
                        prefsEditor.putBoolean("IS_PROPERTY_STAFF", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_PROPERTY_STAFF", false);
                        prefsEditor.putBoolean("IS_PROPERTY_STAFF", false);
                    }
                    if ("1".equals(isSecWorker)) {
                        UserApp.getInstance().setCityInfo("IS_SECRETARY_STAFF", true);
                        prefsEditor.putBoolean("IS_SECRETARY_STAFF", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_SECRETARY_STAFF", false);
                        prefsEditor.putBoolean("IS_SECRETARY_STAFF", false);
                    }
                    if ("1".equals(isCommitteeWorker)) {
                        UserApp.getInstance().setCityInfo("IS_COMMITTEE_STAFF", true);
                        prefsEditor.putBoolean("IS_COMMITTEE_STAFF", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_COMMITTEE_STAFF", false);
                        prefsEditor.putBoolean("IS_COMMITTEE_STAFF", false);
                    }
                    if ("1".equals(isCommitteeSec)) {
                        UserApp.getInstance().setCityInfo("IS_COMMITTEE", true);
                        prefsEditor.putBoolean("IS_COMMITTEE", true);
                    } else {
                        UserApp.getInstance().setCityInfo("IS_COMMITTEE", false);
                        prefsEditor.putBoolean("IS_COMMITTEE", false);
                    }
                    // One commit after all eight puts, so the file is updated with the whole set
                    // at once.
                    prefsEditor.commit();
                }
                if (callback != null) {
                    callback.onLoaded(loader);
                }
            }

            @Override
            public void onDataCanceled() {
            }

            @Override
            public void onDataError(String msg) {
            }
        });
        dataLoader.showProgress = showProgress;
        dataLoader.delayHideProgress = 500;
        // Unlike fetchAdminFlags, only the caller's flag chooses refreshData; missing role keys do
        // not force it.
        if (shouldRefresh) {
            dataLoader.refreshData();
        } else {
            dataLoader.loadData();
        }
    }
}
