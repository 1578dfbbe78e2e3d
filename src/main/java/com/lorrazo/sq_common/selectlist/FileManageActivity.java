/*
 * Lets the user browse device storage and tick files to hand back to the caller, or long-press a
 * file to open it in another app. onCreate first builds a list of storage roots, then shows the
 * external storage directory. The screen switches between that root list and a file list by
 * toggling two layouts. Browsing state lives in currentDir, currentFiles and a stack of scroll
 * positions. selectedFiles is shared by the adapter, the selection helpers and the complete
 * button, which returns it under "fileList"; back climbs one folder at a time, then shows the root
 * list, then closes.
 */
package com.lorrazo.sq_common.selectlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.ba.app.DataUtils;
import com.lorrazo.sq_common.R;
import com.lorrazo.sq_common.util.ImageLoaderHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileManageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	TextView				 titleView;
	/**
	 * Folder whose contents are listed; null before the first listing and while the root list is
	 * shown, which goBack treats as the signal to finish.
	 */
	private File 			 currentDir;
	/**
	 * Entries behind fileAdapter; the click handlers index into it by list position, so it must be
	 * the same array the adapter holds.
	 */
	private File[]           currentFiles;
	
	private ListView fileListView; //文件列表
	
	private TextView         addressView;//地址
	private String           sortOrder; //排序
	private FileListAdapter  fileAdapter;
	
	Button completeButton;
	TextView haveChoiceView; //已选列表
	/**
	 * 根目录
	 */
	ListView dirListView;
	LinearLayout dirListLayout;
	LinearLayout fileListLayout;
	List<FileInfo> rootInfos;
	private static final File externalDir = Environment.getExternalStorageDirectory();
	/**
	 * Picked files, shared by isSelected, deselectFile, toggleSelection and the complete button;
	 * each entry keeps the name, path, lower-cased extension and byte size.
	 */
	ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>(); 
	Intent storageIntent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_file_manage_main);
		
		storageIntent = getIntent();
		
		// Must run before showRoots, since it sets storageError, which decides whether the
		// fallback SD entry is added.
		String[] s= getStoragePaths(); //动态获取隐藏的其他sd卡
        List<String> paths = null;
        if (s != null && s.length > 0) {
        	paths = new ArrayList<String>();
	        paths.clear();
	        for (int i = 0; i < s.length; i++) {
	        	paths.add(s[i]);
	        }
        }
		
		dirListView = (ListView) findViewById(R.id.dir_list_lv);
		dirListLayout = (LinearLayout) findViewById(R.id.dir_list_ly);
		fileListLayout = (LinearLayout) findViewById(R.id.file_list_ly);
		
		
		titleView = (TextView) findViewById(R.id.title_tv);
		fileListView = (ListView) findViewById(R.id.listShow);
		addressView = (TextView) findViewById(R.id.addressbar_local_text);

		initButtons();

		// showRoots fills rootInfos, which isRootPath needs later; showDirectory below hides the
		// root list again, so the file list is what appears first.
		showRoots(paths);
	
		// An exception before showDirectory swaps the layouts leaves the root list from showRoots
		// on screen.
		try {
			showDirectory(Environment.getExternalStorageDirectory());
		} catch (Exception e) {
		}
		
	}
	/**
	 * Set only when the reflective lookup or call in getStoragePaths fails; showRoots then adds
	 * the external storage directory as its own root.
	 */
	boolean storageError = false;
	// 通过反射调用StorageManager.getVolumePaths获取隐藏的其他sd卡
	private Method volumePathsMethod;
    private StorageManager storageManager;
	/**
	 * Looks up getVolumePaths on the StorageManager by reflection and invokes it; returns null
	 * when the method is absent or the call throws one of the caught exceptions, and sets
	 * storageError in those cases.
	 */
	private String[] getStoragePaths() {
		storageManager = (StorageManager) this.getSystemService(Context.STORAGE_SERVICE);
		try {
			volumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			storageError = true;
		};
		String[] s = null;
		
		try {
			if(volumePathsMethod!=null)
				s = (String[]) volumePathsMethod.invoke(storageManager);
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			storageError = true;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			storageError = true;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			storageError = true;
		}
		return s;
	}
	
	private void initButtons() {
		((Button)findViewById(R.id.btn_fanhui)).setOnClickListener(this);
		((Button)findViewById(R.id.btn_menu)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		haveChoiceView = (TextView) findViewById(R.id.have_choice_tv);
		
		completeButton = (Button) findViewById(R.id.btn_complete);
		// Sends selectedFiles back in the launching Intent as a serializable extra under
		// "fileList" with RESULT_OK; the list is sent even when it is empty.
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				
				bundle.putSerializable("fileList", selectedFiles);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * Builds rootInfos: a phone-memory entry for "/" first, an SD entry only if reflection failed,
	 * then one entry per volume path chosen by substring. Paths containing "ext" become 扩展卡内存;
	 * other paths containing "sdcard" are numbered from 1. For ["/storage/sdcard0",
	 * "/storage/extSdCard"] it adds SD卡1内存, then 扩展卡内存. A path with neither substring is skipped.
	 */
	private void showRoots(List<String> paths) {
		rootInfos = new ArrayList<FileInfo>();
		
		FileInfo info = new FileInfo();
		info.setName("手机内存");
		info.setUrl("/");
		rootInfos.add(info);
		
		if(storageError){
		FileInfo info1 = new FileInfo();
		info1.setName("SD卡内存");
		info1.setUrl(externalDir.getPath());
		rootInfos.add(info1);
		}
		
		 int number = 1;
		 if(null != paths && paths.size() > 0){
	        	for(int i = 0; i < paths.size(); i++){
	        		String filePath = paths.get(i);
	                if(filePath.contains("ext")){
	                	FileInfo info2 = new FileInfo();
		                info2.setName("扩展卡内存");
		                info2.setUrl(filePath);
	            		rootInfos.add(info2);
	                }else if(filePath.contains("sdcard")){
	                	FileInfo info2 = new FileInfo();
		                info2.setName("SD卡"+ number + "内存");
		                info2.setUrl(filePath);
	            		rootInfos.add(info2);
	            		number++;
	                }
	        	}
		}
		
		 
		 RootListAdapter rootListAdapter = new RootListAdapter(this, rootInfos);
		dirListView.setAdapter(rootListAdapter);
		
		dirListLayout.setVisibility(View.VISIBLE);
		fileListLayout.setVisibility(View.GONE);
		
		// Tapping a root opens it through showDirectory, which rebuilds the file adapter and swaps
		// the layouts; no scroll position is pushed here.
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				FileInfo fileInfo = (FileInfo)parent.getItemAtPosition(position);
				File boot = new File(fileInfo.getUrl());
				
				showDirectory(boot);
			}
		});
	}
	

	/**
	 * Lists f into the existing fileAdapter, so showDirectory must have created the adapter first;
	 * unlike showDirectory it leaves the layouts and listeners untouched. A folder with no
	 * entries, or one that listFiles returns null for, is replaced before filtering by a single
	 * "." entry under its parent.
	 */
	private void enterDirectory(File f) {
		// Remember previous directory
		currentDir = f;
		
		showPath();
	
		File[] files = currentDir.listFiles();
		if (files == null || files.length == 0) { // 防止当前文件夹下没有文件时选中文件夹
			currentFiles = new File[] { new File(f.getParentFile(), "."), };
		} else {
			currentFiles = files;
			FileUtils2.sortFiles(currentFiles, sortOrder);
		}
		
		currentFiles = FileUtils2.filterFiles(currentFiles, new String[] { "video/*" });
		fileAdapter.setFiles(currentFiles);
	}
	
	/**
	 * Does the same listing as enterDirectory, but also creates a new FileListAdapter, installs
	 * the selection and click listeners and switches from the root list to the file list; it
	 * serves the start folder and every root picked.
	 */
	private void showDirectory(File f) {
		// Remember previous directory
		currentDir = f;
		
		showPath();
		
		File[] files = currentDir.listFiles();
		if (files == null || files.length == 0) { // 防止当前文件夹下没有文件时选中文件夹
			currentFiles = new File[] { new File(f.getParentFile(), "."), };
		} else {
			currentFiles = files;
			FileUtils2.sortFiles(currentFiles, sortOrder);
		}
		
		currentFiles = FileUtils2.filterFiles(currentFiles, new String[] { "video/*" });
		fileAdapter = new FileListAdapter(this, currentFiles);
		fileListView.setAdapter(fileAdapter);
		
		fileAdapter.setSelectionListener(new OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(Object selectedFiles) {
				completeButton.setText("完成(" + FileManageActivity.this.selectedFiles.size() + ")");
				float f = 0f;
				for(int i=0; i<FileManageActivity.this.selectedFiles.size(); i++){
					f = f + FileManageActivity.this.selectedFiles.get(i).getSize();
				}
				if(f > 0){
					haveChoiceView.setText("已选(" + FileUtils2.formatSize(f) + ")");
				} else {
					haveChoiceView.setText("已选(0B)");
				}
			}
		});
		
		fileListView.setOnItemClickListener(this);
		fileListView.setOnItemLongClickListener(this);
		fileListLayout.setVisibility(View.VISIBLE);
		dirListLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the canonical path, which resolves "." and ".." segments; on IOException the label
	 * keeps its previous text and the error is logged.
	 */
	private void showPath() {
		try {
			addressView.setText(currentDir.getCanonicalPath());
		} catch (IOException e) {
			Log.e("FileManager", e.getMessage(), e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		String type = FileUtils2.getMimeType(f.getName());
		if ("*/*".equals(type)) {
			Toast.makeText(FileManageActivity.this, "无法识别文件类型", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// 7.0 及以上需通过 FileProvider 提供文件 Uri
		intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.lorrazo.sq_common.fileProvider", f) : Uri.fromFile(f), type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
		
		CharSequence cs = f.getPath();
		Toast.makeText(FileManageActivity.this, cs, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_fanhui){
			goBack();
		}
	}
	
	/**
	 * Handles three cases. No current folder finishes the activity. A folder whose path equals a
	 * root URL switches back to the root list and clears currentDir. Anything else enters the
	 * parent and pops the last saved scroll position, so the list returns to where the user was.
	 */
	private void goBack() {
		if(null == currentDir){
			finish();
		} else if (isRootPath(currentDir)) {  //如果当前路径为根目录
			dirListLayout.setVisibility(View.VISIBLE);
			fileListLayout.setVisibility(View.GONE);
			currentDir = null;
		} else {
			File file = currentDir.getParentFile();
			enterDirectory(file);
			if (scrollPositions != null && scrollPositions.size() > 0) {
				int scrollPosition = (scrollPositions.get(scrollPositions.size() - 1)).intValue();
				fileListView.setSelection(scrollPosition);
				scrollPositions.remove(scrollPositions.size() - 1);
			}
		}
	}
	
	/**
	 * Compares getPath strings exactly against each root URL, so "/" matches the phone-memory
	 * root, but the same folder spelled with a trailing slash would not match.
	 */
	private boolean isRootPath(File file){
		boolean isRoot = false;
		if(null != rootInfos){
			for(int i = 0; i < rootInfos.size(); i++){
				if(file.getPath().equals(rootInfos.get(i).getUrl())){
					isRoot = true;
				}
			}
		}
		return isRoot;
	}

	/**
	 * Stack of first-visible list positions, pushed once per folder entered by tapping a row and
	 * popped by goBack.
	 */
	List<Integer> scrollPositions = new ArrayList<Integer>();
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Folders are entered after their scroll position is saved. Files are toggled in or out of
		// selectedFiles, which also redraws the rows and fires the selection listener.
		File file = currentFiles[position];
		if (file.isDirectory()) {
			// Saved before entering the folder, for goBack to restore later.
			int scrollPosition = fileListView.getFirstVisiblePosition();
			scrollPositions.add(Integer.valueOf(scrollPosition));
			enterDirectory(file);
		} else {
			file = (File) parent.getItemAtPosition(position);
			String name = file.getName();
		
			fileAdapter.toggleSelection(file, name); //勾选
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only regular files are opened; returning true consumes the long press for folders too,
		// so no click follows it.
		File file = currentFiles[position];
		if (file.isFile()) {
			openFile(file);
		}
		return true;
	}
	
	/**
	 * Renders rootInfos as folder rows with the arrow shown and the checkbox and notice line
	 * hidden; a new row is inflated on every call.
	 */
	private class RootListAdapter extends BaseAdapter{
		LayoutInflater inflater;
		private List<FileInfo> roots;
		public RootListAdapter(Context context, List<FileInfo> data) {
			this.roots = data;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return roots.size();
		}

		@Override
		public Object getItem(int position) {
			return roots.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.act_file_manage_item, null);
			
			FileInfo root = roots.get(position);
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image_file_pic);
			TextView txtname = (TextView) convertView.findViewById(R.id.text_file_name);
			ImageView selectedImageView = (ImageView) convertView.findViewById(R.id.iv_checkbox);
			ImageView arrImageView = (ImageView) convertView.findViewById(R.id.arr_iv);
			TextView txtnotice = (TextView) convertView.findViewById(R.id.file_notice_tv);
			
			arrImageView.setVisibility(View.VISIBLE);
			txtnotice.setVisibility(View.GONE);
			
			imageView.setImageResource(R.drawable.file_folder);
			selectedImageView.setVisibility(View.GONE);
			txtname.setText(root.getName());
			
			return convertView;
		}
		
	}

	/**
	 * Backs the file list: file rows show a type icon, a checkbox reflecting selectedFiles and a
	 * size-and-date line, while folder rows show an arrow instead.
	 */
	private class FileListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		public FileListAdapter(Context context, File[] files) {
			for (int i = files.length-1; i >= 0; --i) {
				File f = files[i];
			}
			this.files = files;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Swaps the array and redraws, so enterDirectory can change folders while keeping the same
		 * adapter and selection listener.
		 */
		public void setFiles(File[] paramFiles) {
			this.files = paramFiles;
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return files[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = inflater.inflate(R.layout.act_file_manage_item, null);
			
			final File f = files[position];
			
			if(null == f){
				return convertView;
			}
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.image_file_pic);
			
			TextView txtname = (TextView) convertView.findViewById(R.id.text_file_name);
			ImageView selectedImageView = (ImageView) convertView.findViewById(R.id.iv_checkbox);
			TextView txtnotice = (TextView) convertView.findViewById(R.id.file_notice_tv);
			ImageView arrImageView = (ImageView) convertView.findViewById(R.id.arr_iv);
			if (f.isFile()) { //是文件
				final String name = f.getName();
				
				setFileIcon(imageView, f);
				
				setSelectedBackground(selectedImageView, f);
				
				// The checkbox has its own click handler, so tapping it toggles the selection just
				// as tapping the row does.
				selectedImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleSelection(f, name);
					}
				});
				
				arrImageView.setVisibility(View.INVISIBLE);
				
				//显示文件大小、修改日期
				String size = FileUtils2.formatSize(f.length());
				String date = DataUtils.formatDate(new Date(f.lastModified()), "yyyy/MM/dd");
				// Size and modification date share one notice line, separated by three spaces.
				txtnotice.setText(size + "   " + date);
				txtnotice.setVisibility(View.VISIBLE);
				
			} else { //是文件夹
				selectedImageView.setVisibility(View.GONE);
				
				String[] sub = f.list();
				if (sub == null || sub.length == 0) {
					imageView.setImageResource(R.drawable.file_folder);
				} else {
					imageView.setImageResource(R.drawable.file_folder);
				}
				
				arrImageView.setVisibility(View.VISIBLE);
				txtnotice.setVisibility(View.GONE);
			}
			
			txtname.setText(f.getName());
			return convertView;
		}
		
		OnSelectionChangedListener selectionListener;
		public void setSelectionListener(
				 OnSelectionChangedListener selectionListener2) {
			this.selectionListener = selectionListener2;
		}
		
		/**
		 * Removes f if it is already selected; otherwise adds a FileInfo holding its path, its
		 * size and the extension after the last dot, lower-cased. "Clip.MP4" gives "mp4", while a
		 * name with no dot, such as "README", gives the whole name, "readme". It then redraws the
		 * rows and reports the list.
		 */
		public void toggleSelection(File f, String name) {
			if (isSelected(f)) {//已选则取消选择
				deselectFile(f);
			} else {//未选择则选择，添加
				FileInfo fi = new FileInfo();
				fi.setName(name);
				fi.setUrl(f.getPath());
				fi.setType(f.getName().substring(f.getName().lastIndexOf(".")+1,f.getName().length()).toLowerCase()); //获取文件类型
				fi.setSize(f.length());
				selectedFiles.add(fi);
			}
			
			this.notifyDataSetChanged();
			if (selectionListener != null) {
				selectionListener.onSelectionChanged(selectedFiles);
			}
		}
		
		private File[] files;
	}

	/**
	 * Chooses the icon by comparing the MIME string from FileUtils2 case-insensitively. Images are
	 * loaded as thumbnails through ImageLoaderHelper, falling back to the generic icon if that
	 * throws. Any type not listed also gets the generic icon.
	 */
	private void setFileIcon(ImageView view, File file) {
		String type = FileUtils2.getMimeType(file.getName());
		if ("image/*".equalsIgnoreCase(type)) { //如果是图片
			try {
				ImageLoaderHelper.getInstance().displayImage(this, file.getPath(), view);
			} catch (Exception e) {
				view.setImageResource(R.drawable.file_other);
			}
		} else if ("audio/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_audio);
		} else if ("video/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_video);
		} else if ("txt/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_other);
		} else if ("zip/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_zip_rar);
		} else if ("docx/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_word);
		} else if ("ppt/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_ppt);
		} else if ("xls/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_xls);
		} else if ("pdf/*".equalsIgnoreCase(type)) {
			view.setImageResource(R.drawable.file_pdf);
		} else {
			view.setImageResource(R.drawable.file_other);
		}
	}
	
	//选择时切换选择状态时的状态图片
	private void setSelectedBackground(ImageView view, File file){
		// State is read from selectedFiles on every bind, so rows must be redrawn after each
		// toggle for the checkbox to change.
		if(isSelected(file)){
			view.setBackgroundResource(R.drawable.icon_file_selected);
		} else {
			view.setBackgroundResource(R.drawable.icon_file_unselected);
		}
	}
	
	//判断是否已选
	private boolean isSelected(File f){
		boolean isContained = false;
		for(int i=0; i<selectedFiles.size(); i++){
			FileInfo fi = selectedFiles.get(i);
			// A match needs both the name and the path to equal the stored entry; the loop scans
			// the whole list rather than stopping at the first match.
			if(f.getName().equals(fi.getName()) && f.getPath().equals(fi.getUrl())){
				isContained = true;
			}
		}
		return isContained;
	}
	
	/**
	 * Removes the entries whose name and path both equal those of f.
	 */
	private void deselectFile(File f) {
		for(int i=0; i<selectedFiles.size(); i++){
			FileInfo fi = selectedFiles.get(i);
			if(f.getName().equals(fi.getName()) && f.getPath().equals(fi.getUrl())){
				selectedFiles.remove(fi);
			}
		}
	}
	
	/**
	 * Called after each toggle with the shared selectedFiles list, though the activity's own
	 * listener reads the field directly.
	 */
	public interface OnSelectionChangedListener {
		void onSelectionChanged(Object selectedFiles);
	}
	
}
