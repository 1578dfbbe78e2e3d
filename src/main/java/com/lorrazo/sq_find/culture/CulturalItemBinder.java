/*
 * Binds each cultural-lesson row so that a tap opens SqCulturalInfoActivity for that lesson,
 * passing its LESSONID, its 课程名, the fixed category "Cultural", and a jurisdiction label worked
 * out from the row's QID.
 */
package com.lorrazo.sq_find.culture;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class CulturalItemBinder extends ListHelper
{
	@Override
	@SuppressLint("NewApi")
	public void bindItem(final Map<String, Object> item, View view) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String lessonid = DataUtils.toStr(item.get("LESSONID"));
				String lessonname = DataUtils.toStr(item.get("课程名"));
				String qid = DataUtils.toStr(item.get("QID"));
				Intent intent = new Intent(context, SqCulturalInfoActivity.class);
				intent.putExtra("Id", lessonid);
				intent.putExtra("Title", lessonname);
				// SqCulturalInfoActivity uses this "Cultural" category to choose LType=2 in its
				// delete request.
				intent.putExtra("Category", "Cultural");

				// The checks run in order and the first match wins, so a QID equal to both the
				// index 1 entry and the current org id gives "province". With no current org every
				// row gets "unknown", which never grants admin rights in
				// SqCulturalInfoActivity.showDetail.
				if (OrgStore.getCurOrgId() != null){
					if (OrgStore.getPIds(context).get(1, "0").equals(qid)){//判断是不是省级
						intent.putExtra("jurisdiction", "province");
					} else if (OrgStore.getPIds(context).get(2, "0").equals(qid)){//判断是不是市级
						intent.putExtra("jurisdiction", "city");
					} else if (OrgStore.getPIds(context).get(3, "0").equals(qid)) {//判断是不是县级
						intent.putExtra("jurisdiction", "area");
					} else if (OrgStore.getCurOrgId().equals(qid)){//判断是不是同一个组织机构发布的
						intent.putExtra("jurisdiction", "org");
					} else{//是其他情况
						intent.putExtra("jurisdiction", "unknown");
					}
				}else{
					intent.putExtra("jurisdiction", "unknown");
				}

				context.startActivity(intent);

			}
		});
	}
}
