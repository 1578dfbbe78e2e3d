/*
 * Registers the article, video and user-page screens and installs default header and footer
 * builders for SmartRefreshLayout. It then loads three native libraries and initialises two Aliyun
 * HTTP clients and the media player. The native libraries are loaded before any of the Aliyun
 * setup calls run.
 */
package com.lorrazo.ba.lib_loader;

import android.content.Context;

import com.alivc.player.AliVcMediaPlayer;
import com.aliyun.common.httpfinal.QupaiHttpFinal;
import com.aliyun.common.logger.Logger;
import com.lorrazo.article.DarenArticleDetailActivity;
import com.lorrazo.article.DarenPublishArticleActivity;
import com.lorrazo.ba.ctact.AppUrlManager;
import com.lorrazo.sq_daren.DarenAttentListActivity;
import com.lorrazo.sq_daren.DarenUserPageActivity;
import com.lorrazo.sq_daren.R;
import com.lorrazo.video.AliyunPlayerActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreater;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreater;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;

public class SqDarenLibLoader extends AppLibLoader {
    @Override
    public void onAppInit() {
        AppUrlManager.registerActParser("publsh_daren_article", DarenPublishArticleActivity.class.getName());
        AppUrlManager.registerActParser("videoDetails", AliyunPlayerActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://videoDetails/","act://videoDetails/");
        AppUrlManager.registerActParser("articleDetail", DarenArticleDetailActivity.class.getName());
        AppUrlManager.registerUrlReplacer("app://articleDetail/","act://articleDetail/");
        AppUrlManager.registerActParser("attentlist", DarenAttentListActivity.class.getName());
        AppUrlManager.registerActParser("darenPager", DarenUserPageActivity.class.getName());
        // These setters are static on SmartRefreshLayout, so the builders are held process-wide
        // rather than by this loader.
        SmartRefreshLayout.setDefaultRefreshHeaderCreater(new DefaultRefreshHeaderCreater() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // The primary colours are set on the layout each time a header is built: white,
                // then font_blackD1.
                layout.setPrimaryColorsId(R.color.white,R.color.font_blackD1);
                return new ClassicsHeader(context).setSpinnerStyle(SpinnerStyle.Translate);
            }
        });
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreater(new DefaultRefreshFooterCreater() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //指定为经典Footer
                return new ClassicsFooter(context).setSpinnerStyle(SpinnerStyle.Translate);
            }
        });
        // System.loadLibrary throws UnsatisfiedLinkError when a library cannot be found, which
        // would end onAppInit before the Aliyun clients and player are set up.
        loadLibs();
        QupaiHttpFinal.getInstance().initOkHttpFinal();
        // A second class with the same simple name but from the vod package; each has its own
        // instance and is initialised separately.
        com.aliyun.vod.common.httpfinal.QupaiHttpFinal.getInstance().initOkHttpFinal();
        // Turns on debug logging unconditionally, in every build.
        Logger.setDebug(true);
        AliVcMediaPlayer.init(theApp);
    }

    /**
     * Loads the three libraries one after another in a fixed order: openh264 first, QuCore last.
     */
    private void loadLibs(){
        System.loadLibrary("live-openh264");
        System.loadLibrary("QuCore-ThirdParty");
        System.loadLibrary("QuCore");
    }
}
