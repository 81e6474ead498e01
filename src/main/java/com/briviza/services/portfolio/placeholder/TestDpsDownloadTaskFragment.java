/*
 * Reads a URL from a text field and derives two files from it: a temp file in the internal cache
 * folder, and a destination in the external files folder, or in the internal one when there is no
 * external folder. Both files go to the download manager, with this fragment as the callback. Only
 * the task in _task is current, and starting again or destroying the fragment releases it first.
 * Callbacks from any other task are dropped, and every view update runs on the UI thread only
 * while the fragment is added.
 */
package com.briviza.services.portfolio.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadManager;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTask;
import com.briviza.services.portfolio.downloadmanager.DpsDownloadTaskStatus;
import com.briviza.services.portfolio.downloadmanager.IDpsDownloadTaskResponse;
import com.briviza.services.portfolio.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Debug UI for the download manager: downloads the entered URL into the app's files folder and
 * lets the task be paused, resumed and cancelled, showing its progress and final status.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse {

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DpsDownloadManager _downloadManager;

    private EditText _urlView;
    private TextView _statusView;
    private ProgressBar _progressBar;

    /**
     * Null before the first start, after a failed create and after a release; pause, resume and
     * cancel then do nothing.
     */
    private DpsDownloadTask _task = null;

    public TestDpsDownloadTaskFragment() {
        // The framework recreates fragments through this constructor, so the fragment injects
        // itself.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test_download, container, false);

        _urlView = (EditText) view.findViewById(R.id.test_download_url);
        _statusView = (TextView) view.findViewById(R.id.test_download_status);
        _progressBar = (ProgressBar) view.findViewById(R.id.test_download_progress);

        view.findViewById(R.id.test_download_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        view.findViewById(R.id.test_download_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_task != null) {
                    _task.pause();
                }
            }
        });
        view.findViewById(R.id.test_download_resume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_task != null) {
                    _task.resume();
                    showStatus(_task.getStatus().toString());
                }
            }
        });
        view.findViewById(R.id.test_download_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_task != null) {
                    _task.cancel();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Detaching the last task stops its transfer.
        releaseTask();
        super.onDestroy();
    }

    private void startDownload() {
        // Releasing first means a second press of start never leaves two tasks reporting here,
        // since the old task no longer matches _task in the callbacks.
        releaseTask();
        _progressBar.setProgress(0);

        URL url;
        try {
            // Surrounding spaces are trimmed; text with no known protocol, such as "example",
            // throws MalformedURLException and only the status changes.
            url = new URL(_urlView.getText().toString().trim());
        } catch (MalformedURLException e) {
            showStatus("Invalid URL: " + e.getMessage());
            return;
        }

        // The last path segment names the file: path "/a/b.zip" gives "b.zip", while an empty path
        // or "/" gives an empty name and the fallback "download".
        String fileName = new File(url.getPath()).getName();
        if (fileName.isEmpty()) {
            fileName = "download";
        }
        File directory = getActivity().getExternalFilesDir(null);
        if (directory == null) {
            directory = getActivity().getFilesDir();
        }
        // For "b.zip" the transfer goes to "b.zip.tmp" in the cache folder.
        File tempFile = new File(getActivity().getCacheDir(), fileName + ".tmp");
        File destinationFile = new File(directory, fileName);

        _task = _downloadManager.createDownload(url, tempFile, destinationFile, null, null, null, null, false, this);
        // createDownload can return null, and then no task is kept, so the other buttons stay
        // inert.
        if (_task == null) {
            showStatus("The download could not be created");
        } else {
            DpsLog.d(DpsLogCategory.TEST, "Test download of %s to %s", url, destinationFile);
            _task.start();
            showStatus(_task.getStatus().toString());
        }
    }

    private void releaseTask() {
        if (_task != null) {
            _task.release();
            _task = null;
        }
    }

    /**
     * Download callbacks come on the download thread, so the views are set on the UI thread; the
     * callbacks show only the task that is current.
     */
    private void showStatus(final String status) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check covers a callback before onCreateView has set the views; isAdded
                // covers one after the fragment has left its activity.
                if (_statusView != null && isAdded()) {
                    _statusView.setText(status);
                }
            }
        });
    }

    @Override
    public void onTaskStarted(DpsDownloadTask downloadTask) {
        // Compared by identity, so a late event from a released task is ignored.
        if (downloadTask == _task) {
            showStatus(downloadTask.getStatus().toString());
        }
    }

    @Override
    public void onTaskProgress(final DpsDownloadTask downloadTask, final long currently, final long total) {
        if (downloadTask != _task) {
            return;
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_progressBar != null && isAdded()) {
                    // An unknown total shows an indeterminate bar.
                    _progressBar.setIndeterminate(total <= 0);
                    if (total > 0) {
                        // The product is computed in long before the int cast, so large files do
                        // not overflow: 1,500,000 of 6,000,000 bytes gives 150,000,000 / 6,000,000
                        // = 25.
                        _progressBar.setProgress((int) (currently * 100 / total));
                    }
                    // An unknown total is printed as given, for example 0.
                    _statusView.setText(String.format("%s %d / %d bytes", downloadTask.getStatus(), currently, total));
                }
            }
        });
    }

    @Override
    public void onTaskDone(final DpsDownloadTask downloadTask, final DpsDownloadTaskStatus status, Throwable exception) {
        if (downloadTask != _task) {
            return;
        }
        final String text;
        // An exception decides the text whatever the status; only a success without one shows the
        // destination path.
        if (exception != null) {
            DpsLog.w(DpsLogCategory.TEST, exception, "Test download ended with %s", status);
            text = status + ": " + exception;
        } else if (status == DpsDownloadTaskStatus.SUCCEEDED) {
            text = status + ": " + downloadTask.getDownloadToFile();
        } else {
            text = status.toString();
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_statusView != null && isAdded()) {
                    // Clears an indeterminate bar left by unknown-total progress; only success
                    // moves the bar to 100, other endings keep the last percentage.
                    _progressBar.setIndeterminate(false);
                    if (status == DpsDownloadTaskStatus.SUCCEEDED) {
                        _progressBar.setProgress(100);
                    }
                    _statusView.setText(text);
                }
            }
        });
    }
}
