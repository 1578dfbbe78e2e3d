/*
 * Lets the user enter a new stock count for one receive id in a square, centered dialog and sends
 * it to the server. The receive id must be set before OK is tapped, since updateStock reads it
 * when building the URL. A successful save sets the public stockUpdated flag and closes the
 * dialog, so code that shows the dialog can check the flag once it is gone.
 */
package com.lorrazo.sq_coupon;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtDataLoader;
import com.lorrazo.ba.ctact.CtUrlDataLoader;
import com.lorrazo.sq_events.R;

public class ModifyStockDialog extends Dialog {

	private Context context;
	private String receiveId;
	private int width;
	/**
	 * Starts false and is set only to true, and only by a successful save. Nothing resets it, so a
	 * reused dialog keeps a true value.
	 */
	public boolean stockUpdated = false;
	
	public ModifyStockDialog(Context context,int theme) {
		super(context, theme);
		this.context = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The window is the screen width less 20dp on each side.
		width = wm.getDefaultDisplay().getWidth()- (DataUtils.dpToPx(context, 20) * 2);
	
	}
	
	/**
	 * 设置对话框数据
	 */
	public void setReceiveId(String receiveId) {
		this.receiveId = receiveId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(context); 
		View view = inflater.inflate(R.layout.dlg_modify_coupon_stock, null); 
		setContentView(view);
		Window window = this.getWindow();
	    android.view.WindowManager.LayoutParams attributes = window.getAttributes();
	    attributes.width = width;
	    // Height equals width, giving a square window.
	    attributes.height = width;
	    window.setGravity(Gravity.CENTER); //居中显示
	    window.setAttributes(attributes);
	    
	    Button btnOk = (Button)view.findViewById(R.id.btn_ok);
	    Button btnCancel = (Button)view.findViewById(R.id.btn_cancel);
	    final EditText etStock = (EditText)view.findViewById(R.id.et_stock);
	    
	    btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String stock = etStock.getText().toString();
				// Only the empty string is refused. Any other text, spaces or non-digits included,
				// is sent as typed.
				if("".equals(stock))
					UserApp.showShortToast("请输入库存");
				else
					updateStock(stock);
			}
		});
	    
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ModifyStockDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * Only a load answered with resultCode "0" sets stockUpdated and closes the dialog. Another
	 * code is told as a failure; error and cancel are ignored. The dialog then stays open with
	 * stockUpdated unchanged.
	 */
	private void updateStock(String receiveNum) {
		CtUrlDataLoader loader = new CtUrlDataLoader();
		loader.setCtDataEvt(new CtDataLoader.OnCtDataEvent() {
			@Override
			public void onDataLoaded(CtDataLoader loader) {
				if (!"0".equals(loader.resultCode)) {
					UserApp.showShortToast("库存修改失败");
					return;
				}
				UserApp.showShortToast("库存修改成功");
				stockUpdated = true;
				dismiss();
			}
			@Override
			public void onDataError(String errMsg){}
			@Override
			public void onDataCanceled(){}
			@Override
			public void afterFetchData() {}
		});
		loader.custDataUrl = UserApp.getServerUrl() + "ct/utf8cv.nx?dataType=json&cvId=12941&itemId=1";
		// receiveId and userId are appended without encoding; the stock text is encoded. A null receiveId is
		// sent as the text "null".
		loader.custDataUrl += "&addparam_receiveid=" + receiveId +
								   "&addparam_userId=" + UserApp.getInstance().getUserId() +
								   "&addparam_receivenum=" + Uri.encode(receiveNum);
		// Unlike the other loaders here, cacheExpireTm, needVerifyCode and a tk timestamp are left
		// unset.
		loader.showProgress = true;
		loader.init(context, 1);
		loader.loadData();
	}
}
