/*
 * Binds one event map onto a list row: it trims the publication time to a date and shows either
 * one image or a row of up to three images, taken from a semicolon-separated PICURL value. It also
 * sets a click that opens SqEventInfoActivity. Views are found by name through CtActEnvHelper, so
 * each step is skipped when the row has no view with that name. The context used throughout is
 * inherited from ListHelper.
 */
package com.lorrazo.sq_events;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_common.views.RectangleImageView;
import com.lorrazo.weixun.msgview.ListHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class EventItemBinder extends ListHelper {

    @SuppressLint("NewApi")
    @Override
    public void bindItem(final Map<String, Object> item, View itemView) {

        // A null item leaves the view as it was, including any click listener set on it earlier.
        if (item == null)
            return;
        ImageView plazaimage = (ImageView) CtActEnvHelper.findSubviewOfCtName(
                itemView, "plaza_image");
        TextView time = (TextView) CtActEnvHelper.findSubviewOfCtName(itemView,
                "time");

        String createdate = DataUtils.toNullableStr(item.get("发表时间"));
        if(createdate != null && time != null){
            // Parsing and then formatting with the same pattern keeps only the date. parse reads
            // just the leading text that fits the pattern, so a trailing time part is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(createdate);
                String date_s = sdf.format(date);
                time.setText(date_s);
            } catch (ParseException e) {
                // On a parse failure the time text is left as it was.
                e.printStackTrace();
            }

        }

        // Three images share the screen width minus 20dp, less 15px each. For example, a 1080px
        // screen at density 3 gives (1080 - 60) / 3 - 15 = 325, and the height width/5*4 is 65 * 4
        // = 260 after integer division.
        int width = (context.getWindowManager().getDefaultDisplay().getWidth() - DataUtils.dpToPx(context, 20f))/3 -15;
        String imgurl = DataUtils.toNullableStr(item.get("PICURL"));
        if(imgurl == null || "".equals(imgurl)){
            if (plazaimage != null){
                plazaimage.setLayoutParams(new LinearLayout.LayoutParams(width,width/5*4));
                plazaimage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default_eventlogo));
            }
        }else{
            // split drops trailing empty pieces, so a value like "a;" has length 1 and takes the
            // single-image path.
            String[] imglist = imgurl.split(";");
            if(imglist.length > 1 ){
                LinearLayout layout = (LinearLayout) CtActEnvHelper.findSubviewOfCtName(
                        itemView, "img_group");
                if (layout != null){
                    // Clearing first stops images from an earlier bind of this row from piling up.
                    layout.removeAllViews();
                    for (int i=0; i< imglist.length; i++) {
                        // Only indices 0 to 2 are shown; any further URLs are ignored.
                        if(i>2) {
                            break;
                        }
                        RectangleImageView img = new RectangleImageView(context);
                        img.setCorner(10);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.
                                LayoutParams(width, width/5*4);

                        /**如果是最后一个，则最后一个图片不需要设置外边距*/
                        if (i != 2){
                            layoutParams.setMargins(0, 0, 20, 0);
                        }

                        img.setLayoutParams(layoutParams);
                        // Each URL in the group is loaded as given, without the size and
                        // loading-image parameters the single image gets.
                        CtWebImageLoader.loadImageUrlToView(context, img, imglist[i]);
                        layout.addView(img);
                    }

                }

            }else{
                // The single image adds sizeType and a loading-image resource name to the raw
                // PICURL value.
                String url = DataUtils.toNullableStr(item.get("PICURL"))+"&sizeType=2&loadingImgRes=otherbg";

                if (plazaimage != null){
                    plazaimage.setLayoutParams(new LinearLayout.LayoutParams(width,width/5*4));
                    if (url == null || "".equals(url)){
                        plazaimage.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_default_eventlogo));
                    }else{
                        CtWebImageLoader.loadImageUrlToView(context, plazaimage, url);

                    }
                }
            }
        }


        // The listener keeps the final item and reads its fields only when the row is tapped.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String msgType = DataUtils.toNullableStr(item.get("消息类别"));
                String msgTitle = DataUtils.toNullableStr(item.get("标题"));
                String itemId = DataUtils.toNullableStr(item.get("ID"));
                String Qid = DataUtils.toNullableStr(item.get("QID"));
                Intent intent = new Intent(context, SqEventInfoActivity.class);
                intent.putExtra("itemId", itemId);
                intent.putExtra("title", msgTitle);
                intent.putExtra("typeId", DataUtils.toNullableStr(item.get("类别ID")));
                intent.putExtra("type", msgType);
                // The jurisdiction is chosen by the first match of QID against the ancestor ids at
                // keys 1, 2 and 3 (each defaulting to "0"), and then the current org id. A null
                // QID matches none of them and gets "unknown".
                if (OrgStore.getCurOrgId() != null){
                    if(OrgStore.getPIds(context).get(1,"0").equals(Qid))
                        intent.putExtra("jurisdiction","province");  //省级发起的
                    else if (OrgStore.getPIds(context).get(2,"0").equals(Qid))
                        intent.putExtra("jurisdiction","city");
                    else if (OrgStore.getPIds(context).get(3,"0").equals(Qid))
                        intent.putExtra("jurisdiction","area");
                    else if (OrgStore.getCurOrgId().equals(Qid))
                        intent.putExtra("jurisdiction", "org");
                    else
                        intent.putExtra("jurisdiction","unknown");

                }else{
                    intent.putExtra("jurisdiction","unknown");
                }
                context.startActivity(intent);
            }
        });

    }

}
