/*
 * Checks resources under Robolectric in two independent ways. aaptIdsEqualCommittedR reads the
 * R.java that aapt generated beside the resource apk named in the test configuration, and asserts
 * that every hexadecimal id in it equals the same field of the committed R class, found by
 * reflection. layoutsInflate inflates every layout in R.layout, then checks the class of each view
 * id that the code looks up in the main, wallpaper, balloon, sticker and dialog layouts. Neither
 * test shares state with the other.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** The ids aapt gave (its R.java beside the resource apk) are those of the committed R. */
	@Test
	public void aaptIdsEqualCommittedR() throws Exception {
		// test_config.properties is the classpath file that the Android Gradle plugin writes for
		// Robolectric unit tests; if it is missing, in is null and load throws.
		Properties config = new Properties();
		try (InputStream in = getClass().getClassLoader()
				.getResourceAsStream("com/android/tools/test_config.properties")) {
			config.load(in);
		}
		// aapt-r is looked up beside the apk path, not inside it.
		Path aaptDir = Paths.get(config.getProperty("android_resource_apk")).resolveSibling("aapt-r");
		Path aaptR;
		try (Stream<Path> files = Files.walk(aaptDir)) {
			// Takes the first R.java found anywhere below that directory; get() throws when there
			// is none, which fails the test.
			aaptR = files.filter(p -> p.getFileName().toString().equals("R.java")).findFirst().get();
		}

		Pattern classLine = Pattern.compile("public static final class (\\w+)");
		// Only lines with a hex literal after "int name =" match, so int[] styleable arrays and
		// decimal styleable indices are skipped.
		Pattern intLine = Pattern.compile("public static final int (\\w+)\\s*=\\s*0x([0-9a-fA-F]+);");
		// Holds the nested class of the latest class line; an id line seen before any class line
		// would look up R$null and throw.
		String type = null;
		int count = 0;
		for (String line : Files.readAllLines(aaptR)) {
			Matcher m = classLine.matcher(line);
			if (m.find()) {
				type = m.group(1);
				// Skipping ahead keeps a class line from also being tried as an id line.
				continue;
			}
			m = intLine.matcher(line);
			if (m.find()) {
				// A nested class or field that the committed R lacks throws here, which also fails
				// the test.
				Field f = Class.forName(R.class.getName() + "$" + type).getField(m.group(1));
				// parseUnsignedInt accepts all eight hex digits up to 0xFFFFFFFF, where parseInt
				// would reject anything above 0x7FFFFFFF; the message names type.field.
				assertEquals(type + "." + m.group(1), f.getInt(null), Integer.parseUnsignedInt(m.group(2), 16));
				count++;
			}
		}
		// Without this check, a pattern that matched nothing would let the test pass with no ids
		// compared.
		assertTrue("no ids parsed from " + aaptR, count > 0);
	}

	/** Every layout inflates, with the views the code looks up typed as it casts them. */
	@Test
	public void layoutsInflate() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Every layout id is read by reflection and inflated with the FrameLayout supplying layout
		// parameters but without attaching, so one parent serves every layout.
		for (Field f : R.layout.class.getFields()) {
			assertNotNull(f.getName(), inflater.inflate(f.getInt(null), parent, false));
		}

		View main = inflater.inflate(R.layout.main, parent, false);
		assertTrue(main instanceof RelativeLayout);
		assertEquals(R.id.RelativeLayout01, main.getId());
		assertTrue(main.findViewById(R.id.FrameLayout01) instanceof FrameLayout);
		int[] buttons = { R.id.btnSort, R.id.btnPlay, R.id.btnOption, R.id.btnMultiSelect,
				R.id.btnRotateLeft, R.id.btnRotateRight, R.id.btnEffect, R.id.btnViewport,
				R.id.btnStorage, R.id.btnZoomIn, R.id.btnZoomOut, R.id.btnDoodle };
		for (int id : buttons) {
			assertTrue(main.findViewById(id) instanceof ImageButton);
		}
		assertTrue(main.findViewById(R.id.ProgressBar01) instanceof ProgressBar);
		assertTrue(main.findViewById(R.id.FileNotifyText) instanceof TextView);

		View wallpaper = inflater.inflate(R.layout.wallpaper_main, parent, false);
		assertTrue(wallpaper.findViewById(R.id.gallery) instanceof Gallery);
		assertTrue(wallpaper.findViewById(R.id.set) instanceof Button);
		assertTrue(wallpaper.findViewById(R.id.del) instanceof Button);
		assertTrue(wallpaper.findViewById(R.id.wallpaper) instanceof ImageView);
		assertTrue(wallpaper.findViewById(R.id.Spinner_time) instanceof Spinner);
		assertTrue(wallpaper.findViewById(R.id.TextView_msg) instanceof TextView);
		assertTrue(inflater.inflate(R.layout.wallpaper_item, parent, false) instanceof ImageView);

		// The balloon layout mixes ImageButtons with plain Buttons for BtnDecrease, BtnIncrease
		// and their Out pairs.
		View balloon = inflater.inflate(R.layout.edit_balloon, parent, false);
		int[] imageButtons = { R.id.BtnOk, R.id.BtnCancel, R.id.BtnSpeech, R.id.BtnRectangle,
				R.id.BtnWhisper, R.id.BtnRounded, R.id.BtnScream, R.id.BtnThought };
		for (int id : imageButtons) {
			assertTrue(balloon.findViewById(id) instanceof ImageButton);
		}
		int[] plusMinus = { R.id.BtnDecrease, R.id.BtnIncrease, R.id.BtnDecreaseOut, R.id.BtnIncreaseOut };
		for (int id : plusMinus) {
			assertTrue(balloon.findViewById(id) instanceof Button);
		}
		assertTrue(balloon.findViewById(R.id.EditText) instanceof EditText);
		assertTrue(balloon.findViewById(R.id.TextSize) instanceof TextView);
		assertTrue(balloon.findViewById(R.id.OutlineWidth) instanceof TextView);

		View sticker = inflater.inflate(R.layout.new_sticker, parent, false);
		assertTrue(sticker.findViewById(R.id.StickerGrid) instanceof GridView);
		// BtnCancel also appears in edit_balloon, so each lookup is made inside its own inflated
		// tree.
		assertTrue(sticker.findViewById(R.id.BtnCancel) instanceof ImageButton);

		// The remaining layouts are each checked for the view they are looked up by.
		View lineWidth = inflater.inflate(R.layout.alert_dialog_line_width, parent, false);
		assertTrue(lineWidth.findViewById(R.id.LineWidth) instanceof TextView);
		assertTrue(lineWidth.findViewById(R.id.SeekBar01) instanceof SeekBar);
		assertTrue(inflater.inflate(R.layout.alert_dialog_title_text, parent, false)
				.findViewById(R.id.TitleEdit) instanceof EditText);
		assertTrue(inflater.inflate(R.layout.about_alert, parent, false)
				.findViewById(R.id.message) instanceof TextView);
		assertTrue(inflater.inflate(R.layout.toast_view, parent, false)
				.findViewById(R.id.textView) instanceof TextView);
		assertTrue(inflater.inflate(R.layout.slideshow, parent, false)
				.findViewById(R.id.RelativeLayout02) instanceof RelativeLayout);
	}
}
