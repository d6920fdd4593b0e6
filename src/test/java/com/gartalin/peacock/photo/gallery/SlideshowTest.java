/*
 * Runs slideshows under Robolectric, with the display shadowed by ShadowScreenSurfaceView, so
 * checks poll sScreen's pixels for a picture's colour. setUp writes red, green and blue 800x480
 * pictures a, b and c, keeps their paths in mPaths and starts the service. start() opens
 * MainGallery and waits for the theme layouts, play() and pickMode() walk the play dialogs to the
 * Intent the gallery starts, and show() launches MainSlideShow from that Intent. The THEMES
 * property is 1 for the whole class and is set back to 1 after each test.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gartalin.peacock.photo.gallery.GalleryDevice.near;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.gartalin.peacock.photo.doodle.DoodleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Slideshows from MainGallery's play button, with themes on, and the slideshow settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowProtect.class, ShadowScreenSurfaceView.class })
public class SlideshowTest {
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
	// System property key; settingsSaveMusicSilenceAndDuration sets it to 0 to get the settings
	// screen without themes.
	private static final String THEMES = "photo_ui_slideshow_mode";
	// Id of the menu item that opens the slideshow settings.
	private static final int MENU_SLIDESHOW_SETTING = 1004;

	private ActivityController<MainGallery> mController;
	private ActivityController<MainSlideShow> mShow;
	private MainGallery mGallery;
	// Paths of a, b and c in that order, compared with the file lists that shows are started with.
	private final ArrayList<String> mPaths = new ArrayList<String>();

	static {
		// Set before any test runs, so every MainGallery in this class starts with themes on.
		System.setProperty(THEMES, "1");
	}

	@Before
	public void setUp() throws Exception {
		GalleryDevice.storage(null);
		mPaths.add(GalleryDevice.picture(0, "a.jpg", 800, 480, RED, 100000).getPath());
		mPaths.add(GalleryDevice.picture(0, "b.jpg", 800, 480, GREEN, 100000).getPath());
		mPaths.add(GalleryDevice.picture(0, "c.jpg", 800, 480, BLUE, 100000).getPath());
		GalleryDevice.startService();
	}

	@After
	public void tearDown() {
		// The slideshow goes down before the gallery that launched it; a test that destroys its
		// show itself sets mShow to null first.
		if (mShow != null) {
			mShow.pause().stop().destroy();
		}
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		GalleryDevice.shutdown();
		System.setProperty(THEMES, "1");
	}

	private void start() {
		mController = GalleryDevice.startGallery();
		mGallery = mController.get();
		assertTrue(GalleryDevice.waitForList());
		// the slideshow waits for the theme layouts, read some seconds after the start
		assertTrue(GalleryDevice.waitFor(() -> mGallery.mTimer == null, 10000));
	}

	private void clickItem(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Play button, then the play-mode dialog's choice; returns the slideshow's intent. */
	private Intent play(int mode) {
		mGallery.mBtnPlay.performClick();
		return pickMode(mode);
	}

	private Intent pickMode(int mode) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Confirms that the play-mode dialog, not an earlier list dialog, gets the click.
		assertEquals(mGallery.getString(R.string.play_mode), shadowOf(dialog).getTitle().toString());
		clickItem(mode);
		// Null when the choice started no activity.
		return shadowOf(mGallery).getNextStartedActivity();
	}

	/** The theme's music, which the media player can play here; returns its path. */
	private static String music() {
		String music = SlideShowXml.SLIDESHOW_ROOT + "/music.wav";
		Context app = RuntimeEnvironment.getApplication();
		// Registers the wav under SLIDESHOW_ROOT with ShadowMediaPlayer, with a 1000 ms duration
		// and no preparation delay, so the player accepts that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(music))),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		return music;
	}

	private boolean screenShows(int x, int y, int colour) {
		// Polls for up to 8 seconds, since pictures appear only after timed transitions; false
		// means the colour never showed.
		return GalleryDevice.waitFor(() -> near(ShadowScreenSurfaceView.sScreen.getPixel(x, y), colour), 8000);
	}

	private MainSlideShow show(Intent intent) {
		// Clearing to black first means that a colour found later was drawn by this show, not left
		// over from an earlier test.
		ShadowScreenSurfaceView.sScreen.eraseColor(Color.BLACK);
		// One-second slides keep each test's waits short.
		SysManager.setSlideShowDuration(1000);
		// setup() takes the activity through create, start and resume; the controller is kept for
		// tearDown.
		mShow = Robolectric.buildActivity(MainSlideShow.class, intent).setup();
		return mShow.get();
	}

	@Test
	public void playAllRunsTransitionsFromTheSelectionUntilATap() {
		start();
		// Starting at selection 1 makes green the show's first picture, followed by blue.
		mGallery.mGrid.setSelected(1);
		Intent intent = play(0);
		assertEquals(MainSlideShow.class.getName(), intent.getComponent().getClassName());
		// Playing everything passes no file list.
		assertNull(intent.getStringArrayListExtra(MainSlideShow.PIC_FILE_LIST));

		MainSlideShow show = show(intent);
		assertTrue(screenShows(400, 240, GREEN));
		assertTrue(screenShows(400, 240, BLUE));
		// More than 40 frames shows that the change between pictures was drawn over many frames.
		assertTrue(ShadowScreenSurfaceView.sFrames > 40);
		((ViewGroup) show.findViewById(R.id.RelativeLayout02)).getChildAt(0).performClick();
		// A tap on the slideshow layout's first child finishes the activity.
		assertTrue(show.isFinishing());
	}

	@Test
	public void endingDuringAPicturesWaitThrowsNothing() {
		// An exception escaping any thread lands in thrown[0] instead of the default handler, and
		// the old handler is restored in finally.
		Throwable[] thrown = new Throwable[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		try {
			start();
			MainSlideShow show = show(play(0));
			assertTrue(screenShows(400, 240, RED));
			// no new frame between two looks: the timer thread sleeps through the picture's display
			int[] frames = { -1 };
			// frames starts at -1, so the first look always returns false; two later looks that
			// see the same count mean no frame was posted between them.
			assertTrue(GalleryDevice.waitFor(() -> {
				boolean still = frames[0] == ShadowScreenSurfaceView.sFrames;
				frames[0] = ShadowScreenSurfaceView.sFrames;
				return still;
			}, 5000));
			((ViewGroup) show.findViewById(R.id.RelativeLayout02)).getChildAt(0).performClick();
			// The 1.5 s wait gives the sleeping timer thread time to wake after the show ends, so
			// an exception it raised would be in thrown[0].
			GalleryDevice.waitFor(() -> false, 1500);
			assertNull(thrown[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void playDialogPlaysExactlyTheChosenFiles() {
		start();
		mGallery.mBtnMultiSelect.performClick();
		// With multi-select on, onSelect checks cells 0 and 2.
		mGallery.mGrid.onSelect(0);
		mGallery.mGrid.onSelect(2);
		mGallery.mBtnPlay.performClick();
		// With files checked, the play button first offers a two-item list, and item 0 leads on to
		// the play-mode dialog.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		clickItem(0);
		Intent intent = pickMode(0);
		// Only a and c, in grid order, go to the show.
		assertEquals(Arrays.asList(mPaths.get(0), mPaths.get(2)),
				intent.getStringArrayListExtra(MainSlideShow.PIC_FILE_LIST));
		show(intent);
		assertTrue(screenShows(400, 240, RED));
		assertTrue(screenShows(400, 240, BLUE));

		// Selecting the same cells again unchecks them, so nothing is checked for the second play.
		mGallery.mGrid.onSelect(0);
		mGallery.mGrid.onSelect(2);
		mGallery.mBtnPlay.performClick();
		clickItem(0);
		clickItem(0);
		// Item 0 and then play mode 0 start nothing; the gallery shows the nofiles dialog instead.
		assertNull(shadowOf(mGallery).getNextStartedActivity());
		assertEquals(mGallery.getString(R.string.nofiles),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void playlistIsSavedLoadedAndPlayed() {
		start();
		mGallery.mBtnMultiSelect.performClick();
		mGallery.mGrid.onSelect(1);
		// Cell 1 is checked, and option item 0 saves the checked files as playlist 0, whose index0
		// entry holds b's path.
		mGallery.mBtnOption.performClick();
		clickItem(0);
		assertEquals(mPaths.get(1), mGallery.getSharedPreferences(MainGallery.PREFS_PLAYLIST + 0, 0)
				.getString("index0", null));

		// Turning multi-select off clears the checks; turning it on again raises a dialog whose
		// positive button checks cell 1 again from the saved playlist.
		mGallery.mBtnMultiSelect.performClick();
		mGallery.mBtnMultiSelect.performClick();
		assertFalse(Boolean.TRUE.equals(mGallery.mMultiSelectMap.get(1)));
		GalleryDevice.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(mGallery.mMultiSelectMap.get(1));

		mGallery.mBtnPlay.performClick();
		// With a playlist saved, the play list offers three items, and item 1 plays exactly the
		// playlist.
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		clickItem(1);
		Intent intent = pickMode(0);
		assertEquals(Arrays.asList(mPaths.get(1)), intent.getStringArrayListExtra(MainSlideShow.PIC_FILE_LIST));
	}

	@Test
	public void themedModeBuildsCollagesWithItsMusic() {
		String music = music();
		start();
		// mode 2: two boxes side by side inside the frame
		Intent intent = play(2);
		assertEquals(music, intent.getStringExtra(MainSlideShow.BG_MUSIC_FILE_KEY));
		show(intent);
		// b is checked at x 533 and a at x 266, about two thirds and one third of the way across
		// 800.
		assertTrue(screenShows(533, 240, GREEN));
		assertTrue(near(ShadowScreenSurfaceView.sScreen.getPixel(266, 240), RED));
		assertTrue(near(ShadowScreenSurfaceView.sScreen.getPixel(10, 10), 0xFFC8A040));
		// The music named in the intent is the source that the shared SysManager.sMediaPlayer
		// plays.
		assertEquals(Uri.fromFile(new File(music)), shadowOf(SysManager.sMediaPlayer).getSourceUri());
		assertTrue(SysManager.sMediaPlayer.isPlaying());
	}

	@Test
	public void aMissingFrameLeavesTheCollageBare() {
		File frame = new File(SlideShowXml.SLIDESHOW_ROOT, "frame.png");
		File away = new File(SlideShowXml.SLIDESHOW_ROOT, "frame.png.away");
		// The first renameTo must succeed; the one in finally puts the frame back whatever the
		// outcome, and its result is not checked.
		assertTrue(frame.renameTo(away));
		try {
			start();
			show(play(2));
			// Both pictures still show at their box centres, with no frame drawn.
			assertTrue(screenShows(533, 240, GREEN));
			assertTrue(near(ShadowScreenSurfaceView.sScreen.getPixel(266, 240), RED));
		} finally {
			away.renameTo(frame);
		}
	}

	@Test
	public void aTapBeforeTheStartLeavesNoMusicPlaying() {
		music();
		start();
		MainSlideShow show = show(play(2));
		((ViewGroup) show.findViewById(R.id.RelativeLayout02)).getChildAt(0).performClick();
		// The show is tapped right after setup and destroyed at once, before it can start.
		mShow.pause().stop().destroy();
		mShow = null;
		// After a second, the shared player must be gone, even though the show was given music.
		GalleryDevice.waitFor(() -> false, 1000);
		assertNull(SysManager.sMediaPlayer);
	}

	@Test
	public void slidesShowTheirDoodles() {
		// The doodle editor opens on a through the action and the name extra; after onMenuSvg(0)
		// and BACK, the wait confirms it is finishing.
		HelloDoodle doodle = Robolectric.buildActivity(HelloDoodle.class,
				new Intent("wmt.intent.action.DOODLE").putExtra("name", mPaths.get(0))).setup().get();
		DoodleView view = (DoodleView) ((ViewGroup) doodle.findViewById(android.R.id.content)).getChildAt(0);
		view.onMenuSvg(0);
		doodle.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(GalleryDevice.waitFor(doodle::isFinishing, 5000));

		start();
		// A show of a alone, started with a one-file list.
		show(new Intent(mGallery, MainSlideShow.class).putStringArrayListExtra(MainSlideShow.PIC_FILE_LIST,
				new ArrayList<String>(mPaths.subList(0, 1))));
		// (700, 400) lies away from the sticker, so the picture's red shows there.
		assertTrue(screenShows(700, 400, RED));
		// the sticker lies in the top left corner, where the editor's last touch (none) put it
		assertFalse(near(ShadowScreenSurfaceView.sScreen.getPixel(50, 50), RED));
	}

	@Test
	public void settingsSaveMusicSilenceAndDuration() {
		start();
		// The settings activity is built here from the intent that the menu item started.
		shadowOf(mGallery).clickMenuItem(MENU_SLIDESHOW_SETTING);
		Intent intent = shadowOf(mGallery).getNextStartedActivity();
		ActivityController<SlideshowBgMusicSetting> controller =
				Robolectric.buildActivity(SlideshowBgMusicSetting.class, intent).setup();
		SlideshowBgMusicSetting settings = controller.get();
		PreferenceCategory themes = (PreferenceCategory) settings.findPreference("setting");
		// With themes on, the setting category holds six preferences.
		assertEquals(6, themes.getPreferenceCount());
		String[] options = settings.getResources().getStringArray(R.array.bg_music_option);

		((PreferenceScreen) settings.findPreference("romantic")).getOnPreferenceClickListener()
				.onPreferenceClick(settings.findPreference("romantic"));
		// romantic with dialog item 0 stores the first option string under bgmusic3.
		clickItem(0);
		assertEquals(options[0], settings.getSharedPreferences("bg_music_list", 0).getString("bgmusic3", null));
		((PreferenceScreen) settings.findPreference("normal")).getOnPreferenceClickListener()
				.onPreferenceClick(settings.findPreference("normal"));
		clickItem(2);
		// normal with dialog item 2 opens a music picker, and the path in its music_selected extra
		// is stored under bgmusic0.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(picker, 0, new Intent().putExtra("music_selected", "/music/song.mp3"));
		assertEquals("/music/song.mp3", settings.getSharedPreferences("bg_music_list", 0).getString("bgmusic0", null));

		ListPreference duration = (ListPreference) settings.findPreference("duration");
		// Calling the change listener directly with 10000 sets SysManager's duration to that
		// value.
		duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "10000");
		assertEquals(10000, SysManager.getSlideShowDuration());
		((CheckBoxPreference) settings.findPreference("silent")).setChecked(true);
		// silent is ticked, and BACK saves it to bg_music_list.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(settings.getSharedPreferences("bg_music_list", 0).getBoolean("silent", false));

		// silent: no music even for a themed mode
		Intent show = play(1);
		// With silent saved, even a themed mode gets no music.
		assertNull(show.getStringExtra(MainSlideShow.BG_MUSIC_FILE_KEY));

		// With THEMES at 0, a newly built settings screen has only the normal preference.
		System.setProperty(THEMES, "0");
		SlideshowBgMusicSetting plain = Robolectric.buildActivity(SlideshowBgMusicSetting.class).setup().get();
		assertEquals(1, ((PreferenceCategory) plain.findPreference("setting")).getPreferenceCount());
		assertNotNull(plain.findPreference("normal"));
	}
}
