package com.lorrazo.weixun.wxpub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrazo.common.helpers.PageTrackHelper;
import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.NetUtil;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtActEnvHelper;
import com.lorrazo.ba.ctact.CtWebImageLoader;
import com.lorrazo.chatface.ChatFaceFragment;
import com.lorrazo.fragment.CtFragmentActivity;
import com.lorrazo.img.ImageActivity;
import com.lorrazo.weixun.R;
import com.lorrazo.weixun.photo.PhotoPicker;
import com.lorrazo.weixun.wxpub.helper.PublishDraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the long-click listener for every picture slot, where a long click offers to
 * delete that picture.
 */
@SuppressLint("NewApi")
public class WxPublishActivity extends CtFragmentActivity implements View.OnLongClickListener {

	protected PhotoPicker picker;
	/**
	 * Static so the static saveDraft can read the session id and location from it; each onCreate
	 * replaces it with a new instance bound to that activity.
	 */
	protected static PublishDraft draft;
	private List<String> imagePaths = new ArrayList<String>();

	/**
	 * Slot names in display order: slot n, 1-based as carried in the no= parameter of click URLs
	 * and view tags, maps to index n-1.
	 */
	private String[] picButtonNames = new String[]{"locate_pic1", "locate_pic2",
			"locate_pic3", "locate_pic4", "locate_pic5", "locate_pic6",
			"locate_pic7", "locate_pic8", "locate_pic9"};
	/**
	 * Static, so it outlives a single activity instance; index i is slot i+1 and is stored under
	 * the preference key "pic"+i.
	 */
	static List<Uri> selectedPics = new ArrayList<Uri>();


	public ChatFaceFragment chatFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private EditText titleEdit;
	private EditText contentEdit;
	private LinearLayout shareLayout;
	private ImageView shareImage;
	private TextView shareText;

	private View picLayout;


	/**
	 * Share extras are read first because shareLink decides the layout. When it is non-null, the
	 * draft becomes publishType 15, the share card is shown, and the picture grid and picture
	 * button are hidden.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wxpub);


		Bundle bundle = getIntent().getExtras();
		shareLink = bundle.getString("clicklink");
		shareImgUrl = bundle.getString("imgurl");
		shareTitle = bundle.getString("stitle");
		shareContent = bundle.getString("scontent");

		titleEdit = ((EditText) findViewById(R.id.txtTitle));
		contentEdit = ((EditText) findViewById(R.id.txtContent));

		draft = new PublishDraft(this);
		draft.urlExecEvent = urlExecListener;

		picker = new PhotoPicker(this);
		picker.pickListener = new PhotoPicker.PhotoPickListener() {
			@Override
			public void onPhotoPicked(Uri uri) {
				addPicture(uri);
				draft.addPicture(uri);
			}
		};


		shareLayout = (LinearLayout) findViewById(R.id.share);
		shareImage = (ImageView) findViewById(R.id.shareImg);
		shareText = (TextView) findViewById(R.id.shareText);
		picLayout = findViewById(R.id.pic_tl);
		View picBtn = findViewById(R.id.tupian);
		if (shareLink != null) {
			draft.publishType = 15;
			shareLayout.setVisibility(View.VISIBLE);
			picLayout.setVisibility(View.GONE);
			CtWebImageLoader.loadImageUrlToView(this, shareImage, shareImgUrl);
			// Joins title and content with a newline, treating a missing value or the literal text
			// "null" as absent. For example, title "A" with content "B" gives "A\nB", and title
			// "null" with content "B" gives just "B".
			String st = "";
			if (shareTitle != null && !shareTitle.equals("null")) {
				st += shareTitle;
			}
			if (shareContent != null && !shareContent.equals("null")) {
				if (st.length() > 0) {
					st += "\n";
				}
				st += shareContent;
			}
			shareText.setText(st);
			picBtn.setVisibility(View.GONE);
		} else {
			shareLayout.setVisibility(View.GONE);
			picLayout.setVisibility(View.VISIBLE);
			picBtn.setVisibility(View.VISIBLE);
		}


		//		PID RLID resId resType
		String PID = getIntent().getStringExtra("PID");
		// Empty or missing ids leave the draft's defaults untouched; DataUtils.toInt falls back to
		// 0 on bad text. resId is kept only when resType is 7.
		if (PID != null && PID.length() > 0) {
			draft.pid = DataUtils.toInt(PID, 0);
		}
		String RLID = getIntent().getStringExtra("RLID");
		if (RLID != null && RLID.length() > 0) {
			draft.rlid = DataUtils.toInt(RLID, 0);
		}
		int resType = DataUtils.toInt(getIntent().getStringExtra("resType"), 0);
		String resId = getIntent().getStringExtra("resId");
		if (resId != null && resId.length() > 0 && resType == 7) {
			draft.resId = DataUtils.toInt(resId, 0);
		}

		String bbsType = getIntent().getStringExtra("bbsType");
		draft.bbsType = bbsType;

		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		chatFragment = new ChatFaceFragment();

		Bundle b = new Bundle();
		b.putString("name", "txtContent");
		chatFragment.setArguments(b);
		transaction.add(R.id.chatface, chatFragment);
		transaction.commit();

		// loadDraft returns null when nothing useful is stored, so a fresh draft keeps its
		// defaults. The coordinates were written with Double.toString and are parsed back with
		// Double.valueOf.
		Map<String, String> paramMap = loadDraft(this);
		if (paramMap != null) {
			// 恢复参数
			if (paramMap.get("attachSessionId") != null)
				draft.attachSessionId = paramMap.get("attachSessionId");
			if (paramMap.get("locAddr") != null)
				draft.locAddr = paramMap.get("locAddr");
			if (paramMap.get("locX") != null)
				draft.locX = Double.valueOf(paramMap.get("locX"));
			if (paramMap.get("locY") != null)
				draft.locY = Double.valueOf(paramMap.get("locY"));

			String txtContent = paramMap.get("txtContent");
			String txtTitle = paramMap.get("txtTitle");
			titleEdit.setText(txtTitle);
			contentEdit.setText(txtContent);
			// selectedPics may still hold URIs left by an earlier instance, so it is emptied
			// before being refilled from pic0 to pic8. Missing keys are skipped, so the restored
			// pictures pack toward the front.
			if (selectedPics.size() != 0) {
				selectedPics.clear();
			}
			for (int i = 0; i < 9; i++) {
				String pic = paramMap.get("pic" + i);
				if (pic != null && pic.length() != 0) {
					selectedPics.add(Uri.parse(pic));
				}
			}
			refreshPicViews();
		}

		initPicButtons();
	}

	private String shareLink = null, shareImgUrl = null, shareTitle = null, shareContent = null;

	/**
	 * Builds the tagged UI wired to urlExecListener, then attaches this activity as the long-click
	 * listener to all nine slot views.
	 */
	protected void initPicButtons() {
		CtActEnvHelper.createCtTagUI(this, null, this.urlExecListener);
		for (int i = 0; i < picButtonNames.length; i++) {
			((ImageView) CtActEnvHelper.findViewOfCtName(this, picButtonNames[i]))
					.setOnLongClickListener(this);
		}
	}

	/**
	 * Places a picked photo in the slot last tapped (selectedPos, set by click_photo), appends it
	 * to selectedPics, saves the whole form, and reveals the next slot. For example, with
	 * selectedPos 3 the photo goes into locate_pic3 and locate_pic4 becomes visible. With
	 * selectedPos 9 there is no next slot. If selectedPos lies outside 1 to 9, nothing is added or
	 * saved.
	 */
	protected void addPicture(Uri uri) {
		// 保存草稿
		String txtContent = contentEdit.getText().toString();
		String txtTitle = titleEdit.getText().toString();

		int pos = selectedPics.size();
		ImageView pvw = null, pvw2 = null;
		if (selectedPos >= 1 && selectedPos <= 9) {
			pvw = (ImageView) CtActEnvHelper.findViewOfCtName(
					WxPublishActivity.this, picButtonNames[selectedPos - 1]);
			selectedPics.add(uri);
			saveDraft(WxPublishActivity.this, txtTitle, txtContent);
			if (selectedPos <= 8)
				pvw2 = (ImageView) CtActEnvHelper.findViewOfCtName(
						WxPublishActivity.this, picButtonNames[selectedPos]);
		}
		if (pvw != null)
			pvw.setImageURI(uri);
		if (pvw2 != null)
			pvw2.setVisibility(View.VISIBLE);
	}

	/**
	 * Integer division picks the rows: 4 to 7 pictures give 1 and show tr_1, while 8 or 9 give 2
	 * and show tr_2. Rows are only turned on here, never hidden. The counter shows the free slots
	 * (3 pictures shows 6), and at 9 pictures the add button is hidden instead.
	 */
	@Override
	protected void onResume() {// 监控角标，当添加图片后，分行显示及底部的数字统计都应该发生变化
		PageTrackHelper.onPageResume(this);

		super.onResume();

		int row = selectedPics.size() / 4;
		View tpv = findViewById(R.id.tupian);
		View firstRow = findViewById(R.id.tr_1);
		View secondRow = findViewById(R.id.tr_2);

		if (row == 1) {
			firstRow.setVisibility(View.VISIBLE);
		} else if (row == 2) {
			secondRow.setVisibility(View.VISIBLE);
		}
		if (selectedPics.size() == 9) {
			tpv.setVisibility(View.GONE);
		} else {
			TextView sump = (TextView) findViewById(R.id.tupian_sum);
			sump.setText((9 - selectedPics.size()) + "");
		}
	}

	@Override
	protected void onPause() {
		PageTrackHelper.onPagePause(this);

		super.onPause();
	}

	/**
	 * Routes back presses through confirmClose, so a non-empty draft asks before closing.
	 */
	@Override
	public void onBackPressed() {
		confirmClose();
	}

	/**
	 * Constant state of the add-button image, taken from the first free slot on the first photo
	 * click. Later clicks compare a slot's drawable against it to tell an empty slot from one
	 * holding a picture.
	 */
	private Drawable.ConstantState lastDrawableState = null;

	CtActEnvHelper.OnCtViewUrlExecEvent urlExecListener = new CtActEnvHelper.OnCtViewUrlExecEvent() {
		@Override
		public boolean doExecUrl(Activity activity, View view, String url) {
			return handleCmdUrl(view, url);
		}
	};

	public boolean handleCmdUrl(View view, String url) {
		if (url.startsWith("cmd://dopub/")) {
			publish();
			return true;
		} else if (url.startsWith("cmd://click_photo/")) {
			// The no parameter is the 1-based slot. A slot still showing the add image opens the
			// picker. Otherwise the image viewer opens on all selected pictures, resolved to file
			// paths, with pos set to that slot number.
			selectedPos = DataUtils.toInt(NetUtil.getUrlParam(url, "no"));
			ImageView pvw = (ImageView) CtActEnvHelper.findViewOfCtName(
					WxPublishActivity.this, picButtonNames[selectedPos - 1]);

			// Captured only while a free slot exists: with 2 pictures, index 2 (locate_pic3) is
			// the slot showing the add image.
			if (lastDrawableState == null && selectedPics.size() < picButtonNames.length) {
				ImageView addView = (ImageView) CtActEnvHelper.findViewOfCtName(
						WxPublishActivity.this, picButtonNames[selectedPics.size()]);
				lastDrawableState = addView.getDrawable().getCurrent()
						.getConstantState();
			}
			if (pvw.getDrawable().getCurrent().getConstantState() == lastDrawableState) {
				picker.choosePhoto();
				return true;
			}

			String realPath = null;
			// Rebuilt on every click so it follows selectedPics order; entries are null where
			// getRealPath cannot resolve a URI.
			if (imagePaths.size() != 0) {
				imagePaths.clear();
			}
			for (int i = 0; i < selectedPics.size(); i++) {
				realPath = getRealPath(this, selectedPics.get(i));
				imagePaths.add(realPath);
			}
			Intent intent = new Intent(this, ImageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("images",
					(ArrayList<String>) imagePaths);
			bundle.putInt("pos", selectedPos);
			bundle.putString("type", "local");
			intent.putExtras(bundle);

			startActivity(intent);
			return true;
		} else if (url.startsWith("cmd://getmypos/")) {
			requestMyPos();
			return true;
		} else if (url.startsWith("cmd://return/")) {
			confirmClose();
			return true;
		} else if (url.startsWith("cmd://face")) {
			View face = findViewById(R.id.face_ly);
			View tupian = findViewById(R.id.tupian);
			View tupian_ts = findViewById(R.id.pic_tl);
			if (face.isShown()) {
				face.setVisibility(View.GONE);
				tupian_ts.setVisibility(View.VISIBLE);
				tupian.setVisibility(View.VISIBLE);
			} else {
				EditText editText = (EditText) findViewById(R.id.txtContent);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						editText.getWindowToken(),
						0); // 强制隐藏键盘
				face.setVisibility(View.VISIBLE);
				tupian_ts.setVisibility(View.GONE);
				tupian.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}

	protected void requestMyPos() {
		draft.requestLocation();
	}

	/**
	 * Copies the current field values into the draft so isEmpty judges what is on screen. An empty
	 * draft closes at once. Otherwise a dialog asks first: "yes" wipes every stored draft key and
	 * the static picture list before finishing, and "no" keeps everything.
	 */
	protected void confirmClose() {
		draft.title = CtActEnvHelper.getCtViewValue(this, "txtTitle");
		draft.content = CtActEnvHelper.getCtViewValue(this, "txtContent");
		if (draft.isEmpty()) {
			finish();
		} else {
			UserApp.showDialog(UserApp.createAlertBuilder(
					this).setTitle("关闭发布")
					.setMessage("确定要关闭发布窗口吗？未保存的数据将丢失")
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try{
								SharedPreferences.Editor editor = getSharedPreferences("fabubanjiquaninfo", 0).edit();
								editor.putString("txtTitle", null);
								editor.putString("txtContent", null);
								editor.putString("attachSessionId", null);
								editor.putString("locAddr", null);
								editor.putString("locX", null);
								editor.putString("locY", null);
								if (selectedPics.size() != 0) {
									selectedPics.clear();
								}
								for (int i = 0; i < 9; i++) {
									editor.putString("pic" + i, null);
								}
								editor.commit();
							}catch (Exception ex) {
								ex.printStackTrace();
							}
							WxPublishActivity.this.finish();
						}
					}).setNegativeButton("否", null).create());
		}
	}

	/**
	 * Returns without calling super, so nothing is written to the bundle; the form comes back
	 * through loadDraft in onCreate instead.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only successful results reach the picker, which then calls back onPhotoPicked; super
		// runs in every case.
		if (resultCode == RESULT_OK) {
			picker.handleResult(requestCode, intent);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	static public String getRealPath(final Context context, final Uri uri) {
		if (uri == null) {
			return null;
		}
		// try to retrieve the image from the media store first
		// this will only work for images selected from gallery
		String[] projection = {MediaStore.Images.Media.DATA};
		final String scheme = uri.getScheme();
		String path = null;
		if (scheme == null)
			path = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			path = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, projection,
					null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor
							.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index > -1) {
						path = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * In share mode the title is the same title and content join built in onCreate; otherwise it
	 * is read from the txtTitle field.
	 */
	protected void publish() {
		if (shareLink != null) {
			String st = "";
			if (shareTitle != null && !shareTitle.equals("null")) {
				st += shareTitle;
			}
			if (shareContent != null && !shareContent.equals("null")) {
				if (st.length() > 0) {
					st += "\n";
				}
				st += shareContent;
			}
			draft.title = st;//标题
		} else {
			draft.title = CtActEnvHelper.getCtViewValue(this, "txtTitle");
		}
		draft.content = CtActEnvHelper.getCtViewValue(this, "txtContent");
		draft.shareLink = shareLink;
		draft.shareImgUrl = shareImgUrl;

		// Empty content shows a toast and returns before publishing, which leaves the stored draft
		// intact.
		if (draft.content.equals("") && draft.content.length() == 0) {
			UserApp.showShortToast("内容不可以为空");
			return;
		}
		draft.publish();

		// Runs right after draft.publish() returns, wiping the stored draft keys and the static
		// picture list.
		try {
			SharedPreferences.Editor editor = getSharedPreferences("fabubanjiquaninfo", 0).edit();
			editor.putString("txtTitle", null);
			editor.putString("txtContent", null);
			editor.putString("attachSessionId", null);
			editor.putString("locAddr", null);
			editor.putString("locX", null);
			editor.putString("locY", null);
			if (selectedPics.size() != 0) {
				selectedPics.clear();
			}
			for (int i = 0; i < 9; i++) {
				editor.putString("pic" + i, null);
			}
			editor.commit();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the slot number from the view tag's no parameter. A long click on the add slot (count
	 * + 1) returns false, leaving the event unhandled. On any other slot a confirmation dialog
	 * removes the picture from the list, asks the draft to drop the attachment at the zero-based
	 * index, clears that pic key, and redraws.
	 */
	@Override
	public boolean onLongClick(View obj) {
		String tag = (String) obj.getTag();
		final int pos = DataUtils.toInt(NetUtil
				.getUrlParam(tag, "no"));
		if (pos == selectedPics.size() + 1) {
			return false;
		}
		UserApp.showDialog(UserApp.createAlertBuilder(
				WxPublishActivity.this).setTitle("是否删除图片")
				.setMessage("确定要删除图片吗？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						selectedPics.remove(pos - 1);

						String sn = draft.attachSessionId;
						draft.removeAttachment(sn, (pos - 1) + "");
						try {
							SharedPreferences.Editor editor = getSharedPreferences("fabubanjiquaninfo", 0).edit();
							editor.putString("pic" + (pos - 1), null);
							editor.commit();
						}catch (Exception ex) {
							ex.printStackTrace();
						}
						refreshPicViews();
					}
				}).setNegativeButton("否", null).create());
		return true;
	}

	/**
	 * Slots below the picture count show their picture, the slot at index count shows btn_add, and
	 * later slots become INVISIBLE, so they keep their layout space. Rows then follow the count:
	 * under 4 hides both, 4 to 7 shows tr_1, 8 shows both, and 9 shows both and hides the add
	 * button. The free-slot counter is left unchanged at 9.
	 */
	protected void refreshPicViews() {
		for (int i = 0; i < picButtonNames.length; i++) {
			ImageView pvw = (ImageView) CtActEnvHelper.findViewOfCtName(
					this, picButtonNames[i]);
			if (i < selectedPics.size()) {
				pvw.setImageURI(selectedPics.get(i));
				pvw.setVisibility(View.VISIBLE);
			} else if (i == selectedPics.size()) {
				pvw.setImageResource(R.drawable.btn_add);
				pvw.setVisibility(View.VISIBLE);
				View tpv = findViewById(R.id.tupian);
				tpv.setVisibility(View.VISIBLE);
			} else {
				pvw.setVisibility(View.INVISIBLE);
			}
		}
		View tpv = findViewById(R.id.tupian);
		View firstRow = findViewById(R.id.tr_1);
		View secondRow = findViewById(R.id.tr_2);
		TextView sump = (TextView) findViewById(R.id.tupian_sum);

		if (selectedPics.size() < 4) {
			tpv.setVisibility(View.VISIBLE);
			firstRow.setVisibility(View.GONE);
			secondRow.setVisibility(View.GONE);

			sump.setText((9 - selectedPics.size()) + "");

		} else if (selectedPics.size() >= 4 && selectedPics.size() < 8) {
			tpv.setVisibility(View.VISIBLE);
			firstRow.setVisibility(View.VISIBLE);
			secondRow.setVisibility(View.GONE);

			sump.setText((9 - selectedPics.size()) + "");

		} else if (selectedPics.size() == 8) {
			tpv.setVisibility(View.VISIBLE);
			firstRow.setVisibility(View.VISIBLE);
			secondRow.setVisibility(View.VISIBLE);

			sump.setText((9 - selectedPics.size()) + "");

		} else if (selectedPics.size() == 9) {
			tpv.setVisibility(View.GONE);
			firstRow.setVisibility(View.VISIBLE);
			secondRow.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Last tapped slot, 1-based; it stays 0 until the first click_photo.
	 */
	private int selectedPos = 0;
	protected boolean edited = false;

	/**
	 * Saves the given title and content together with the draft's session id and location.
	 * Double.toString always yields non-empty text, so after any save loadDraft sees locX and
	 * returns a map. Keys from pic(count) through pic8 are set to null, so a shorter list leaves
	 * no stale entries. Returns false if any exception is thrown.
	 */
	public static boolean saveDraft(Context ctx, String title, String content) {
		String sn = draft.attachSessionId;
		String posName = draft.locAddr;
		double posX = draft.locX;
		double posY = draft.locY;
		// 保存表单
		try {
			SharedPreferences.Editor editor = ctx.getSharedPreferences("fabubanjiquaninfo", 0).edit();
			editor.putString("txtTitle", title);
			editor.putString("txtContent", content);
			editor.putString("attachSessionId", sn);
			editor.putString("locAddr", posName);
			editor.putString("locX", Double.toString(posX));
			editor.putString("locY", Double.toString(posY));
			for (int i = 0; i < selectedPics.size(); i++) {
				editor.putString("pic" + i, selectedPics.get(i).toString());
			}
			for (int i = selectedPics.size(); i < 9; i++) {
				editor.putString("pic" + i, null);
			}
			editor.commit();
			return true;
		}catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null unless at least one of title, content, pic0, session id, address, locX or locY
	 * is non-empty; pic0 is the only picture key checked. Otherwise it returns a map of the six
	 * form keys, whose values may be null, plus each non-empty pic0 to pic8.
	 */
	public static Map<String, String> loadDraft(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("fabubanjiquaninfo", 0);
		String title = sp.getString("txtTitle", null);
		String content = sp.getString("txtContent", null);
		String pic = sp.getString("pic0", null);
		String attachSessionId = sp.getString("attachSessionId", null);
		String locAddr = sp.getString("locAddr", null);
		String locX = sp.getString("locX", null);
		String locY = sp.getString("locY", null);
		Map<String, String> paramMap = new HashMap<String, String>();
		if (!TextUtils.isEmpty(title)
				|| !TextUtils.isEmpty(content)
				|| !TextUtils.isEmpty(pic)
				|| !TextUtils.isEmpty(attachSessionId)
				|| !TextUtils.isEmpty(locAddr)
				|| !TextUtils.isEmpty(locX) || !TextUtils.isEmpty(locY)) {
			paramMap.put("txtTitle", title);
			paramMap.put("txtContent", content);
			paramMap.put("attachSessionId", attachSessionId);
			paramMap.put("locAddr", locAddr);
			paramMap.put("locX", locX);
			paramMap.put("locY", locY);
			for (int i = 0; i < 9; i++) {
				String picPath = sp.getString("pic" + i, null);
				if (picPath != null && picPath.length() != 0) {
					paramMap.put("pic" + i, picPath);
				}
			}
			return paramMap;
		} else {
			return null;
		}

	}


}
