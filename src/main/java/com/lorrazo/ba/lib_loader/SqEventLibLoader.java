package com.lorrazo.ba.lib_loader;

import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_business.SqBusinessHomepageActivity;
import com.lorrazo.sq_business.SqBusinessSettledActivity;
import com.lorrazo.sq_business.SqPublishBusinessActivity;
import com.lorrazo.sq_common.util.AppPackageChecker;
import com.lorrazo.sq_coupon.CouponEventsActivity;
import com.lorrazo.sq_coupon.MyCouponActivity;
import com.lorrazo.sq_coupon.MyGroupCouponActivity;
import com.lorrazo.sq_coupon.SqCreateCouponActivity;
import com.lorrazo.sq_coupon.SqPublishGroupConponActivity;
import com.lorrazo.sq_events.SqEventInfoActivity;
import com.lorrazo.sq_events.SqWisqEventInfoActivity;
import com.lorrazo.sq_events.publish.SqPublishEventActivity;

public class SqEventLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        //活动详情
        if (AppPackageChecker.isGuanjiaPackage()) {
            // Guanjia builds register SqEventInfoActivity, and all other builds register
            // SqWisqEventInfoActivity, under the single act name sq_eventinfo.
            AppUrlManager.registerActParser("sq_eventinfo", SqEventInfoActivity.class.getName());
        } else {
            AppUrlManager.registerActParser("sq_eventinfo", SqWisqEventInfoActivity.class.getName());
        }
        // Registered after the branch, so the pairing serves whichever activity was chosen above.
        AppUrlManager.registerUrlReplacer("app://sq_eventinfo/", "act://sq_eventinfo/");
        AppUrlManager.registerActParser("sq_publish_business", SqPublishBusinessActivity.class.getName());
        //商家详情
        AppUrlManager.registerActParser("sq_shopInfo", SqBusinessHomepageActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_shopInfo/", "act://sq_shopInfo/");
        AppUrlManager.registerActParser("sq_myshopList", SqBusinessSettledActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_myshopList/", "act://sq_myshopList/");
        //我的优惠券列表
        AppUrlManager.registerActParser("sq_myCouponList", MyCouponActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_myCouponList/", "act://sq_myCouponList/");
        //我的团购券列表
        AppUrlManager.registerActParser("sq_mygroupCouponList", MyGroupCouponActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_mygroupCouponList/", "act://sq_mygroupCouponList/");
        //活动聚合
        AppUrlManager.registerActParser("sq_activitysAggregate", CouponEventsActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://sq_activitysAggregate/", "act://sq_activitysAggregate/");
        AppUrlManager.registerActParser("sq_publish_events", SqPublishEventActivity.class.getName());
        AppUrlManager.registerActParser("sq_publish_groupcoupon", SqPublishGroupConponActivity.class.getName());
        AppUrlManager.registerActParser("create_coupon", SqCreateCouponActivity.class.getName());
        // Find (sq_find): lesson and volunteer-service pages, resident services, and the publish
        // screens that SqDraftsActivity reopens drafts in.
        AppUrlManager.registerActParser("culturalinfo", "com.lorrazo.sq_find.culture.SqCulturalInfoActivity");
        // Lesson, service and life-service screens live in the sq_find module and are referenced
        // by class name strings only.
        AppUrlManager.registerActParser("sq_serviceinfo", "com.lorrazo.sq_find.service.SqServiceInfoActivity");
        // a member's page, opened by the member cells of the service page and of its member list
        AppUrlManager.registerActParser("showUserInfo", "com.lorrazo.sq_message.contacts.ContactInfoActivity");
        // The act name sixLifeService maps to a class spelled SqLifeServiceActvity; the name
        // string must match that spelling exactly.
        AppUrlManager.registerActParser("sixLifeService", "com.lorrazo.sq_find.lifeservice.SqLifeServiceActvity");
        AppUrlManager.registerActParser("public_cultural", "com.lorrazo.sq_find.culture.publish.SqPublishCulturalActivity");
        AppUrlManager.registerActParser("public_multi", "com.lorrazo.sq_find.multi.SqPublishMultiActivity");
        // public_course and public_multi both point into the sq_find multi package, to the
        // safety-course and multi publish screens respectively.
        AppUrlManager.registerActParser("public_course", "com.lorrazo.sq_find.multi.SqPublishSafetyCourseActivity");
    }
}
