package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.collectionview.controller.LoadAt;
import com.briviza.services.portfolio.collectionview.controller.LoadAtTarget;
import com.briviza.services.portfolio.entitlement.EntitlementService;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.signal.collection.ISignalingPagedChunk;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A collection that has no elements yet loads its first chunk over HTTP: CollectionChunks asks the replacement's
 * delivery service for the page holding an element (FindElement), through the EntitlementHelper, which sends the
 * project access ticket since no product of the collection is entitled. A chunk listed first and merged again stays
 * the leading chunk, and the list read back from its serialized form is the collection's own.
 */
public class CollectionChunksTest extends AppTest {

    /** Runs the work off the main thread, as the app's operations do, while the main looper runs. */
    private <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        waitFor("the background work", task::isDone);
        return task.get();
    }

    private static List<String> names(ISignalingPagedChunk chunk) {
        List<String> names = new ArrayList<String>();
        for (CollectionElement element : chunk.getElements()) {
            names.add(element.getContentElement().getName());
        }
        return names;
    }

    @Test
    public void firstChunkOfACollectionLoadsThroughFindElement() throws Exception {
        // As the app starts: the publication, then its top-level view with its first page of elements.
        final Collection top = inBackground(() -> {
            Publication publication = MainApplication.getPublication().getCurrent();
            publication.refresh().waitForCompletion();
            Collection view = (Collection) publication.getTopLevelContent().getContentElement();
            view.refresh().waitForCompletion();
            return view;
        });
        assertEquals(Arrays.asList("home", "more"), names(top.getLeadingChunk()).subList(0, 2));

        // "more" is listed there as a shell: no chunk of its own yet.
        final Collection more = (Collection) top.getLeadingChunk().getElements().get(1).getContentElement();
        assertTrue(more.isShell());
        assertNull(more.getLeadingChunk());

        ISignalingPagedChunk chunk = inBackground(() -> {
            try {
                return more.getChunks().loadAt(new LoadAtTarget(LoadAt.Type.LOAD_VIA_FIND_ELEMENT,
                        new LoadAt.Target(LoadAt.TargetType.ARTICLE, "metered-feature")));
            } catch (Throwable t) {
                throw new Exception(t);
            }
        });

        assertEquals(Arrays.asList("offline", "members-only", "metered-feature"), names(chunk).subList(0, 3));
        assertEquals(chunk, more.getChunks().getLeadingChunk());
        assertNotNull(MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).getProjectAccessTicket());

        // A page initialised while its chunk is already listed first (read back from the database meanwhile) is
        // merged with its neighbours only: it stays the leading chunk, with its elements.
        more.getChunks().mergeChunkIfOverlapped(new PagedChunkUpdater(chunk, ISignalingPagedChunk.LoadMoreOption.INIT));
        assertEquals(chunk, more.getChunks().getLeadingChunk());
        assertEquals(Arrays.asList("offline", "members-only", "metered-feature"), names(chunk).subList(0, 3));

        // Serialized, the unfiltered list keeps only its collection's id, and reads back as that collection's list.
        IChunkList unfiltered = ((FilteredCollection) more).getEdsCollection().getChunks();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(unfiltered);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals(unfiltered.getLeadingChunk(), ((IChunkList) in.readObject()).getLeadingChunk());
        }
    }
}
