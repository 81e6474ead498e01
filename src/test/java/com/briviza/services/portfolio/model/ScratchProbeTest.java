package com.briviza.services.portfolio.model;

import com.briviza.services.portfolio.AppTest;
import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.model.joins.UnversionedReference;
import com.briviza.services.portfolio.persistence.ApplicationOpenHelper;

import org.junit.Test;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ScratchProbeTest extends AppTest {
    <T> T background(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<T>(work);
        new Thread(task).start();
        waitFor("background work", task::isDone);
        return task.get();
    }

    private void p() throws Exception {
        String s = background(() -> {
            ApplicationOpenHelper h = MainApplication.getApplication().getApplicationGraph().get(ApplicationOpenHelper.class);
            return "helper " + System.identityHashCode(h) + " path " + h.getWritableDatabase().getPath()
                + " row " + UnversionedReference.getDao().queryForId("urn:5a1e0c3b-7d2f-4c8e-9b61-0f3d2a4c5e71")
                + " pub " + MainApplication.getPublication() + " cur " + MainApplication.getPublication().getCurrent();
        });
        System.out.println("PROBE " + s);
    }
    @Test public void a() throws Exception { p(); }
    @Test public void b() throws Exception { p(); }
}
