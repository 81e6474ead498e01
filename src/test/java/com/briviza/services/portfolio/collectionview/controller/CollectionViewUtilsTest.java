/*
 * Tests of CollectionViewUtils, taken from the application graph. navTo wraps a URI in a VIEW
 * intent and returns getNavToFromIntent's result; a null result means no link. The last test
 * checks that a saved load position pointing at a missing element falls back to the publication's
 * top-level content.
 */
package com.briviza.services.portfolio.collectionview.controller;

import android.content.Intent;
import android.net.Uri;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.joins.CollectionElement;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rule that turns a VIEW intent's entity and view references into the navto link the main screen follows: only a
 * dps.* scheme, only references into this project, an article for entityRef and a view for viewRef, versions dropped.
 */
public class CollectionViewUtilsTest extends AppTest {

    /**
     * The prefix every reference to this project carries; a reference to another project yields no
     * link.
     */
    private static final String PROJECT = "publication/5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71";

    private static String navTo(String uri) {
        final CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);
        return utils.getNavToFromIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void referencesOfThisProjectBecomeNavtoLinks() {
        assertEquals("navto://article/welcome", navTo("dps.portfolio://open?entityRef=" + PROJECT + "/article/welcome"));
        assertEquals("navto://collection/more/article/members-only", navTo("dps.portfolio://open?viewRef=" + PROJECT
                + "/view/more;version=2&entityRef=" + PROJECT + "/article/members-only;version=1"));
        assertEquals("navto://collection/more", navTo("dps.portfolio://open?viewRef=" + PROJECT + "/view/more"));
    }

    @Test
    public void otherReferencesAreIgnored() {
        assertNull(navTo("dps.portfolio://open?entityRef=publication/another-project/article/welcome"));
        // An entityRef to a view, a scheme other than dps.*, and a URI with no reference all give
        // null.
        assertNull(navTo("dps.portfolio://open?entityRef=" + PROJECT + "/view/more"));
        assertNull(navTo("https://www.example.com/open?entityRef=" + PROJECT + "/article/welcome"));
        assertNull(navTo("dps.portfolio://open"));
    }

    @Test
    public void aSavedElementThatIsGoneOpensTheTopLevelContent() {
        // The main screen is opened first, because the assertion reads
        // MainApplication.getPublication().getCurrent().
        openMainScreen();
        final CollectionViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(CollectionViewUtils.class);
        // 999999 is used as an element id that the sample data lacks, so resolving it falls back
        // to the top-level content.
        final CollectionElement element = utils.getCollectionElementFromLoadAt(new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, 999999));
        assertEquals(MainApplication.getPublication().getCurrent().getTopLevelContent().getId(), element.getId());
    }
}
