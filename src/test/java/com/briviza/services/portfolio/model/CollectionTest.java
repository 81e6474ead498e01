/*
 * Loads collections from a served copy of the sample data and checks what the model makes of them.
 * A copy of the home view, served under a new name, is paged through: its cards are placed on the
 * matrix, and the CardAdapter reports each new position. Two views written here check a restricted
 * element being filtered out, and a version change moving through checkForUpdate and update.
 * Loading blocks, so each call runs through callInBackground with ContentLoader. Each test must
 * set _project, the project folder inside the fresh copy, before it writes or copies a view.
 */
package com.briviza.services.portfolio.model;

import android.support.v7.widget.RecyclerView;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.browseview.CardAdapter;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.signal.PropertyChange;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dagger.ObjectGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Collections as the delivery service (the services replacement, on a copy of its sample data) sends them: pages of
 * elements laid out on the card matrix, filtered collections that leave out what the user may not see, and the
 * update check of an unversioned reference.
 */
public class CollectionTest extends AppTest {

    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();
    /**
     * The project id names the project's folder in the served data, and is also the middle part of
     * the entity urns that the restricted map uses.
     */
    private final String _projectId = _graph.get(SettingsService.class).getProjectId();
    private File _project;

    /**
     * Writes into the view folder of _project, so it works only after the test has set _project.
     */
    private void writeView(String name, String json) throws Exception {
        ContentLoader.writeEntity(_project, "view", name, json);
    }

    private static List<String> names(ISignalingPagedChunk chunk) {
        List<String> names = new ArrayList<String>();
        for (CollectionElement element : chunk.getElements()) {
            names.add(element.getContentElement().getName());
        }
        return names;
    }

    /**
     * Lists each card in matrix order as name@row,column, separated by spaces, so that a whole
     * layout can be compared as one string.
     */
    private static String locations(CardMatrix matrix) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < matrix.getCount(); i++) {
            CardMatrix.MatrixIndex location = matrix.get(i).getLocation();
            text.append(matrix.get(i).getContentElement().getName()).append('@').append(location.row).append(',').append(location.column).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void pagesOfElementsAreLaidOutOnTheCardMatrixAndTheAdapterHearsOfEachNewCard() throws Exception {
        _project = new File(serveDataCopy(), _projectId);
        // The copy gives a view with the home view's pages under the name "paged"; its first page
        // still links to a second one, as checked below.
        Files.copy(new File(_project, "view/home.json").toPath(), new File(_project, "view/paged.json").toPath());
        final Collection paged = callInBackground(() -> ContentLoader.loadView("paged").getCurrent());
        final CardMatrix matrix = callInBackground(paged::getMatrix);

        // Two cells a row: "large" covers two rows, "banner" a row, "small" one cell.
        assertEquals(2, matrix.getWidth());
        // With two cells to a row, "welcome" is large and takes rows 0 and 1, so "visit-site"
        // starts at row 2; being a banner it fills that row, which leaves "more" at row 3, column
        // 0.
        assertEquals("welcome@0,0 visit-site@2,0 more@3,0", locations(matrix));

        final List<Integer> inserted = Collections.synchronizedList(new ArrayList<Integer>());
        // Only the matrix, the collection and the thread utilities are passed; the adapter is
        // watched for inserts and is never attached to a view.
        CardAdapter adapter = new CardAdapter(matrix, null, null, paged, _graph.get(ThreadUtils.class), null);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    // Records each inserted position one at a time, so a range of 3 starting at 3
                    // is recorded as 3, 4 and 5.
                    inserted.add(positionStart + i);
                }
            }
        });

        ISignalingPagedChunk chunk = paged.getLeadingChunk();
        // The leading chunk knows the link to its second page before anything more is loaded.
        assertTrue(chunk.getNextPage(), chunk.getNextPage().endsWith("/view/paged/elements?page=2"));
        callInBackground(() -> {
            ContentLoader.waitForState(paged.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT), OperationState.COMPLETED);
            return null;
        });
        // The adapter's inserts come after the load has completed, so the test waits for at least
        // three of them; the idle that follows lets any extra insert arrive before the exact list
        // is checked.
        waitFor("the adapter to hear of the new cards", () -> inserted.size() >= 3);
        idle(100);

        assertEquals(Arrays.asList("welcome", "visit-site", "more", "live-banner", "overlay-gallery", "pdf-document"), names(chunk));
        assertTrue(chunk.isComplete());
        // The next page's cards fill the free cell beside "more" before starting new rows.
        assertEquals("welcome@0,0 visit-site@2,0 more@3,0 live-banner@4,0 overlay-gallery@3,1 pdf-document@5,0", locations(matrix));
        // "pdf-document" at row 5 makes six rows, 0 to 5.
        assertEquals(6, matrix.getHeight());
        // The new cards follow the first page's three cards at positions 0 to 2, so they land at
        // positions 3, 4 and 5.
        assertEquals(Arrays.asList(3, 4, 5), inserted);
        // The adapter lists one item more than the matrix has cards.
        assertEquals(matrix.getCount() + 1, adapter.getItemCount());
    }

    @Test
    public void aPageLoadedBeforeTheFilteredChunkIsReadIsListedOnce() throws Exception {
        _project = new File(serveDataCopy(), _projectId);
        Files.copy(new File(_project, "view/home.json").toPath(), new File(_project, "view/paged.json").toPath());
        final Collection paged = callInBackground(() -> ContentLoader.loadView("paged").getCurrent());
        final ISignalingPagedChunk chunk = paged.getLeadingChunk();
        callInBackground(() -> {
            // This load runs before the matrix or any adapter has read the chunk.
            ContentLoader.waitForState(paged.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT), OperationState.COMPLETED);
            return null;
        });

        // Each of the second page's elements appears once after the first page's three, with no
        // duplicates.
        assertEquals(Arrays.asList("welcome", "visit-site", "more", "live-banner", "overlay-gallery", "pdf-document"), names(chunk));
    }

    @Test
    public void filteredCollectionLeavesOutRestrictedElements() throws Exception {
        _project = new File(serveDataCopy(), _projectId);
        // The restricted map uses the project's urn of the members-only article as a key and gives
        // it the value "members"; the other article has no entry.
        writeView("restricted", "{\"title\": \"Restricted\", \"version\": \"1\", \"layout\": \"grid\","
                + " \"elements\": [{\"entityType\": \"article\", \"entityName\": \"members-only\", \"cardTemplate\": \"small\"},"
                + " {\"entityType\": \"article\", \"entityName\": \"metered-feature\", \"cardTemplate\": \"small\"}],"
                + " \"restrictedCollectionMap\": {\"urn:" + _projectId + ":article:members-only\": \"members\"}}");

        FilteredCollection restricted = callInBackground(() -> ContentLoader.loadView("restricted").getCurrent());

        // The filtered collection leaves out the members-only article, while the collection it
        // wraps still lists both, and the filtered list keeps a single chunk.
        assertEquals(Arrays.asList("metered-feature"), names(restricted.getLeadingChunk()));
        assertEquals(Arrays.asList("members-only", "metered-feature"), names(restricted.getEdsCollection().getLeadingChunk()));
        assertEquals(1, restricted.getChunks().getChunks().size());
    }

    @Test
    public void updateCheckFindsTheNewVersionWhichUpdateMakesCurrent() throws Exception {
        _project = new File(serveDataCopy(), _projectId);
        // The one view body is written twice, with "%s" filled by its version, so that only the
        // version changes between the two writes.
        String view = "{\"title\": \"Versioned\", \"version\": \"%s\", \"layout\": \"grid\","
                + " \"elements\": [{\"entityType\": \"article\", \"entityName\": \"welcome\", \"cardTemplate\": \"large\"}]}";
        writeView("versioned", String.format(view, "1"));
        final UnversionedReference<FilteredCollection> reference = callInBackground(() -> ContentLoader.loadView("versioned"));
        final List<String> changes = Collections.synchronizedList(new ArrayList<String>());
        // Collects the property name of each reported change, in order, so the exact list of
        // changes can be checked after each step.
        reference.getChangedSignal().add(keep(list -> {
            for (PropertyChange<?> change : list) {
                changes.add(change.getPropertyName());
            }
        }));
        assertEquals("1", reference.getCurrent().getVersion());

        // Rewriting the served view does not change the current version; only checkForUpdate
        // fetches the new one.
        writeView("versioned", String.format(view, "2"));
        callInBackground(() -> {
            ContentLoader.waitForState(reference.checkForUpdate(), OperationState.COMPLETED);
            return null;
        });
        assertEquals("2", reference.getLatest().getVersion());
        assertEquals("1", reference.getCurrent().getVersion());
        assertTrue(reference.canUpdate());
        // A check that finds a newer version changes latestVersion alone.
        assertEquals(Arrays.asList("latestVersion"), changes);

        // Checking again finds the same latest version: nothing changes.
        callInBackground(() -> {
            ContentLoader.waitForState(reference.checkForUpdate(), OperationState.COMPLETED);
            return null;
        });
        assertEquals(Arrays.asList("latestVersion"), changes);

        // update makes the latest version current, which fires currentVersion and leaves nothing
        // more to update.
        reference.update(true);
        assertEquals("2", reference.getCurrent().getVersion());
        assertFalse(reference.canUpdate());
        assertEquals(Arrays.asList("latestVersion", "currentVersion"), changes);
    }
}
