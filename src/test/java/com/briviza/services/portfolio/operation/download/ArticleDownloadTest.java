/*
 * Runs an article's update-and-download operation list against a copy of the sample data, served
 * by the services server, and checks the installed files, the progress reports, a failure, and
 * pausing, resuming and cancelling. serveArticles must run first, since it sets _project, which
 * downloadList, article, articleFolder and serveSlowly all read. Files written under the served
 * project change what the server hands out. SlowLink throttles the server's replies so a large
 * file is still in flight long enough to watch or interrupt it.
 */
package com.briviza.services.portfolio.operation.download;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.configuration.SettingsService;
import com.briviza.services.portfolio.ViewerExceptionCode;
import com.briviza.services.portfolio.model.Article;
import com.briviza.services.portfolio.model.Collection;
import com.briviza.services.portfolio.model.ContentLoader;
import com.briviza.services.portfolio.model.joins.CollectionElement;
import com.briviza.services.portfolio.operation.Operation;
import com.briviza.services.portfolio.operation.OperationFactory;
import com.briviza.services.portfolio.operation.OperationList;
import com.briviza.services.portfolio.operation.OperationProgress;
import com.briviza.services.portfolio.operation.OperationState;
import com.briviza.services.portfolio.operation.exceptions.DistributionException;

import org.junit.Test;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import dagger.ObjectGraph;
import server.ServicesServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * An article's files come down as the article view asks for them: the list updates the article, downloads its
 * manifest and files into the article's root and parses it, reporting progress; a file the server does not have
 * fails it; and the list can be paused, resumed and cancelled while a file is on its way.
 */
public class ArticleDownloadTest extends AppTest {

    /**
     * At 16 KB every 50 ms, 1 MiB is 64 chunks, so about 3.2 seconds, which leaves time to pause
     * or cancel partway.
     */
    private static final int LARGE_FILE_BYTES = 1024 * 1024;

    private final ObjectGraph _graph = MainApplication.getApplication().getApplicationGraph();
    /**
     * Null until serveArticles sets it to the project folder inside the served data copy.
     */
    private File _project;

    /**
     * Seeding Random with the length makes the content repeatable: two calls with the same length
     * give the same bytes, as the two media.bin files rely on.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /** Serves a copy of the sample data with a view "downloads" of the given articles, each with an index page. */
    private void serveArticles(String... names) throws Exception {
        // The served project is the data copy's subfolder named after the project id.
        _project = new File(serveDataCopy(), _graph.get(SettingsService.class).getProjectId());
        ContentLoader.writeArticleView(_project, "downloads", names);
    }

    /**
     * The article's folder on the served side, so a file written here is one the server will
     * deliver.
     */
    private File articleFolder(String name) {
        return new File(new File(_project, "article"), name);
    }

    /** The list the article view starts for an article of the "downloads" view, not started yet. */
    private OperationList downloadList(String name) throws Exception {
        // The list is only created here; callers start it, either through runToEnd or by hand.
        return callInBackground(() -> {
            Collection downloads = ContentLoader.loadView("downloads").getCurrent();
            CollectionElement element = ContentLoader.element(downloads, name);
            return _graph.get(OperationFactory.class).createDynamicContentUpdateAndDownloadOperationList(
                    downloads, element, (Article) element.getContentElement(), false);
        });
    }

    /** The article of the "downloads" view, as the app finds it. */
    private Article article(String name) throws Exception {
        return (Article) callInBackground(() -> ContentLoader.element(ContentLoader.loadView("downloads").getCurrent(), name).getContentElement());
    }

    /**
     * Records each non-null progress value. The list is synchronized because the signal's
     * listeners may run on threads other than the test's. The test later expects some value
     * strictly between 0 and 1.
     */
    private List<Double> recordProgress(Operation<OperationProgress> operation) {
        final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());
        operation.getProgressSignal().add(keep(op -> {
            if (op.getProgress() != null) {
                progress.add(op.getProgress().getProgressPercent());
            }
        }));
        return progress;
    }

    /**
     * The services answer through a slow link from now on, so a large file takes a while and its progress is seen
     * (the progress signal reads the operation's progress when it runs, which may be after the file is done).
     */
    private SlowLink serveSlowly() throws IOException {
        // The current server is stopped and a new one is started on a free port (port 0) over the
        // same data copy. The link then listens on SERVICES_PORT and forwards each connection to
        // that new port, so requests to SERVICES_PORT go through the throttled path.
        _server.stop();
        _server = new ServicesServer(_project.getParentFile());
        _server.start(0);
        return new SlowLink(SERVICES_PORT, _server.getPort());
    }

    /**
     * Starts the operation off the test thread and blocks until it reaches the given state.
     */
    private void runToEnd(Operation<?> operation, OperationState state) throws Exception {
        callInBackground(() -> {
            operation.start();
            ContentLoader.waitForState(operation, state);
            return null;
        });
    }

    @Test
    public void articleFilesComeDownIntoItsRootWithProgress() throws Exception {
        serveArticles("report");
        // A 200 KB file is about 13 throttled chunks, roughly 0.65 seconds, so at least one
        // intermediate progress value should be seen.
        byte[] data = bytes(200 * 1024);
        Files.write(new File(articleFolder("report"), "data.bin").toPath(), data);
        try (SlowLink link = serveSlowly()) {
            OperationList list = downloadList("report");
            List<Double> progress = recordProgress(list);

            runToEnd(list, OperationState.COMPLETED);

            Article report = article("report");
            assertTrue(report.isInstalled());
            assertArrayEquals(data, Files.readAllBytes(new File(report.getRoot(), "data.bin").toPath()));
            assertTrue(new File(report.getRoot(), "index.html").isFile());
            // The message prints every recorded value if no value falls strictly between 0 and 1.
            assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 1));
        }
    }

    @Test
    public void fileMissingOnTheServerFailsTheDownload() throws Exception {
        // The article's folder is served as is, apart from the manifest written below.
        serveArticles("broken");
        // The article's own manifest names a file the server does not have.
        File folder = articleFolder("broken");
        byte[] index = Files.readAllBytes(new File(folder, "index.html").toPath());
        // BigInteger(1, digest) treats the digest as positive, and %032x pads to 32 hex digits, so
        // leading zero bytes still appear. The index entry then matches the real file, and only
        // missing.css can fail.
        String md5 = String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(index)));
        Files.write(new File(folder, "manifest.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<manifest version=\"2.0\" dateModified=\"2020-01-01T00:00:00Z\">\n"
                + "  <index type=\"text/html\" href=\"index.html\"/>\n  <resources>\n"
                + "    <resource href=\"index.html\" type=\"text/html\" length=\"" + index.length + "\" md5=\"" + md5 + "\"/>\n"
                + "    <resource href=\"missing.css\" type=\"text/css\" length=\"10\" md5=\"00000000000000000000000000000000\"/>\n"
                + "  </resources>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
        OperationList list = downloadList("broken");

        runToEnd(list, OperationState.FAILED);

        // The message shows the actual throwable if it is not a DistributionException.
        assertTrue(String.valueOf(list.getThrowable()), list.getThrowable() instanceof DistributionException);
        assertEquals(ViewerExceptionCode.NOT_FOUND, ((DistributionException) list.getThrowable()).getErrorCode());
        // The failed download is reported to the logging service.
        waitFor("the download error event", () -> {
            // Polls the server's logged events until any one of them has a value equal to
            // "ArticleDownloadError".
            for (Map<String, String> event : _server.getLoggedEvents()) {
                if (event.values().contains("ArticleDownloadError")) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void listPausesAndResumesMidFileAndACancelledListStops() throws Exception {
        // Two articles, one for pause and resume and one for cancel, so the cancelled download
        // cannot reuse the first one's files.
        serveArticles("report", "brief");
        byte[] data = bytes(LARGE_FILE_BYTES);
        Files.write(new File(articleFolder("report"), "media.bin").toPath(), data);
        Files.write(new File(articleFolder("brief"), "media.bin").toPath(), data);
        try (SlowLink link = serveSlowly()) {
            OperationList list = downloadList("report");
            Article report = article("report");
            // A file is written into the article's temporary root until it is whole.
            File partial = new File(report.getTempRoot(), "media.bin");
            // Started without waiting, so the test can act while media.bin is still arriving.
            callInBackground(() -> {
                list.start();
                return null;
            });
            waitFor("part of the large file", () -> partial.length() > 0);

            assertTrue(list.pause());
            assertEquals(OperationState.PAUSED, list.getState());
            // The first wait lets any chunk already in flight land. The file size is then read and
            // must not change over the next second.
            idle(500);
            long pausedAt = partial.length();
            idle(1000);
            assertEquals("nothing comes while paused", pausedAt, partial.length());
            // A size below the full file shows the pause took effect partway through the file.
            assertTrue(pausedAt < LARGE_FILE_BYTES);

            assertTrue(list.resume());
            callInBackground(() -> {
                ContentLoader.waitForState(list, OperationState.COMPLETED);
                return null;
            });
            // After resuming, the whole file must reach the article's final root byte for byte.
            assertArrayEquals(data, Files.readAllBytes(new File(report.getRoot(), "media.bin").toPath()));

            OperationList cancelled = downloadList("brief");
            Article brief = article("brief");
            callInBackground(() -> {
                cancelled.start();
                return null;
            });
            waitFor("part of the other large file", () -> new File(brief.getTempRoot(), "media.bin").length() > 0);
            // Cancelled while part of the file is still in the temporary root.
            assertTrue(cancelled.cancel());
            callInBackground(() -> {
                ContentLoader.waitForState(cancelled, OperationState.CANCELLED);
                return null;
            });
            assertFalse(brief.isInstalled());
            // A cancelled list installs nothing and moves nothing into the final root.
            assertFalse(new File(brief.getRoot(), "media.bin").exists());
        }
    }

    /**
     * Forwards a local port to the services, passing their answers on at about 320 KB a second, as a slow network
     * would.
     */
    private static class SlowLink implements Closeable {
        private final ServerSocket _socket;
        /**
         * Holds both sockets of every forwarded connection so close can shut them all. The accept
         * thread adds to it while close reads it, hence the synchronized list and the lock in
         * close.
         */
        private final List<Socket> _connections = Collections.synchronizedList(new ArrayList<Socket>());

        /**
         * Listens on loopback with a backlog of 50. For each client it opens a socket to the
         * services and starts two pumps: requests pass unthrottled, and replies wait 50 ms after
         * each write of up to 16 KB. The loop ends when close closes the listener and accept
         * throws. The thread is a daemon so it never keeps the JVM running.
         */
        SlowLink(int port, final int servicesPort) throws IOException {
            _socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = _socket.accept();
                        Socket services = new Socket(InetAddress.getLoopbackAddress(), servicesPort);
                        _connections.add(client);
                        _connections.add(services);
                        pump(client.getInputStream(), services, 0);
                        pump(services.getInputStream(), client, 50);
                    }
                } catch (IOException e) {
                    // closed
                }
            }, "slow-link");
            accept.setDaemon(true);
            accept.start();
        }

        /**
         * Copies until end of stream, then shuts down only the output side. The peer sees the end
         * of data while the other direction keeps flowing. A pause of 0 means no throttling.
         */
        private static void pump(final InputStream in, final Socket to, final long pauseMillis) {
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[16 * 1024];
                try {
                    OutputStream out = to.getOutputStream();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        out.flush();
                        Thread.sleep(pauseMillis);
                    }
                    to.shutdownOutput();
                } catch (IOException | InterruptedException e) {
                    // closed
                }
            }, "slow-link-pump");
            pump.setDaemon(true);
            pump.start();
        }

        @Override
        public void close() throws IOException {
            // The listener is closed first so the accept loop stops taking connections. Closing
            // each socket then makes the blocked pumps throw and exit.
            _socket.close();
            synchronized (_connections) {
                for (Socket connection : _connections) {
                    connection.close();
                }
            }
        }
    }
}
