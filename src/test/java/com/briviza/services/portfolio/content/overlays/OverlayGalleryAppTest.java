package com.briviza.services.portfolio.content.overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.briviza.services.portfolio.ArticleAppTest;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.collectionview.view.SplashScreenView;

/**
 * Base of the tests that open the fit-to-screen article "overlay-gallery" (sample data) from its card and act on its
 * overlays.
 */
public abstract class OverlayGalleryAppTest extends ArticleAppTest {

    protected CollectionActivity _activity;
    protected ViewGroup _article;

    protected void openGallery() {
        _activity = openArticle("Overlays");
        _article = focusView(_activity);
        // The page waits for all of its overlays, the web overlay too, whose page the engine reports loaded.
        loadPage(_article);
        final SplashScreenView splash = find(_article, SplashScreenView.class);
        waitFor("the first page shown", () -> !splash.isShown() && overlay("button1").isShown());
    }

    protected View overlay(String id) {
        for (IOverlayView view : findAll(_article, IOverlayView.class)) {
            if (id.equals(view.getData().id)) {
                return view.getView();
            }
        }
        return null;
    }

    protected int centrePixel(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
