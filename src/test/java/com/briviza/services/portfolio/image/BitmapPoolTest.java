package com.briviza.services.portfolio.image;

import android.graphics.Bitmap;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.articlemodel.Dimension;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.utils.BitmapUtils;
import com.briviza.services.portfolio.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;

import dagger.ObjectGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * The app's bitmap pool, as BitmapFactory and the PDF renderer use it: a bitmap whose last reference is released is
 * handed out again for a request of its size, and one still referenced (here by the PDF wrapper a renderer makes of
 * it) is not.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
    private static final Dimension PAGE = new Dimension(768, 1024);

    @Test
    public void releasedBitmapIsHandedOutAgainForItsSizeAndAReferencedOneIsNot() {
        // A pool on a device's heap; the emulated heap (16 MB) keeps no page-sized bitmap.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "4096m");
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        BitmapPool pool = new BitmapPool(graph.get(BitmapUtils.class), graph.get(DeviceUtils.class));

        RefCountedBitmap first = pool.getBitmap(PAGE, Bitmap.Config.ARGB_8888, false);
        Bitmap pixels = first.getBitmap();
        first.release();
        RefCountedBitmap second = pool.getBitmap(PAGE, Bitmap.Config.ARGB_8888, false);
        assertSame(pixels, second.getBitmap());

        RefCountedPdfBitmap pdf = second.toPdf();
        second.release();
        assertNotSame(pixels, pool.getBitmap(PAGE, Bitmap.Config.ARGB_8888, false).getBitmap());

        pdf.release();
        assertNotSame(pixels, pool.getBitmap(new Dimension(96, 128), Bitmap.Config.ARGB_8888, false).getBitmap());
        assertSame(pixels, pool.getBitmap(PAGE, Bitmap.Config.ARGB_8888, false).getBitmap());
    }

    @Test
    public void imageAlreadyOfTheTargetSizeIsDecodedUsable() {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // As for the pinning notification's large icon: the photo (320 x 200) needs no scaling.
        File photo = new File("stubs/server/data/" + graph.get(SettingsService.class).getProjectId() + "/article/welcome/images/photo.png");
        Bitmap decoded = graph.get(BitmapFactory.class).decodeFileWithoutBitmapPool(photo, 320, 200);
        assertEquals(200, decoded.getHeight());
        assertFalse(decoded.isRecycled());
    }
}
