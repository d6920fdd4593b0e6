/*
 * Hosts one DoodleView canvas and swaps the window between that canvas, a balloon-editing layout
 * and a sticker grid, with mViewStatus recording which is shown. Options-menu items mostly forward
 * to DoodleView actions. Context-menu items act on the view's current object; colour items open a
 * ColorPickerDialog whose choice comes back through colorChanged, using the slot stored in
 * mColorType. Balloon edits are held in the edit screen's fields and mBalloonType and are written
 * to the balloon only on OK. Back on the canvas saves through SaveThread, and the activity
 * finishes when its message reaches mMainHandler.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.peacock.photo.doodle.BalloonObject;
import com.gartalin.peacock.photo.doodle.DoodleObject;
import com.gartalin.peacock.photo.doodle.DoodleView;
import com.gartalin.peacock.photo.doodle.PathObject;

public class HelloDoodle extends Activity implements ColorPickerDialog.OnColorChangedListener {
	
	private DoodleView mDv;
	/**
	 * Which screen is current. Every path that puts mDv back as the content view also resets this
	 * to VIEW_DOODLE_MAIN, because onKeyDown and onPrepareOptionsMenu both branch on it.
	 */
	private int mViewStatus = VIEW_DOODLE_MAIN;
	private static final int VIEW_DOODLE_MAIN = 0;
    private static final int VIEW_BALLOON_EDIT = 1;
    private static final int VIEW_STICKER_NEW = 2;
    
    private ImageButton mBtnSpeech, mBtnRectangle, mBtnWhisper;
    private ImageButton mBtnRounded, mBtnScream, mBtnThought;
    /**
     * Balloon type chosen on the edit screen. It is copied from the balloon when that screen opens
     * and is written back only by OK, so Cancel leaves the balloon's type unchanged. It is -1
     * until an edit screen has opened.
     */
    private int mBalloonType = -1;
    
    private EditText mEditText; 
    private TextView mTextSize, mOutlineWidth;
    
    public static final String TAG = "HelloDoodle";
    
	/**
	 * Options-menu ids. PAINT_MENU_ID is also handled by onContextItemSelected, where it toggles
	 * paint mode in the same way.
	 */
	public static final int BALL_MENU_ID  = Menu.FIRST;
    public static final int TITLE_MENU_ID = Menu.FIRST + 1;
    public static final int SVG_MENU_ID   = Menu.FIRST + 2;
    public static final int PAINT_MENU_ID = Menu.FIRST + 3;
    public static final int UNDO_MENU_ID  = Menu.FIRST + 4;
    public static final int REDO_MENU_ID  = Menu.FIRST + 5;
    public static final int CLEAR_MENU_ID = Menu.FIRST + 6;
    public static final int SAVE_MENU_ID  = Menu.FIRST + 7;
    
    /**
     * Ids handled only by onContextItemSelected, where they act on the view's current object.
     */
    public static final int EDIT_MENU_ID       = Menu.FIRST + 9;
    public static final int TEXTCOLOR_MENU_ID  = Menu.FIRST + 10;
    public static final int FILLCOLOR_MENU_ID  = Menu.FIRST + 11;
    public static final int OUTLINECOLOR_MENU_ID  = Menu.FIRST + 12;
    public static final int LINECOLOR_MENU_ID  = Menu.FIRST + 13;
    public static final int LINEWIDTH_MENU_ID  = Menu.FIRST + 14;
    public static final int REMOVE_MENU_ID  = Menu.FIRST + 15;
    public static final int CANCEL_MENU_ID     = Menu.FIRST + 16;
    
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_LINEWIDTH_ENTRY = 1;
    private static final int DIALOG_TITLETEXT_ENTRY = 2;
    
    // colour slot passed to DoodleObject.getColor/setColor: 0 text, 1 fill, 3 outline, 5 path line
    private int     mColorType   = 0;
    
    /**
     * mMainHandler is created on the main thread, so finish() runs there even though SaveThread
     * posts to it.
     */
    private Handler mChildHandler, mMainHandler;
    // the save that back started; a second back waits for it
    private SaveThread mSaveThread;

    /**
     * Runs mDv.outputObject off the main thread and then posts an empty message to mMainHandler,
     * whose handler calls finish(). The activity therefore closes only after outputObject has
     * returned. onKeyDown is the only place that starts it.
     */
    public class SaveThread extends Thread {
    	
    	public SaveThread(){
    		
    	}
    	
    	public void run() {
    		mDv.outputObject();
    		// The message carries no data; its arrival alone triggers finish().
    		Message mainMsg = mMainHandler.obtainMessage();
    		mMainHandler.sendMessage(mainMsg);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The drawing path comes from the "name" string extra. With no intent, no extras or no
        // such key, path stays null and is passed to setPath as null.
        Intent intent = getIntent();
        Bundle bundle = null;
        String path = null;
        
        if (intent != null) {
        	bundle = intent.getExtras();
        	if (bundle != null) {
        		path = bundle.getString( "name" );
        	}
        }
        // This single view is reused as the content view each time another screen closes, so its
        // drawing and undo state survive switching screens.
        mDv = new DoodleView(this, DoodleView.DOODLE_EDIT);
        setContentView( mDv );
        mDv.setPath( path );
        
        
        mViewStatus = VIEW_DOODLE_MAIN;
        
        mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				finish();
			}
		};
        
        
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// The canvas is emptied before deinit() is called, and mDv is null from here on.
    	mDv.clear();
    	mDv.deinit();
    	mDv = null;
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) { 
      super.onConfigurationChanged(newConfig); 
      // The view adjusts its objects to the new configuration. setBalloonEditView also makes this
      // call before it replaces the canvas.
      mDv.updateObjectRelative();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean bRet = false;
        // Back from the balloon or sticker screen returns to the canvas. Back on the canvas saves
        // on a background thread, once, and finishes when that completes. True is returned in both
        // cases so the default back action does not end the activity first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (mViewStatus != VIEW_DOODLE_MAIN) {
        		setContentView(mDv);
                mViewStatus = VIEW_DOODLE_MAIN;
                bRet = true;
        	} else {
        		// A further back press while a save is running finds mSaveThread set. It only
        		// consumes the key, so neither the toast nor the save is repeated.
        		if (mSaveThread == null) {
        			Toast.makeText(this, R.string.saving, Toast.LENGTH_SHORT).show();
        			mSaveThread = new SaveThread();
        			mSaveThread.start();
        		}
        		bRet = true;
        	}
    	} else {
    		// Keys other than back keep their default handling.
    		bRet = super.onKeyDown(keyCode, event);
    	}
    	return bRet;
    }
    
    
    public boolean onCreateOptionsMenu(Menu menu) {
      	
        // All items share group 0 and order 0, so they appear in the order they are added. The
        // paint item's title is set each time the menu opens, in onPrepareOptionsMenu.
        super.onCreateOptionsMenu(menu);
         
        menu.add( 0, BALL_MENU_ID,  0, R.string.word_balloon ).setIcon(R.drawable.ic_menu_balloon);
      	menu.add( 0, TITLE_MENU_ID, 0, R.string.title ).setIcon(R.drawable.ic_menu_title);
      	menu.add( 0, SVG_MENU_ID,   0, R.string.sticker ).setIcon(R.drawable.ic_menu_props);
        menu.add( 0, UNDO_MENU_ID,  0, R.string.undo ).setIcon(R.drawable.ic_menu_undo);
    	menu.add( 0, REDO_MENU_ID,  0, R.string.redo ).setIcon(R.drawable.ic_menu_redo);
    	menu.add( 0, PAINT_MENU_ID, 0, R.string.paint );
    	menu.add( 0, SAVE_MENU_ID, 0, R.string.save );
    	menu.add( 0, CLEAR_MENU_ID, 0, R.string.clear );
 
        return true;
    }
    
    /**
     * Returns true only on the canvas, so no options menu appears over the balloon or sticker
     * screen. Each time the menu opens, it switches the paint title between start and end and
     * enables undo, redo and clear only when the view reports something to act on.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu( menu );
    	boolean bRet = false;
    	if (mViewStatus == VIEW_DOODLE_MAIN) {
    		if (mDv.isMenuPaintMode()) {
    			menu.findItem(PAINT_MENU_ID).setTitle(R.string.end_paint);
    		} else {
    			menu.findItem(PAINT_MENU_ID).setTitle(R.string.start_paint);
    		}
    		if (mDv.isMenuUndoNull()) {
    			menu.findItem(UNDO_MENU_ID).setEnabled(false);
    		} else {
    			menu.findItem(UNDO_MENU_ID).setEnabled(true);
    		}
    		
    		if (mDv.isMenuRedoNull()) {
    			menu.findItem(REDO_MENU_ID).setEnabled(false);
    		} else {
    			menu.findItem(REDO_MENU_ID).setEnabled(true);
    		}
    		if (mDv.isMenuClearNull()) {
    			menu.findItem(CLEAR_MENU_ID).setEnabled(false);
    		} else {
    			menu.findItem(CLEAR_MENU_ID).setEnabled(true);
    		}
    		bRet = true;
    	}
    	return bRet;
    }
    
    /**
     * Each handled item returns true; unknown ids fall through to the default handling. Title
     * opens the title dialog, and sticker switches to the grid screen.
     */
    public boolean onOptionsItemSelected( MenuItem item ) {
    	boolean bRet;
        switch( item.getItemId() ) {
        case BALL_MENU_ID:
        	mDv.onMenuBalloon();
            bRet = true;
            break;
        case SVG_MENU_ID:
            setStickerNewView();
            bRet = true;
            break;
            
        case TITLE_MENU_ID:
        	showDialog(DIALOG_TITLETEXT_ENTRY);
            bRet = true;
            break;
            
        case UNDO_MENU_ID: {
        	mDv.onMenuUndo();
            bRet = true;
            break;
        }
        
        case REDO_MENU_ID: {
        	mDv.onMenuRedo();
            bRet = true;
            break;
        }
        
        case PAINT_MENU_ID: {
        	mDv.onMenuPaint();
        	bRet = true;
            break;
        }
        
        case SAVE_MENU_ID: {
        	mDv.onMenuSave();
        	// The toast is shown whenever onMenuSave returns, without checking any result from it.
        	Toast.makeText(this, R.string.save_success, Toast.LENGTH_SHORT).show();
        	bRet = true;
            break;
        }

        case CLEAR_MENU_ID: {
        	mDv.onMenuClear();
            bRet = true;
            break;
        }
            
        default: {
            bRet = super.onOptionsItemSelected(item);
        }
        }
        return bRet;
    }
    
    public boolean onContextItemSelected( MenuItem item ) {
    	boolean bRet = false;
    	// The current object is read once, before the switch. The line-colour case also works with
    	// no current object, falling back to the view's own line colour.
    	DoodleObject obj = mDv.getCurObject();
    	
        switch( item.getItemId() ) {

        case EDIT_MENU_ID: {
        	// The cast means the edit item expects the current object to be a BalloonObject.
        	setBalloonEditView( (BalloonObject)obj );
        	bRet = true;
            break;
        }
        
        case PAINT_MENU_ID: {
        	mDv.onMenuPaint();
        	bRet = true;
            break;
        }
        
        case TEXTCOLOR_MENU_ID: {
           	// mColorType is set before the picker opens, so colorChanged later writes the picked
           	// colour into this same slot.
           	mColorType = DoodleObject.TEXT_COLOR;
        	new ColorPickerDialog( this, this, obj.getColor( mColorType )).show();
        	bRet = true;
            break;
        }
        case FILLCOLOR_MENU_ID: {
        	mColorType = DoodleObject.FILL_COLOR;
        	new ColorPickerDialog( this, this, obj.getColor( mColorType )).show();
        	bRet = true;
        	break;
        }
        case OUTLINECOLOR_MENU_ID: {
        	mColorType = DoodleObject.OUTLINE_COLOR;
        	new ColorPickerDialog( this, this, obj.getColor( mColorType )).show();
        	bRet = true;
        	break;
        }
        case LINECOLOR_MENU_ID: {
        	mColorType = DoodleObject.LINE_COLOR;
        	if ( obj != null ) {
        		new ColorPickerDialog( this, this, obj.getColor( mColorType )).show();
        	} else {
        		new ColorPickerDialog( this, this, mDv.getLineColor() ).show();
        	}
        	bRet = true;
            break;
        }
        case LINEWIDTH_MENU_ID: {
        	// built anew each time, so it shows the width of the path current now
        	removeDialog(DIALOG_LINEWIDTH_ENTRY);
        	showDialog(DIALOG_LINEWIDTH_ENTRY);
        	bRet = true;
        	break;
        }
        case REMOVE_MENU_ID: {
        	mDv.onMenuRemove();
        	bRet = true;
        	break;
        }
        case CANCEL_MENU_ID: {
        	closeContextMenu();
        	bRet = true;
        	break;
        }
            
        default: {
            bRet = super.onContextItemSelected(item);
        }
        }
        return bRet;
    }
    
    /**
     * Replaces the canvas with the balloon editor and fills it from the balloon's text, text size,
     * outline width and type. Size and width live only as text in their TextViews; every button
     * press parses the text, steps it, clamps it and writes it back. OK copies all four values
     * into the balloon and returns to the canvas. Cancel returns without changing the balloon.
     */
    private void setBalloonEditView( final BalloonObject balloon ) {
    	mDv.updateObjectRelative();
    	
    	setContentView(R.layout.edit_balloon);
    	mViewStatus = VIEW_BALLOON_EDIT;
    	
    	ImageButton mBtnCancel = (ImageButton) findViewById(R.id.BtnCancel);
    	ImageButton mBtnOk = (ImageButton) findViewById(R.id.BtnOk);
        mBtnSpeech = (ImageButton) findViewById(R.id.BtnSpeech);
        mBtnRectangle = (ImageButton) findViewById(R.id.BtnRectangle);
        mBtnWhisper = (ImageButton) findViewById(R.id.BtnWhisper);
        mBtnRounded = (ImageButton) findViewById(R.id.BtnRounded);
        mBtnScream = (ImageButton) findViewById(R.id.BtnScream);
        mBtnThought = (ImageButton) findViewById(R.id.BtnThought);
        
    	mEditText = (EditText) findViewById(R.id.EditText);
    	mEditText.setText(balloon.getText());
    	
    	mTextSize = (TextView) findViewById(R.id.TextSize);
    	mTextSize.setText(Integer.toString(balloon.getTextSize()));
    	
    	mOutlineWidth = (TextView) findViewById(R.id.OutlineWidth);
    	mOutlineWidth.setText(Integer.toString(balloon.getOutlineWidth()));
    	
    	Button mBtnDecrease = (Button)findViewById(R.id.BtnDecrease);
    	Button mBtnIncrease = (Button)findViewById(R.id.BtnIncrease);
    	Button mBtnDecreaseOut = (Button)findViewById(R.id.BtnDecreaseOut);
    	Button mBtnIncreaseOut = (Button)findViewById(R.id.BtnIncreaseOut);
    	
    	// Type buttons only change this staged value; the balloon itself is untouched until OK.
    	mBalloonType = balloon.getType();
    	
    	mBtnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(mDv);
				mViewStatus = VIEW_DOODLE_MAIN;
			}
        });
    	
    	mBtnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number fields only ever hold text written from integers, so these parses
				// read back the last shown values.
				balloon.setText(mEditText.getText().toString());
				
				balloon.setTextSize(Integer.parseInt(mTextSize.getText().toString()));
				balloon.setOutlineWidth(Integer.parseInt(mOutlineWidth.getText().toString()));
				balloon.setType(mBalloonType);
				setContentView(mDv);
				mViewStatus = VIEW_DOODLE_MAIN;
			}
        });
    	
    	// text size is kept within 18..100
    	mBtnDecrease.setOnClickListener(new OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				int tmpTS = Integer.parseInt(mTextSize.getText().toString());
				// The value is decremented before the comparison. Example: 18 becomes 17, which is
				// below 18, so it is set back to 18.
				if (--tmpTS < 18) {
					tmpTS = 18;
				}
				mTextSize.setText(Integer.toString(tmpTS));
			}
        });
    	mBtnDecrease.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				int tmpTS = Integer.parseInt(mTextSize.getText().toString());
				// A long press steps by 10. Example: 25 - 10 = 15, clamped to 18. Returning true
				// consumes the long press, so the single-step click does not also fire.
				tmpTS -= 10;
				if (tmpTS < 18) {
					tmpTS = 18;
				}
				mTextSize.setText(Integer.toString(tmpTS));
				return true;
			}	
		});
    	
    	mBtnIncrease.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int tmpTS = Integer.parseInt(mTextSize.getText().toString());
				// Example: 100 becomes 101, which is clamped back to 100.
				if (++tmpTS > 100) {
					tmpTS = 100;
				}
				mTextSize.setText(Integer.toString(tmpTS));		
                
			}
        });
    	mBtnIncrease.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {                    
				int tmpTS = Integer.parseInt(mTextSize.getText().toString());
				// Example: 95 + 10 = 105, clamped to 100.
				tmpTS += 10;
				if (tmpTS > 100) {
					tmpTS = 100;
				}
				mTextSize.setText(Integer.toString(tmpTS));
				return true;
			}	
		});
    	
    	// outline width is kept within 1..30
    	mBtnDecreaseOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int tmpOW = Integer.parseInt(mOutlineWidth.getText().toString());
				// Example: 1 becomes 0, which is clamped back to 1.
				if (--tmpOW < 1) {
					tmpOW = 1;
				}
				mOutlineWidth.setText(Integer.toString(tmpOW));
			}
        });
    	
    	mBtnDecreaseOut.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				int tmpOW = Integer.parseInt(mOutlineWidth.getText().toString());
				// Example: 5 - 10 = -5, clamped to 1.
				tmpOW -= 10;
				if (tmpOW < 1) {
					tmpOW = 1;
				}
				mOutlineWidth.setText(Integer.toString(tmpOW));
				return true;
			}	
		});
    	
    	mBtnIncreaseOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int tmpOW = Integer.parseInt(mOutlineWidth.getText().toString());
				if (++tmpOW > 30) {
					tmpOW = 30;
				}
				mOutlineWidth.setText(Integer.toString(tmpOW));	
			}
        });
    	
    	mBtnIncreaseOut.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				int tmpOW = Integer.parseInt(mOutlineWidth.getText().toString());
				// Example: 25 + 10 = 35, clamped to 30.
				tmpOW += 10;
				if (tmpOW > 30) {
					tmpOW = 30;
				}
				mOutlineWidth.setText(Integer.toString(tmpOW));	
				return true;
			}	
		});
    	
    	
    	mBtnSpeech.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.SPEECH;
			}
        });
        mBtnRectangle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.RECTANGLE;				
			}
        });
        mBtnWhisper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.WHISPER;				
			}
        });
        mBtnRounded.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.ROUNDED;				
			}
        });
        mBtnScream.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.SCREAM;			
			}
        });
        mBtnThought.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBalloonType = BalloonObject.THOUGHT;				
			}
        });
    }
       
    /**
     * Supplies the sticker grid with thumbnails from mThumbIds. Each item's id is its position,
     * and the grid's click handler passes that id to onMenuSvg.
     */
    public class ImageAdapter extends BaseAdapter {
    	
        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mThumbIds.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView is reused as it is. A new cell is a 90x90 center-cropped
         * ImageView with 8 pixels of padding on each side.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageView imageView;
            if (convertView == null) {  
                imageView = new ImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(90, 90));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setImageResource(mThumbIds[position]);
            return imageView;
        }

        private Context mContext;

        /**
         * The array order matters, because an entry's position is the number handed to onMenuSvg
         * when it is tapped.
         */
        private Integer[] mThumbIds = {
        		R.drawable.wmt_heart,
        		R.drawable.wmt_two_sixteeth_notes_1, R.drawable.wmt_santa_hat, R.drawable.wmt_flag_of_china,
                R.drawable.wmt_jack_pirate_logo, R.drawable.wmt_plane_silhouet, R.drawable.wmt_basketball,
                R.drawable.wmt_soccer_ball, R.drawable.wmt_clock, R.drawable.wmt_cd_dvd,
                R.drawable.wmt_pencil, R.drawable.wmt_balin_book, R.drawable.wmt_flower,
                R.drawable.wmt_tree, R.drawable.wmt_cup_of_coffee, R.drawable.wmt_sheep,
                R.drawable.wmt_magnifying_glass, R.drawable.wmt_cartoon_eye, R.drawable.wmt_a_new_computer,
                R.drawable.wmt_decorative_sun, R.drawable.wmt_fire_extinguisher, R.drawable.wmt_glasses,
                R.drawable.wmt_house, R.drawable.wmt_padlock, R.drawable.wmt_thumbtack_pushpin, R.drawable.wmt_warning_notification,
                R.drawable.wmt_teddy_bear, R.drawable.wmt_alarm_clock, R.drawable.wmt_red_umbrella, R.drawable.wmt_glossy_emoticons
        };
    }
    
    /**
     * Shows the sticker grid. Tapping a thumbnail adds that sticker by its position and returns to
     * the canvas; Cancel returns without adding anything.
     */
    private void setStickerNewView() {
    	
    	setContentView(R.layout.new_sticker);
    	mViewStatus = VIEW_STICKER_NEW;
    	GridView grid = (GridView) findViewById(R.id.StickerGrid);
    	grid.setBackgroundColor(Color.GRAY);
    	grid.setAdapter(new ImageAdapter(this));
    	grid.setOnItemClickListener(new OnItemClickListener() {
    		
        	@Override
        	public void onItemClick( AdapterView<?> parent, View v, int position, long id) {
        		// id comes from getItemId, which returns the position, so this is the index into
        		// mThumbIds.
        		mDv.onMenuSvg((int)id);
        		setContentView(mDv);
        		mViewStatus = VIEW_DOODLE_MAIN;
        	}
        });
    	
    	ImageButton mBtnCancel = (ImageButton) findViewById(R.id.BtnCancel);
    	mBtnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setContentView(mDv);
				mViewStatus = VIEW_DOODLE_MAIN;
			}
			
    	});
    }
    
    /**
     * Called by ColorPickerDialog with the picked colour. The colour goes into the current
     * object's mColorType slot when there is a current object. For the line-colour slot, the
     * view's own line colour is set as well. invalidate() then redraws the canvas.
     */
    public void colorChanged(int color) {
    	if (mDv.getCurObject() != null) {
    		mDv.getCurObject().setColor( color, mColorType );
    	}   	
    	if ( mColorType == DoodleObject.LINE_COLOR ) {
    		mDv.setLineColor( color );
    	}
    	mDv.invalidate();
    }
    
    /**
     * Android calls this only the first time each id is shown and reuses that dialog afterwards.
     * The line width dialog is removed before each showing, so its width text reflects the object
     * current at each opening. The title field keeps earlier input.
     */
    protected Dialog onCreateDialog(int id) {
    	LayoutInflater factory = LayoutInflater.from(this);
    	Dialog d = null;
        switch(id) {
        case DIALOG_LINEWIDTH_ENTRY: {
        	
            View lineWidthView = factory.inflate(R.layout.alert_dialog_line_width, null);
            final TextView tv = (TextView)lineWidthView.findViewById(R.id.LineWidth);
            final SeekBar sb = (SeekBar)lineWidthView.findViewById(R.id.SeekBar01);
            
            // The current object is cast to PathObject. When there is none, the view's own line
            // width is shown instead.
            PathObject path = (PathObject)mDv.getCurObject();
            if ( path != null ) {
            	tv.setText( Integer.toString( (int)path.getWidth() ));      	
            } else {
            	tv.setText( Integer.toString( (int)mDv.getLineWidth() ));
            }
            
            // The seek bar runs from 0 to 50; moving it replaces the shown width, and 0 shows as
            // 1.
            sb.setMax( 50 );
            sb.setOnSeekBarChangeListener( new OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// a width below 1 is shown as 1
					if ( progress > 0 ) {   					
						tv.setText( Integer.toString( progress ));
					} else {
						tv.setText( Integer.toString( 1 ));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {				
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {	
				}
            });
            
            d = new AlertDialog.Builder(this)
            .setTitle(R.string.line_width)
            .setView(lineWidthView)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// OK parses whatever width text is shown: either the starting width or the
            		// last seek value, from 1 to 50. The width goes to the current path if there
            		// is one and is always set as the view's line width.
            		int w = Integer.parseInt(tv.getText().toString());
            		PathObject path = (PathObject)mDv.getCurObject();
            		if ( path != null ) {
                		path.setWidth( w );
                	}
            		mDv.setLineWidth( w );
            		mDv.invalidate();
            	}
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {

            	}
            })
            .create();
            break;
            
        }
        case DIALOG_TITLETEXT_ENTRY: {
        	
            final View textEntryView = factory.inflate(R.layout.alert_dialog_title_text, null);
            final EditText et = (EditText)textEntryView.findViewById(R.id.TitleEdit);
      
            d = new AlertDialog.Builder(this)
            .setTitle(R.string.edit_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// An empty title is ignored, leaving the canvas title unchanged.
            		if (et.getText().length() > 0) {
            			mDv.onMenuTitle(et.getText().toString());
            		}
            	}
            })
            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {

            	}
            })
            .create();
            break;
        }
        default:
        	// Ids not listed here fall through to the default dialog creation.
        	d = super.onCreateDialog(id);
        	break;
        }
        return d;
    }

}
