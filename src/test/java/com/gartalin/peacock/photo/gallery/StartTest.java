/*
 * Checks that, with GalleryDevice.storage given null and the service started, MainGallery finishes
 * during its launch without inflating its layout, so looking up btnPlay gives null.
 */
package com.gartalin.peacock.photo.gallery;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start without a licence: Protect refuses and MainGallery closes before showing anything. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void tearDown() {
		GalleryDevice.shutdown();
	}

	@Test
	public void unlicensedStartClosesMainGallery() throws Exception {
		GalleryDevice.storage(null);
		GalleryDevice.startService();
		MainGallery gallery = GalleryDevice.startGallery().get();
		assertTrue(gallery.isFinishing());
		assertNull(gallery.findViewById(R.id.btnPlay));
	}
}
