/*
 * Lets the user choose background music for each slideshow play mode, a silent flag and the slide
 * duration from a preference screen. onCreate ties one PreferenceScreen per mode to a slot in ps
 * and shows the stored choice as its summary. Clicking a screen records its mode in mModeIndex and
 * opens a dialog. selectFinish then stores a built-in option directly, or starts an external
 * picker whose answer onActivityResult stores for the same mModeIndex. Music choices and the
 * silent flag go to the private "bg_music_list" preferences, and the duration goes to SysManager.
 */
package com.gartalin.peacock.photo.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.gartalin.libs.UbootEnv;

public class SlideshowBgMusicSetting 
               extends PreferenceActivity 
{
    /**
     * Name of the preferences file that every read and write in this class uses, always opened in
     * MODE_PRIVATE.
     */
    public static final String PREF_SLIDESHOW_BG_MUSIC_LIST="bg_music_list";
    /**
     * Key prefix for a mode's music; the full key is this plus the mode index, so index 0 is
     * stored under "bgmusic0".
     */
    public static final String PREFERENCE_BG_MUSIC="bgmusic";
    public static final String PREFERENCE_SILENT="silent";
    /**
     * Keys looked up with findPreference in R.xml.setting_preference; each must exist there or the
     * cast results below are null.
     */
    final private static String PREFERENCE_SETTING_KEY = "setting";
    final private static String PREFERENCE_NORMAL = "normal";
    final private static String PREFERENCE_REMINISCENTLY = "reminiscently";
    final private static String PREFERENCE_ACTIVITY= "activity";
    final private static String PREFERENCE_ROMANTIC = "romantic";
    final private static String PREFERENCE_TRANQUIL = "tranquil";
    final private static String PREFERENCE_FRESH = "fresh";
    final private static String PREFERENCE_DURATION="duration";
    
    /**
     * Passed to startActivityForResult and checked again in onActivityResult to recognise the
     * picker's answer.
     */
    private int REQUEST_CODE = 1000;
    /**
     * onActivityResult accepts the picker's result only when resultCode equals this value, 0.
     */
    private int REQUEST_OK = 0;
    /**
     * Extra key read from the picker's result bundle to get the chosen music path.
     */
    private final String SELECTED_MUSIC = "music_selected";
    
    /**
     * Silent value loaded in onCreate; onKeyDown writes the checkbox only when it differs from
     * this.
     */
    private boolean mSilentOn = false;
    
    private CheckBoxPreference mSilentMode;
    private ListPreference mDuration;
    
    /**
     * onCreate fills slots 0 to 5, so PLAY_MODE_MAX_COUNT must be at least 6. Summaries are read
     * with the slot index but written with the PLAY_MODE_* constant held in mModeIndex. The two
     * stay in step only while those constants equal the slot positions.
     */
    PreferenceScreen[] ps = new PreferenceScreen[EffectSingleBitmap.PLAY_MODE_MAX_COUNT];
    /**
     * Mode of the screen last clicked; selectFinish and onActivityResult both write to this slot.
     */
    private int mModeIndex = 0;
    
    /**
     * Opens this screen from another activity with an explicit intent; no result comes back.
     */
    public static void actionSetting(Activity fromActivity) {
        Intent i = new Intent(fromActivity,  SlideshowBgMusicSetting.class);
        fromActivity.startActivity(i);    
    }
    
    /**
     * Acts on the dialog position. Positions 0 and 1 store that option's own label text as the
     * music value and show it as the summary. Position 2 opens the music picker, and the value is
     * stored later in onActivityResult. Any other position does nothing.
     */
    void selectFinish(int which) {
        if (which == 0) {
            String[] name = getResources().getStringArray(R.array.bg_music_option);
            if (name != null) {
                ps[mModeIndex].setSummary(name[0]);
                SharedPreferences playlist = getSharedPreferences(PREF_SLIDESHOW_BG_MUSIC_LIST, MODE_PRIVATE);
                if (playlist != null)
                    playlist.edit().putString(PREFERENCE_BG_MUSIC + mModeIndex, name[0]).commit();
            }
        }
        else if (which == 1) {
            String[] name = getResources().getStringArray(R.array.bg_music_option);
            if (name != null) {
                ps[mModeIndex].setSummary(name[1]);
                SharedPreferences playlist = getSharedPreferences(PREF_SLIDESHOW_BG_MUSIC_LIST, MODE_PRIVATE);
                if (playlist != null)
                    playlist.edit().putString(PREFERENCE_BG_MUSIC + mModeIndex, name[1]).commit();
            }
        }
        else if (which == 2) {
            // Explicit component in another package; if no such activity is installed,
            // startActivityForResult throws ActivityNotFoundException.
            Intent i = new Intent();
            ComponentName className
                = new ComponentName("com.gartalin.peacock.music", "com.gartalin.peacock.music.MainGallery");
            i.setComponent(className);
            startActivityForResult(i, REQUEST_CODE);
        }
    }
    
    /**
     * Stores the picker's path only when the request code matches, the result is 0 and the extras
     * hold a non-null "music_selected" string. In every other case the stored value stays
     * unchanged. It relies on mModeIndex still naming the mode that was clicked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        if (requestCode == REQUEST_CODE) {
            if (resultCode == REQUEST_OK) {
                if (data != null) {
                    Bundle extra = data.getExtras();
                    if (extra != null) {
                        String path = extra.getString(SELECTED_MUSIC);
                        if (path != null) {
                            ps[mModeIndex].setSummary(path);
                            SharedPreferences playlist = getSharedPreferences(PREF_SLIDESHOW_BG_MUSIC_LIST, MODE_PRIVATE);
                            if (playlist != null)
                                playlist.edit().putString(PREFERENCE_BG_MUSIC + mModeIndex, path).commit();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Items come from R.array.bg_music_option and the tapped position goes to selectFinish, so the
     * array order must match its 0, 1 and 2 branches.
     */
    void showOption() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.slideshow_bg_music)
                .setItems(R.array.bg_music_option, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectFinish(which);
                    }
                })
                .show();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findPreference call, which would otherwise find nothing.
        addPreferencesFromResource(R.xml.setting_preference);
        
        SharedPreferences playlist = getSharedPreferences(PREF_SLIDESHOW_BG_MUSIC_LIST, MODE_PRIVATE);
        if (playlist == null) {
            finish();
            return;
        }
        
        String[] musicOption
                    = getResources().getStringArray(R.array.bg_music_option);
        
        // Theme modes are shown only when the boot environment play mode is exactly "1"; null, "0"
        // or any other value hides them.
        boolean slideshowThemeEnable = false;
        String mode = UbootEnv.getEnv(SysManager.UBOOT_ENV_PLAY_MODE);
        if (mode != null && !mode.equals("0")) {
                slideshowThemeEnable = mode.equals("1")?true:false;
        }
        
        PreferenceCategory pc = (PreferenceCategory)findPreference(PREFERENCE_SETTING_KEY);
        
        // Slot 0 is always kept. When themes are off, slots 1 to 5 are removed from the category;
        // they stay in ps but get no summary or listener.
        int i = 0;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_NORMAL);
        // A stored value wins; otherwise the second dialog option label is shown as the default.
        if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
            ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
        else
            ps[i].setSummary(musicOption[1]);
        ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                mModeIndex = EffectSingleBitmap.PLAY_MODE_NORMAL;
                showOption();
                // Returning false lets the default click handling go on after the dialog opens.
                return false;
            }
        });
        i += 1;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_REMINISCENTLY);
        if (!slideshowThemeEnable)
            pc.removePreference(ps[i]);
        else { 
            if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
                ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
            else
                ps[i].setSummary(musicOption[1]);
            ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    mModeIndex = EffectSingleBitmap.PLAY_MODE_REMINISCENTLY;
                    showOption();
                    return false;
                }
            });
        }
        i += 1;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_ACTIVITY);
        if (!slideshowThemeEnable)
            pc.removePreference(ps[i]);
        else {
            if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
                ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
            else
                ps[i].setSummary(musicOption[1]);
            ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    mModeIndex = EffectSingleBitmap.PLAY_MODE_ACTIVITY;
                    showOption();
                    return false;
                }
            });
        }
        i += 1;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_ROMANTIC);
        if (!slideshowThemeEnable)
            pc.removePreference(ps[i]);
        else {
            if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
                ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
            else
                ps[i].setSummary(musicOption[1]);
            ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    mModeIndex = EffectSingleBitmap.PLAY_MODE_ROMANTIC;
                    showOption();
                    return false;
                }
            });
        }
        i += 1;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_TRANQUIL);
        if (!slideshowThemeEnable)
            pc.removePreference(ps[i]);
        else {
            if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
                ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
            else
                ps[i].setSummary(musicOption[1]);
            ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    mModeIndex = EffectSingleBitmap.PLAY_MODE_TRANQUIL;
                    showOption();
                    return false;
                }
            });
        }
        i += 1;
        ps[i] = (PreferenceScreen) findPreference(PREFERENCE_FRESH);
        if (!slideshowThemeEnable)
            pc.removePreference(ps[i]);
        else {
            if (playlist.getString(PREFERENCE_BG_MUSIC + i, null) != null)
                ps[i].setSummary(playlist.getString(PREFERENCE_BG_MUSIC + i, null));
            else
                ps[i].setSummary(musicOption[1]);
            ps[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    mModeIndex = EffectSingleBitmap.PLAY_MODE_FRESH;
                    showOption();
                    return false;
                }
            });
        }
        
        // The checkbox starts from the preferences file, not from its own persisted state; it is
        // saved only in onKeyDown.
        mSilentMode = ((CheckBoxPreference)findPreference(PREFERENCE_SILENT));
        mSilentOn = playlist.getBoolean(PREFERENCE_SILENT, false);
        mSilentMode.setChecked(mSilentOn);
       
        
        // The duration from SysManager must be one of the list's entry values. Otherwise
        // findIndexOfValue gives -1 and the array access below throws.
        mDuration = (ListPreference) findPreference(PREFERENCE_DURATION);
    	int duration = SysManager.getSlideShowDuration();
    	int index = mDuration.findIndexOfValue(Integer.toString(duration));
    	mDuration.setSummary(mDuration.getEntries()[index].toString());
        mDuration.setValue(mDuration.getEntryValues()[index].toString());
        mDuration.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // Returns false so the framework does not persist the value; the summary and value are
            // set by hand instead. The value must parse as an int, e.g. "5" goes to SysManager as
            // 5.
            @SuppressWarnings("unchecked")
			public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                if(value != null) {
                	int index = mDuration.findIndexOfValue(value);
                	mDuration.setSummary(mDuration.getEntries()[index]);
                	mDuration.setValue(mDuration.getEntryValues()[index].toString());
                	SysManager.setSlideShowDuration(Integer.parseInt(value));
                }
                return false;
            }
        });
    }
    
    /**
     * On Back, saves the silent flag only if it changed since onCreate; leaving any other way does
     * not save it. The key is then passed on, so Back still closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSilentMode.isChecked() != mSilentOn) {
                SharedPreferences playlist = getSharedPreferences(PREF_SLIDESHOW_BG_MUSIC_LIST, MODE_PRIVATE);
                if (playlist != null)
                    playlist.edit().putBoolean(PREFERENCE_SILENT, mSilentMode.isChecked()).commit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
