package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.factory.EntityFactory;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * Test data and loading for the model tests: entities written into a copy of the services' sample data, and content
 * loaded by name as the app loads it. The loading calls block, so they run off the main thread.
 */
public final class ContentLoader {

    private ContentLoader() {
    }

    /** Writes &lt;type&gt;/&lt;name&gt;.json into the project folder of the served data. */
    public static File writeEntity(File project, String type, String name, String json) throws Exception {
        File file = new File(new File(project, type), name + ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return new File(file.getParentFile(), name);
    }

    /** Writes articles with an index page each, and a view listing them. */
    public static void writeArticleView(File project, String view, String... articles) throws Exception {
        StringBuilder elements = new StringBuilder();
        for (String name : articles) {
            File folder = writeEntity(project, "article", name, "{\"title\": \"" + name + "\", \"version\": \"1\"}");
            folder.mkdirs();
            Files.write(new File(folder, "index.html").toPath(), "<html><body>Story</body></html>".getBytes(StandardCharsets.UTF_8));
            elements.append(elements.length() == 0 ? "" : ", ")
                    .append("{\"entityType\": \"article\", \"entityName\": \"").append(name).append("\", \"cardTemplate\": \"small\"}");
        }
        writeEntity(project, "view", view, "{\"title\": \"" + view + "\", \"version\": \"1\", \"layout\": \"grid\", \"elements\": [" + elements + "]}");
    }

    /** Loads a view by its name alone: a shell from the factory, refreshed. */
    public static UnversionedReference<FilteredCollection> loadView(String name) throws Exception {
        // Names become hrefs through the publication's getEntity link.
        Publication publication = MainApplication.getPublication().getCurrent();
        if (publication.isShell()) {
            waitForState(publication.refresh(), OperationState.COMPLETED);
        }
        EntityFactory factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        FilteredCollection shell = factory.getOrCreateFilteredCollection(name);
        waitForState(shell.refresh(), OperationState.COMPLETED);
        return factory.getOrCreateUnversionedReference(shell.getEntityId(), null);
    }

    /** The element of the collection's first page whose content has the name. */
    public static CollectionElement element(Collection collection, String name) {
        for (CollectionElement element : collection.getLeadingChunk().getElements()) {
            if (name.equals(element.getContentElement().getName())) {
                return element;
            }
        }
        throw new AssertionError("No element " + name + " in " + collection);
    }

    public static void waitForState(Operation<?> operation, OperationState state) throws Exception {
        operation.waitForCompletion();
        assertEquals(String.valueOf(operation.getThrowable()), state, operation.getState());
    }
}
