/*
 * Callbacks a caller supplies: started and progress arrive only while the task is DOWNLOADING, and
 * done arrives with every final report.
 */
package com.briviza.services.portfolio.downloadmanager;

public interface IDpsDownloadTaskResponse
{
    public void onTaskStarted(DpsDownloadTask downloadTask);
    public void onTaskProgress(DpsDownloadTask downloadTask, long currently, long total);
    public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable exception);
}
