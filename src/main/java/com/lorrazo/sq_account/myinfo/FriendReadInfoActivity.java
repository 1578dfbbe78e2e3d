/*
 * Shows another user's profile: an avatar, name fields and book lists loaded from the server.
 * onCreate reads USERID and USERNAME from the intent, binds the views and listeners, and then
 * loads the avatar. It shows a cached copy at once, or otherwise starts a web loader with
 * AvatarLoadListener. It then requests the user's book data through ProfileDataEventListener.
 * BookAdapter turns each book map into a row with a cover, text fields and a click listener that
 * carries the book id. The activity owns avatarBitmap and recycles it in onDestroy.
 */
package com.lorrazo.sq_account.myinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.res.account.Ids;
import com.lorrazo.res.account.Layouts;
import com.lorrazo.sq_common.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendReadInfoActivity extends Activity {
    ListView rankListView;
    ListView collectionListView;
    TextView tabView;
    TextView followButton;
    private TextView nameView;
    TextView countView;
    TextView nicknameView;
    ImageView avatarView;
    BookAdapter rankAdapter, collectionAdapter;
    List<Map<String,Object>> books = new ArrayList<Map<String,Object>>();
    List<Map<String,Object>> rankings = new ArrayList<Map<String,Object>>();
    Bitmap avatarBitmap;
    private String userId = "";
    private String userName = "";


    final class BookAdapter extends BaseAdapter {
        Context context;
        /**
         * The list is held by reference, not copied; a null list gives an empty adapter.
         */
        private List<Map<String,Object>> items = null;

        public BookAdapter(Context context, List<Map<String,Object>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public final int getCount() { return items != null ? items.size() : 0; }

        @Override
        public final Object getItem(int i) { return items != null ? items.get(i) : null;  }

        @Override
        public final long getItemId(int i) { return i; }

        @Override
        public final View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder p;
            View v = convertView;
            if (convertView == null) {
                p = new ViewHolder(context, Layouts.book_item);
                v = p.getRootView();
            }else{
                p = (ViewHolder)v.getTag();
            }

            ImageView coverView = (ImageView)p.findView(Ids.book_cover);
            TextView titleView = (TextView)p.findView(Ids.book_title);
            TextView authorView = (TextView)p.findView(Ids.book_author);
            TextView descView = (TextView)p.findView(Ids.book_desc);

            Map<String,Object> item = items.get(position);

            // The cover URL is built from the row's cover-id field, and CtWebImageLoader loads
            // that image into the row's cover view.
            String imageUrl = UserApp.getServerUrl() + "ctuser.nx?action=getBookPic&picId=" + DataUtils.toStr(item.get("图书封面ID"));
            CtWebImageLoader.loadImageUrlToView(context, coverView, imageUrl);

            // Concatenating with "" turns a missing key into the text "null" instead of throwing
            // on a null value.
            titleView.setText("" + item.get("书本名称"));
            authorView.setText("" + item.get("图书作者"));
            descView.setText("" + item.get("图书简介"));
            int bookId = DataUtils.toInt(item.get("BOOKID"));
            // A new listener is set on every bind, so a recycled row always opens the book it
            // currently shows, not the one it showed before.
            v.setOnClickListener(new BookClickListener(this, bookId));
            return v;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.friend_read_info);

        // If an extra is missing, the field becomes null instead of its "" default, and that null
        // appears as "null" in the URLs built from it.
        userId = getIntent().getStringExtra("USERID");
        userName = getIntent().getStringExtra("USERNAME");

        CtActEnvHelper.createCtTagUI(this, null, null);
        CtActEnvHelper.setViewValue(this,"middle_title","我的排行榜");

        avatarView = (ImageView)findViewById(Ids.user_avatar);
        nicknameView = (TextView)findViewById(Ids.user_nickname);
        rankListView = (ListView)this.findViewById(Ids.rank_list);
        collectionListView = (ListView)this.findViewById(Ids.collection_list);
        nameView = (TextView)findViewById(Ids.user_name);
        tabView = (TextView)findViewById(Ids.tab_view);
        followButton = (TextView) findViewById(Ids.follow_button);
        countView = (TextView) findViewById(Ids.no_data);

        tabView.setSelected(true);
        tabView.setOnClickListener(new ProfileTabClickListener(this));
        followButton.setOnClickListener(new ProfileFollowClickListener(this));

        // sizeType=2 is sent as given; the same URL is the cache key and the argument to
        // AvatarLoadListener.
        String imageUrl = UserApp.getServerUrl() + "ctuser.nx?action=getUserPortrait&userId=" + userId + "&sizeType=2";
        Drawable av = CtWebImageLoader.loadImageOfUrlFromCache(imageUrl, null);
        // On a cache miss, the image is fetched by a CtWebImageLoader whose dataEvt is
        // AvatarLoadListener, and that listener also gets the URL.
        if(av==null) {
            CtWebImageLoader uiLoader = new CtWebImageLoader();
            uiLoader.dataEvt = new AvatarLoadListener(this, imageUrl);
            uiLoader.init(this, null, imageUrl);
        } else {
            // On a cache hit, the drawable is drawn into a bitmap and passed to
            // BitmapUtil.toAvatarBitmap. Only the result, avatarBitmap, is kept, so the
            // intermediate bitmap is recycled right away.
            Bitmap bm = toBitmap(av);
            avatarBitmap = BitmapUtil.toAvatarBitmap(bm);
            avatarView.setImageBitmap(avatarBitmap);
            if(bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }

        CtUrlDataLoader booksLoader = new CtUrlDataLoader();
        booksLoader.setCtDataEvt(new ProfileDataEventListener(this));
        booksLoader.showProgress = true;
        // The book data is requested for this user id, with a progress indicator and a cache
        // expiry of 0.
        booksLoader.custDataUrl = UserApp.getServerUrl()+"ct/cvt.nx?isWM=1&cvtId=10821&addparam_USERID=" + userId;
        booksLoader.cacheExpireTm = 0;
        booksLoader.init(this, 1);
        booksLoader.loadData();
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap. ARGB_8888 is used unless the
     * drawable is opaque, which keeps transparency; opaque drawables get RGB_565 at 2 bytes per
     * pixel. The intrinsic width and height must be positive, because createBitmap rejects zero or
     * negative sizes.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // 释放头像位图
        if(avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
        }
    }
}
