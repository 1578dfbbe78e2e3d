/*
 * Gives each instruction row a click listener that opens SqCulturalInfoActivity for that row's
 * lesson. The intent carries the lesson id and title from the row map and the fixed category
 * "Instruction". It also carries a jurisdiction, found by comparing the row's QID with the current
 * organisation's parent ids and then with its own id.
 */
package com.lorrazo.sq_find.instruction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.util.OrgStore;
import com.lorrazo.sq_find.culture.SqCulturalInfoActivity;
import com.lorrazo.weixun.msgview.ListHelper;

import java.util.Map;

@SuppressLint("ResourceAsColor")
public class InstructionClickBinder extends ListHelper {

	@Override
	@SuppressLint("NewApi")
	public void bindItem(final Map<String, Object> map, View view) {
		view.setOnClickListener((new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// context is not declared here; it is the one inherited from ListHelper.
				String id = DataUtils.toStr(map.get("LESSONID"));
				String title = DataUtils.toStr(map.get("课程名"));
				String qid = DataUtils.toStr(map.get("QID"));
				Intent intent = new Intent(context, SqCulturalInfoActivity.class);
				intent.putExtra("Id", id);
				intent.putExtra("Title", title);
				intent.putExtra("Category", "Instruction");
				// Without a current organisation there is nothing to compare, so the jurisdiction
				// is "unknown".
				if (OrgStore.getCurOrgId() != null) {
					// Parent id levels 1, 2 and 3 are checked in that order before the
					// organisation itself, and the first equal one wins. For example, a QID equal
					// to the level-2 parent id gives "city".
					if (OrgStore.getPIds(context).get(1, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "province");
					} else if (OrgStore.getPIds(context).get(2, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "city");
					} else if (OrgStore.getPIds(context).get(3, "0").equals(qid)) {
						intent.putExtra("jurisdiction", "area");
					} else if (OrgStore.getCurOrgId().equals(qid)) {
						intent.putExtra("jurisdiction", "org");
					} else {
						intent.putExtra("jurisdiction", "unknown");
					}
				} else {
					intent.putExtra("jurisdiction", "unknown");
				}
				context.startActivity(intent);
			}
		}));
	}
}
