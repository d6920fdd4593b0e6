/*
 * Lets the user keep a private set of pictures and apply one of them as the wallpaper. Paths
 * passed in through the "WMT.SET_WALLPAPER" string-list extra are decoded on a worker thread. Each
 * is stored in the app's files directory as a small PNG thumbnail, named by the current
 * millisecond time, with a screen-sized ".big" companion beside it. The gallery shows the
 * thumbnails, and once a selection settles a delayed message decodes the companion into the large
 * preview. The set button applies that bitmap on another thread, and worker threads pass their
 * results to mHandler so view updates happen on the UI thread. A spinner's interval is saved in
 * shared preferences and arms a repeating alarm that starts ChangeWallPaperService.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.peacock.util.ImageDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class SetWallPaper extends Activity
	implements AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "SetWallpaper";
    /**
     * Delay in ms before the full-size decode; each selection and each getView call removes the
     * pending CHANGE_ITEM and posts it again, so only a 1.2 s pause leads to a decode.
     */
    private static final int CHANGE_ITEM_TIME = 1200;
    /**
     * Message.what codes handled by mHandler; SET_WALLPAPER_ERR falls through into the EXIT
     * branch.
     */
    private static final int SET_WALLPAPER = 1;
    private static final int CHANGE_ITEM = 2;
    private static final int BEFORE_SAVA_ONE_OK = 3;
    private static final int SAVA_ONE_OK = 4;
    private static final int BEFORE_SAVA_ALL_OK = 5;
    private static final int SAVA_ALL_OK = 6;
    private static final int EXIT = 7;
    private static final int SET_WALLPAPER_ERR = 8;
    /**
     * Ids for the two-argument onCreateDialog below, which every caller here invokes directly and
     * then shows itself.
     */
    private static final int DIALOG_SELECT = 1;
    private static final int DIALOG_TOO_MAX_PIC=2;
    private static final int DIALOG_SHOW_PIC=3;
    /**
     * Upper bound on stored pictures, e.g. 25 stored plus 6 incoming is 31, so the batch is
     * refused and DIALOG_TOO_MAX_PIC is shown.
     */
    private static final int MAX_PIC = 30;
    private ImageAdapter imgAdapter;
    private Gallery mGallery;
    private Bitmap mBitmap;
    private ImageView mImageView;
    private Button btn_set;
    private Button btn_del;
    private Toast mToast;
    private Dialog dialog;
    /**
     * Thumbnail paths without the ".big" suffix; a gallery position is an index into this list.
     */
    public ArrayList<String> mThumbs;

    /**
     * Destination of the no-argument copy(), which replaces this file with the selected ".big"
     * file.
     */
    private static final String DES_PATH="/data/data/com.android.settings/files/wallpaper";
    public static final String BIGPIC =".big";
    public static final String INDEX_TIME ="indexTime";
    public static final String FILE_INDEX = "file_index";
    /**
     * Set when a SavaRunnable is built and cleared after its loop; while it is set, CHANGE_ITEM
     * decodes nothing and selection toasts are suppressed.
     */
    private boolean bCopying=false;
    /**
     * Static flag read by the worker threads: it halts the save loop and the byte loop in
     * copy(src,dst), and is reset in onCreate.
     */
    private static boolean exit=false;
    private Spinner Spinner_time;
    /**
     * Interval values parallel to the spinner entries, stored as INDEX_TIME and read as minutes by
     * SetOneAlarm.
     */
    private int[] frequunce;
    private Resources res;
	/**
	 * Loaded on the first SavePreferences or loadTitlePref call and then shared by all instances.
	 */
	private static SharedPreferences prefs=null;
	private static String strTemp;


    /**
     * Created on the UI thread, so messages posted here by worker threads are handled on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // obj is the new thumbnail path; after it is appended the gallery jumps to the last
            // item.
            case SAVA_ONE_OK:
            	mThumbs.add((String)msg.obj);
                if(imgAdapter!=null) imgAdapter.notifyDataSetChanged();
                if(GetWallpaperNum()>0) mGallery.setSelection(GetWallpaperNum()-1);
                break;
            case BEFORE_SAVA_ONE_OK:
            	// arg1 counts the pictures still to save, including this one, so a batch of 3
            	// shows 3, then 2, then 1.
            	ShowToastText(res.getString(R.string.surplus_pic)+msg.arg1);
                break;
            case CHANGE_ITEM:
                final ImageView vItem=mImageView;
                // The position is -1 when nothing valid is selected.
                if (getGallerySeletePositon()<=GetWallpaperNum() && getGallerySeletePositon() != -1&&!bCopying) {
                	// The previous full-size bitmap is recycled before being replaced, so only one
                	// is held here at a time.
                	BitmapRecycle(mBitmap);
                	mBitmap = BitmapFactory.decodeFile(mThumbs.get(getGallerySeletePositon()) + BIGPIC);
                    if (mBitmap!=null) {
                    	vItem.setImageBitmap(mBitmap);
                        // An enabled mImageView marks mBitmap as matching the selection;
                        // SettingRunnable waits for this and onItemSelected clears it.
                        mImageView.setEnabled(true);
                    }
                    else {
                    	// The recycled bitmap may still be on the view, so it is dropped. If the
                    	// ".big" companion can't be decoded, the entry goes through the normal
                    	// delete path, which removes both files and the list entry.
                    	vItem.setImageDrawable(null);
                    	onClick(btn_del);//file error so we delete it
                    	Log.v(TAG,"file error so we delete it");
                    }
                }
            	break;
            case BEFORE_SAVA_ALL_OK:
            	// Closes the progress dialog; SAVA_ALL_OK, posted 3 s later, re-enables delete and
            	// selects the last item.
            	if(dialog!=null){
            		dialog.cancel();
            		dialog=null;
            	}
            	ShowToastText(res.getString(R.string.cpressok));
            	break;
            case SAVA_ALL_OK:
                btn_del.setEnabled(true);
                if(GetWallpaperNum()>0) mGallery.setSelection(GetWallpaperNum()-1);
            	break;
            // Re-enables the set button and reports the failure, then drops into EXIT's dialog
            // cleanup; the what check below keeps the activity open in this case.
            case SET_WALLPAPER_ERR:
            		btn_set.setEnabled(true);
            		ShowToastText(res.getString(R.string.wallpaper_instructions)+res.getString(R.string.error));
            case EXIT:
            	// Reached from EXIT itself or by fall-through; only a genuine EXIT finishes the
            	// activity.
            	if(SET_WALLPAPER_ERR!=msg.what) finish();
            	if(dialog!=null){
            		dialog.cancel();
            		dialog=null;
            	}
            	break;

            }
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// exit is static, so a true value left by an earlier instance would otherwise stop this
		// one's save and copy loops at once.
		exit=false;
        res=getResources();
		setContentView(R.layout.wallpaper_main);

		// Loaded before the adapter is built, so the adapter's first getCount already sees the
		// stored pictures.
		mThumbs = findWallpapers(this);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setAdapter(imgAdapter = new ImageAdapter(this));
		mGallery.setOnItemSelectedListener(this);
		mGallery.setCallbackDuringFling(false);
		btn_set = (Button) findViewById(R.id.set);
		btn_set.setOnClickListener(this);
        btn_del =(Button) findViewById(R.id.del);
        btn_del.setOnClickListener(this);
        mImageView = (ImageView) findViewById(R.id.wallpaper);
        mImageView.setOnClickListener(this);

        Spinner_time =(Spinner) findViewById(R.id.Spinner_time);
        TextView addmag=(TextView)findViewById(R.id.TextView_msg);
        addmag.setText(String.format(res.getString(R.string.add_msg),res.getString(R.string.app_name)));
        ArrayList<String> listStr=getIntent().getStringArrayListExtra("WMT.SET_WALLPAPER");
        if(listStr!=null){
        	// A refused batch shows the too-many dialog, with the batch size passed as its text.
        	if(!preSaveWallpaper(listStr)){
	            Dialog d=onCreateDialog(DIALOG_TOO_MAX_PIC,String.valueOf(listStr.size()));
	            if(d!=null)d.show();
        	}
        }else{
        	Log.v("SetWallpaper","listStr = null ");
            // With no incoming batch and nothing stored, the controls are disabled and the
            // activity finishes after 2 s; the spinner setup below is skipped.
            if(GetWallpaperNum()==0) {
            	SetCtrlEnable(false);
            	ShowToastText(res.getString(R.string.nowallpaper));
                mHandler.sendMessageDelayed(mHandler.obtainMessage(EXIT),2000);
                return;
            }
        }
        String[] mStrings =res.getStringArray(R.array.settings_check_frequency_entries);
        frequunce=res.getIntArray(R.array.ettings_check_frequency_values);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,mStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner_time.setAdapter(adapter);
        // The saved interval, or -1 when none has been saved; the matching spinner entry is
        // selected below.
        long delta= loadTitlePref(this,INDEX_TIME);
        // Disabled before the selection is made, so the first onItemSelected just enables the
        // spinner instead of saving and re-arming the alarm.
        Spinner_time.setEnabled(false);
        for(int i=0;i<frequunce.length; i++){
        	if(frequunce[i]==delta){
        		Spinner_time.setSelection(i);
        		break;
        	}
        }
        Spinner_time.setOnItemSelectedListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		exit=true;
		ShowToastCancel();
		Release(mThumbs);
        BitmapRecycle(mBitmap);
	}

    private static void BitmapRecycle(Bitmap b){
    	if(b!=null&&!b.isRecycled()){
	    	b.recycle();
    	}
    }

	public static void Release(ArrayList<String> list){
		if(list !=null) {
	    	list.clear();
	    	Log.v(TAG,"Release");
		}
    }

    private int GetWallpaperNum(){
    	return mThumbs!=null?mThumbs.size():0;
    }

    /**
     * Names matching ".*.big" are skipped; as a regex this is any name of four or more characters
     * ending in "big", which covers every ".big" companion. The rest are sorted by their numeric
     * names.
     */
    public static ArrayList<String> findWallpapers(Context context) {
        ArrayList<String> tmpmThumbs = new ArrayList<String>(0);
        final File[] child = context.getFilesDir().listFiles();
        String expr=".*.big";
        for(int i=0;i<child.length;i++){
        	if(!child[i].getName().matches(expr)) tmpmThumbs.add(child[i].getPath());
        }
        int len=0;
        if(tmpmThumbs!=null){
        	len=tmpmThumbs.size()-1;
        	// len is the last index, so a list of zero or one path is returned unsorted.
        	if(len<1)return tmpmThumbs;
        }
        return QuickSort(tmpmThumbs, 0, len);
    }

    /**
     * Sorts in place, ascending by getFileNameToLong, with Hoare-style partitioning. For names
     * 300, 100, 200 the pivot is 100: j stops at index 1 and indexes 0 and 1 swap, giving 100,
     * 300, 200; the right part [1,2] uses pivot 300 and swaps into 100, 200, 300. Non-numeric
     * names map to -1 and so sort first.
     */
    private static ArrayList<String> QuickSort(ArrayList<String> list,int left,int right){
        int i = left, j = right;
        if(list==null || list.size()<1) return null;
    	long middle = getFileNameToLong(list.get((left + right) / 2));
        while(i<j){
	    	while(getFileNameToLong(list.get(i)) < middle &&(i<right)) i++;
	        while(getFileNameToLong(list.get(j)) > middle &&(j > left)) j--;
            if (i <= j){
                strTemp = list.get(i);
                list.set(i, list.get(j));
                list.set(j, strTemp);
                i++;
                j--;
            }
        }
        if(left<j) QuickSort(list, left, j);
        if(right>i) QuickSort(list, i, right);
        return list;
    }

    private boolean preSaveWallpaper(ArrayList<String> listStr){
    	// Accepts only a non-empty batch that keeps the total within MAX_PIC; delete stays
    	// disabled until SAVA_ALL_OK.
    	if(listStr!=null&&listStr.size()>0&&GetWallpaperNum()+listStr.size()<=MAX_PIC){
    		dialog=onCreateDialog(DIALOG_SELECT,res.getString(R.string.picready));
            if(dialog!=null)dialog.show();
    		btn_del.setEnabled(false);
    	    new Thread(new SavaRunnable(listStr)).start();
    	    return true;
    	}
    	return false;
    }

    private void SetCtrlEnable(boolean e){
    	mGallery.setEnabled(e);
        mImageView.setEnabled(e);
        Spinner_time.setEnabled(e);
        btn_set.setEnabled(e);
        btn_del.setEnabled(e);
    }

    private void SettingWallPaper(){
    	dialog=onCreateDialog(DIALOG_SELECT,(String)null);
        if(dialog!=null)dialog.show();
        // Setting exit also stops a save loop that is still running.
        exit=true;
    	new Thread(new SettingRunnable()).start();
    }

    /**
     * Waits for the preview to be ready, then applies mBitmap with Activity.setWallpaper. It then
     * records the selected picture's numeric name as FILE_INDEX and finishes through a delayed
     * EXIT; a preview still not ready after the wait leads to SET_WALLPAPER_ERR.
     */
    private class SettingRunnable implements Runnable {

		public void run() {
			try {
		        synchronized (this){
		        	// wait up to about 5 seconds for the full-size picture to be loaded
		        	int k=50;
		            // wait(100) releases this object's monitor and nothing notifies it, so each
		            // pass simply times out; k caps the passes at 50.
		            while(k-->0&&!mImageView.isEnabled()){
		                try {
		                	wait(100);
		                } catch (InterruptedException e) {
		                	e.printStackTrace();
		                }
		            }
		        }
		        if(mBitmap!=null&&mImageView.isEnabled()){
					setWallpaper(mBitmap);
		            setResult(RESULT_OK);
		            int pos=getGallerySeletePositon();
		            // The stored value is the file's numeric name, not its list index.
		            if(pos>=0) SavePreferences(SetWallPaper.this,FILE_INDEX,getFileNameToLong(mThumbs.get(pos)));
		            mHandler.sendMessageDelayed(mHandler.obtainMessage(EXIT),100);
		        }else mHandler.sendMessage(mHandler.obtainMessage(SET_WALLPAPER_ERR));

			} catch (IOException e) {
				Log.e(TAG, "Failed to set wallpaper: " + e);
				mHandler.sendMessage(mHandler.obtainMessage(SET_WALLPAPER_ERR));
			}
		}
	}

    /**
     * The constructor runs on the UI thread, so bCopying is already set before the thread starts.
     */
    private class SavaRunnable implements Runnable {
    	ArrayList<String> listStr;

    	public SavaRunnable(ArrayList<String> list) {
    		listStr=list;
    		bCopying=true;
    	}

		public void run() {
			WindowManager m = getWindowManager();
			Display d = m.getDefaultDisplay();
			// The screen size is the target size of the full-size ".big" copy.
			int Width=d.getWidth();
			int Higth=d.getHeight();
        	if(listStr!=null){
        		int size=listStr.size();
        		for(int i=0;i<size&&!exit;i++){
                	mHandler.sendMessage(mHandler.obtainMessage(BEFORE_SAVA_ONE_OK,size-i,size));
                	SaveWallpaper(listStr.get(i),Width,Higth,150,90);
        		}
            	// Cleared even when exit ended the loop early; the final two messages close the
            	// dialog and later restore delete.
            	bCopying=false;
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(BEFORE_SAVA_ALL_OK),1);
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(SAVA_ALL_OK),3000);
        	}
		}

        /**
         * Decodes the source, writes a thumb_w by thumb_h PNG under a millisecond-time name, then
         * writes a w by h PNG to the same path plus ".big". PNG is lossless, so the quality
         * arguments 50 and 90 have no effect. Success posts SAVA_ONE_OK with the thumbnail path.
         */
        private void SaveWallpaper(String path,int w,int h,int thumb_w,int thumb_h){
        	FileOutputStream fos = null;
        	try{
        		Bitmap bmap=ImageDecoder.loadFile(path,w,h);
        		if(bmap!=null){
					StringBuffer sb=new StringBuffer();
					sb.append(SetWallPaper.this.getFilesDir().getPath());
					sb.append("/");
					sb.append(System.currentTimeMillis());
					File tmpFile =new File(sb.toString());
					fos = new FileOutputStream(tmpFile);
					Bitmap thumb=Bitmap.createScaledBitmap(bmap,thumb_w,thumb_h, false);
					thumb.compress(Bitmap.CompressFormat.PNG, 50, fos);
					fos.close();
					if(thumb!=null){
						sb.delete(0,sb.length());
						sb.append(tmpFile.getPath());
						sb.append(BIGPIC);
						fos = new FileOutputStream(sb.toString());
						Bitmap big=Bitmap.createScaledBitmap(bmap, w, h, false);
						if(big!=null){
							big.compress(Bitmap.CompressFormat.PNG, 90, fos);
							mHandler.sendMessageDelayed(mHandler.obtainMessage(SAVA_ONE_OK,tmpFile.getPath()),100);
	            		}else tmpFile.delete();
						thumb.recycle();
						big.recycle();
	            	}
					bmap.recycle();
	            	fos.close();
	            }
        	}catch (Exception e) {
				Log.v(TAG,"Exception "+e);
				try { if (fos != null) fos.close(); } catch (IOException ignore) { }
			}
        }

	}

    /**
     * Gallery adapter whose positions and ids are indexes into mThumbs; each getView call reads
     * its thumbnail from disk again.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

    	ImageAdapter(SetWallPaper context) {
            mLayoutInflater = context.getLayoutInflater();
        }

        public int getCount() {
        	return GetWallpaperNum();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;
            if (convertView == null) {
                image = (ImageView)mLayoutInflater.inflate(R.layout.wallpaper_item, parent, false);
            } else {
                image = (ImageView) convertView;
            }
            // decodeFile gives null for an unreadable file, which leaves the item blank.
            Bitmap b=BitmapFactory.decodeFile(mThumbs.get(position));
            image.setImageBitmap(b);
            // Restarting the timer here means a list refresh after an add or delete also leads to
            // a preview decode once the gallery settles.
            mHandler.removeMessages(CHANGE_ITEM);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_ITEM),CHANGE_ITEM_TIME);
            return image;
        }
    }

    private void copy() throws IOException {
        int index=(int)mGallery.getSelectedItemId();
    	if(Long.MIN_VALUE!=index&&GetWallpaperNum()>index){
			// ACTION_WALLPAPER_CHANGED is broadcast only when the copy's length matches the
			// source.
			if(copy(mThumbs.get(index)+BIGPIC,DES_PATH)){
		        Intent intent = new Intent(Intent.ACTION_WALLPAPER_CHANGED);
		        sendBroadcast( intent );
		        Log.e(TAG,"ACTION_WALLPAPER_CHANGED");
			}
    	}
    }

    /**
     * Works because getItemId returns the position; gives -1 when the position is outside mThumbs.
     */
    private int getGallerySeletePositon(){
        int index=(int)mGallery.getSelectedItemId();
        return Long.MIN_VALUE!=index&&GetWallpaperNum()>index?index:-1;
    }

    /**
     * Returns the digits after the last '/', e.g. "/x/123" gives 123; a name with other
     * characters, such as "/x/123.big", or a string with no slash gives -1.
     */
    public static long getFileNameToLong(String str){
    	if(str!=null){
	    	int start = (str.lastIndexOf('/') + 1);
	    	if (start > 0) {
				String t = str.substring(start);
		    	if(isNumeric(t)) return Long.parseLong(t);
	    	}
    	}
    	return -1;
    }

    public static boolean isNumeric(String str){
    	if (str == null) return false;
    	// [0-9]* must match the whole string, so only ASCII digits pass; the pattern is compiled
    	// on every call.
    	Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
    }

    /**
     * The destination is deleted first, so a missing or unreadable source still leaves no
     * destination file. Copies 4 KB at a time until end of stream or until exit is set, then
     * compares lengths; a short copy is deleted and false is returned.
     */
    public boolean copy(String src,String dst) throws IOException {
        File srcFile = new File(src);
        File dstFile =new File(dst);
        dstFile.delete();
        Log.e(TAG,srcFile.getPath()+" copying "+dstFile.getPath());
        if(srcFile.exists() && srcFile.isFile() && srcFile.canRead()){
        	InputStream in = new FileInputStream(srcFile);
        	OutputStream out = new FileOutputStream(dstFile);
        	byte[] buf = new byte[4096];
	        int len;
	        while ((len = in.read(buf)) > 0&&exit==false) out.write(buf, 0, len);
        	in.close();
        	out.flush();
        	out.close();
	        if(srcFile.length()==dstFile.length()){
	        	Log.e(TAG,"dstFile  ok ");
        		return true;
	        }else dstFile.delete();
        	Log.e(TAG,"dstFile copy ok but something error");
        }
        return false;
    }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set:
			// Disabled so that a second tap cannot start another setting thread; SET_WALLPAPER_ERR
			// enables it again.
			btn_set.setEnabled(false);
		    SettingWallPaper();
			break;
        case R.id.del:
        	// Also reached from CHANGE_ITEM when a ".big" file cannot be decoded.
        	int index=getGallerySeletePositon();
        	Log.v(TAG,"index = "+index);
        	if(index>=0){
        		File file = new File(mThumbs.get(index));
        		file.delete();
        		file = new File(mThumbs.get(index)+BIGPIC);
        		file.delete();
		        mThumbs.remove(index);
	            imgAdapter.notifyDataSetChanged();
	            // Removing the last picture clears the preview and finishes the activity after 1
	            // s.
	            if(GetWallpaperNum()==0)  {
	            	mImageView.setImageDrawable(null);
                    ShowToastText(res.getString(R.string.nowallpaper));
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(EXIT),1000);
	            }
        	}
			break;
        case R.id.wallpaper:
			// onCreateDialog returns null when there is no preview drawable or no picture, and
			// then nothing opens.
			final Dialog showpic_dialog=onCreateDialog(DIALOG_SHOW_PIC, (String)null);
			if(showpic_dialog!=null){
				View view=new View(SetWallPaper.this);
				// A plain View filling the dialog, with the preview drawable as its background;
				// tapping it closes the dialog.
				ViewGroup.LayoutParams params =new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	            view.setLayoutParams(params);
	            view.setBackgroundDrawable(mImageView.getDrawable());
	            view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showpic_dialog.cancel();
					}
				});
				showpic_dialog.setContentView(view);
				showpic_dialog.show();
			}
        	break;
		default:
			break;
		}


	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	public void onItemSelected(AdapterView parent, View v, int position, long id) {
    	switch (parent.getId()) {
    	case R.id.gallery:
    		final ImageView vItem=(ImageView)v;
    		if (vItem != null) {
    				mImageView.setImageDrawable(vItem.getDrawable());
    				mImageView.setEnabled(false);
    		        // The toast shows the 1-based position.
    		        if(!bCopying) ShowToastText(String.valueOf(position+1));
		        	mHandler.removeMessages(CHANGE_ITEM);
		        	mHandler.sendMessageDelayed(mHandler.obtainMessage(CHANGE_ITEM),CHANGE_ITEM_TIME);
    		}
    		break;

    	case R.id.Spinner_time:
        	// The first callback after onCreate only enables the spinner; later choices save the
        	// interval and re-arm the alarm.
        	if (position < frequunce.length&&position>=0&&Spinner_time.isEnabled()) {
        		SavePreferences(this,INDEX_TIME,frequunce[position]);
                ShowToastText(res.getString(R.string.timer_setingo_ok));
            } else Spinner_time.setEnabled(true);
    		break;

    	default:
    		break;
    	}
    }

	/**
	 * Only the INDEX_TIME key touches the alarm, which is re-armed before the edit is committed.
	 */
	public static void SavePreferences(Context context,String key,long value){
		if(prefs==null) prefs =context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsed =  prefs.edit();
		prefsed.putLong(key, value);

		if(INDEX_TIME.equals(key)){
			Log.v(TAG,key+" you save time "+value);
			SetOneAlarm(context,value);
		}
		prefsed.commit();
	}

	public static long loadTitlePref(Context context,String key){
		if(prefs==null) prefs =context.getSharedPreferences(TAG,Context.MODE_PRIVATE);
		return prefs.getLong(key, -1);
	}

	/**
	 * Treats value as minutes; 30 becomes 1,800,000 ms, first firing 30 minutes from now and then
	 * repeating at that interval. RTC alarms do not wake a sleeping device, and a value of zero or
	 * less cancels the alarm.
	 */
	public static void SetOneAlarm(Context context,long value){
		if(value<=0)DeleteAlarm(context);
		else{
			long delay=value*60*1000;
			PendingIntent pendingIntent = getPendingIntent(context);
			AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
			am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay,delay, pendingIntent);
			Log.v(TAG,"SetOneAlarm:"+delay+"ms");
		}
	}

	public static void DeleteAlarm(Context context){
		PendingIntent pding =getPendingIntent(context);
		AlarmManager am =(AlarmManager)context.getSystemService(ALARM_SERVICE);
	 	am.cancel(pding);
		Log.v(TAG,"DeleteAlarm");
	}

    /**
     * The same component, request code 1 and FLAG_UPDATE_CURRENT are used on every call, so set
     * and cancel refer to one PendingIntent.
     */
    private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, ChangeWallPaperService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getService(context, 1,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

	public void onNothingSelected(AdapterView<?> arg0) {
	}

    private void ShowToastCancel(){
    	if(mToast!=null) mToast.cancel();
    }

    /**
     * Reuses a single Toast, so a new message replaces the text on screen instead of queueing
     * behind the last one.
     */
    private void ShowToastText(String text){
    	if(mToast==null) mToast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	if(mToast!=null){
    		mToast.setText(text);
    		mToast.show();
    	}
    }

	/**
	 * Builds a new dialog on every call and returns it unshown; callers show it and, where needed,
	 * keep it in the dialog field. For DIALOG_SELECT a null text appends " ..." to the layout's
	 * own text.
	 */
	protected Dialog onCreateDialog(int id,String text) {
		Dialog dialog=null;
		switch(id){
		case DIALOG_TOO_MAX_PIC:
			String msg=String.format(res.getString(R.string.tell_pic_max), MAX_PIC,GetWallpaperNum(),text,MAX_PIC);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.toomaxpic)
	        .setMessage(msg).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        // OK finishes the activity only when no pictures are stored.
	                        if(GetWallpaperNum()==0) finish();
	                    }
	                }).create();
            break;
		case DIALOG_SHOW_PIC:
			if(mImageView.getDrawable()==null||GetWallpaperNum()<=0)return dialog;
			dialog = new Dialog(this,R.style.Dialog_Fullscreen);
			break;
		case DIALOG_SELECT:
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_view,null);
    		TextView textView = (TextView)layout.findViewById(R.id.textView);
    		textView.setText(text==null?textView.getText() + " ...":text);
    		dialog = new AlertDialog.Builder(this).setView(layout).create();
			break;
		default:
			break;
		}

		return dialog;

	}

}
