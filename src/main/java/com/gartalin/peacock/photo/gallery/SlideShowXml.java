/*
 * Reads collage layouts from an XML config under SLIDESHOW_ROOT and turns them into
 * EffectSingleBitmap.CollageDesc objects. initXml parses the file once and caches the Document in
 * a static field. getGollageDescList walks the children of the first "main" element, keeps those
 * whose playmode matches, and reads file names, box count and each box's angle, size and center.
 * Size and center values are "num/den" fractions split into numerator and denominator.
 */
package com.gartalin.peacock.photo.gallery;

import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SlideShowXml {
	public static final String SLIDESHOW_ROOT = "/system/wmtapp/PeacockPhotoGallery/slideshow";
	public static final String SLIDESHOW_CONFIG_FILE = "slideshow.xml";

	public static final String KEY_MAIN = "main";
	public static final String KEY_PLAY_MODE = "playmode";
	public static final String KEY_COUNT = "count";
	public static final String KEY_FRAME_FILE = "pic";
	public static final String KEY_MUSIC_FILE = "music";

	public static final String KEY_BOX_PREFIX = "box";

	public static final String KEY_BOX_ANGLE = "angle";

	public static final String KEY_BOX_SIZE = "size";
	public static final String KEY_BOX_SIZE_WIDTH = "width";
	public static final String KEY_BOX_SIZE_HEIGHT = "height";

	public static final String KEY_BOX_CENTER = "center";
	public static final String KEY_BOX_CENTER_X = "x";
	public static final String KEY_BOX_CENTER_Y = "y";

	private static Document sXmlDoc;

	public static final String TAG = "SlideShowXml";

	/**
	 * Returns null rather than an empty array when no collage matches.
	 */
	public static EffectSingleBitmap.CollageDesc[] getGollageDesc(int playMode) {
		EffectSingleBitmap.CollageDesc[] descs = null;
		ArrayList<EffectSingleBitmap.CollageDesc> list = getGollageDescList(playMode);
		if (list.size() > 0) {
			descs = new EffectSingleBitmap.CollageDesc[list.size()];
			list.toArray(descs);
		}

		return descs;
	}

	public static ArrayList<EffectSingleBitmap.CollageDesc> getGollageDescList(int playMode) {
		ArrayList<EffectSingleBitmap.CollageDesc> list = new ArrayList<EffectSingleBitmap.CollageDesc>();

		// Any failure, such as a missing file, element or malformed fraction, is printed and the
		// collages gathered so far are returned; the collage being read when it failed is not
		// added.
		try {
			initXml();
			// If parsing failed sXmlDoc is null, so this throws and the catch below leaves the
			// list empty.
			Node mainNode = sXmlDoc.getElementsByTagName(KEY_MAIN).item(0);
			NodeList child = mainNode.getChildNodes();
			int ItemCount = child.getLength();

			for (int i = 0; i < ItemCount; i++) {
				Node node = child.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE
						|| node.getNodeType() == Node.ATTRIBUTE_NODE) {
					Element e = (Element) node;
					// getInt gives 0 when playmode is absent or not a number, so such entries
					// match a playMode of 0.
					int mode = getInt(node, KEY_PLAY_MODE);
					if (mode != playMode) {
						continue;
					}

					EffectSingleBitmap.CollageDesc collage = new EffectSingleBitmap.CollageDesc();
					collage.frameFilePath = SLIDESHOW_ROOT
							+ "/" + getString(node, KEY_FRAME_FILE);
					collage.musicFilePath = SLIDESHOW_ROOT
							+ "/" + getString(node, KEY_MUSIC_FILE);

					int boxCount = getInt(node, KEY_COUNT);
					collage.desc = new EffectSingleBitmap.CollageFrameDesc[boxCount];
					for (int j = 0; j < boxCount; j++) {
						collage.desc[j] = new EffectSingleBitmap.CollageFrameDesc();
						// Boxes are found by numbered tag names among all descendants of the
						// collage element; a count of 2 reads box1 and box2.
						Node box = e.getElementsByTagName(KEY_BOX_PREFIX
								+ (j + 1)).item(0);

						collage.desc[j].angle = getInt(box, KEY_BOX_ANGLE);

						Node size = ((Element) box)
								.getElementsByTagName(KEY_BOX_SIZE).item(0);
						// Example: width="1/3" gives widthNum 1 and widthDen 3; a value without
						// "/" throws and ends the whole walk.
						String fraction = size.getAttributes()
								.getNamedItem(KEY_BOX_SIZE_WIDTH)
								.getNodeValue();
						String[] parts = fraction.trim().split("/");
						collage.desc[j].widthNum = Integer.parseInt(parts[0]);
						collage.desc[j].widthDen = Integer.parseInt(parts[1]);

						fraction = size.getAttributes()
								.getNamedItem(KEY_BOX_SIZE_HEIGHT)
								.getNodeValue();
						parts = fraction.trim().split("/");
						collage.desc[j].heightNum = Integer.parseInt(parts[0]);
						collage.desc[j].heightDen = Integer.parseInt(parts[1]);

						Node center = ((Element) box)
								.getElementsByTagName(KEY_BOX_CENTER).item(0);
						String cent = center.getAttributes()
								.getNamedItem(KEY_BOX_CENTER_X).getNodeValue();
						String[] pd = cent.trim().split("/");
						collage.desc[j].centerXNum = Integer.parseInt(pd[0]);
						collage.desc[j].centerXDen = Integer.parseInt(pd[1]);

						cent = center.getAttributes()
								.getNamedItem(KEY_BOX_CENTER_Y).getNodeValue();
						pd = cent.trim().split("/");
						collage.desc[j].centerYNum = Integer.parseInt(pd[0]);
						collage.desc[j].centerYDen = Integer.parseInt(pd[1]);
					}
					list.add(collage);
					Log.i(TAG, "add collage effect: " + e.getNodeName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Returns 0 both when the key is absent and when its text is not an integer.
	 */
	public static int getInt(Node node, String key) {
		try {
			String value = getString(node, key);
			if (value != null) {
				return Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String getString(Node parent, String key) {
		assert (parent != null && key != null);
		String value = null;
		// Only elements can hold the keyed child, so any other node yields null.
		if (parent.getNodeType() != Node.ELEMENT_NODE)
			return null;

		Element E = (Element) parent;
		// Takes the first matching descendant at any depth, not just a direct child.
		Node node = E.getElementsByTagName(key).item(0);
		if (node != null) {
			value = node.getFirstChild().getNodeValue();
			if (value != null) {
				value = value.trim();
			}
		}
		return value;
	}

	public static Document initXml() {
		// Cached only after a successful parse; a failed parse leaves it null, so the next call
		// tries again.
		if (sXmlDoc != null) {
			return sXmlDoc;
		}
		try {
			// The file path is turned into a file URL and read through a reader using the platform
			// default charset.
			String configFile = "file://" + SLIDESHOW_ROOT + "/"
					+ SLIDESHOW_CONFIG_FILE;

			URL xmlUrl = new URL(configFile);
			InputStream in = xmlUrl.openStream();
			InputSource inSource = new InputSource(new InputStreamReader(in));

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dom = factory.newDocumentBuilder();
			sXmlDoc = dom.parse(inSource);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sXmlDoc;
	}

}
