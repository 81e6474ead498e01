/*
 * Declares an otherwise empty Fragment that reports its start and stop to ApplicationStateMonitor
 * and stores a Trace handed to it through TraceFieldInterface.
 */
package com.briviza.services.portfolio.placeholder;

import android.support.v4.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/**
 * Fragment used to allow user to browse the sdcard
 */
@Instrumented
public class SdcardBrowserFragment extends Fragment implements TraceFieldInterface {

    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called after the superclass has started; onStop pairs it with activityStopped.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
