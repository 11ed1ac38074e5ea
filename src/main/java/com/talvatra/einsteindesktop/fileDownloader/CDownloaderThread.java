/*
 * A worker thread that takes download tasks one at a time from a priority queue, fetches each over
 * HTTP into app-private storage or a directory path, and reports start, progress, pause and end as
 * Android Messages to a handler. The run loop calls downloadFileFromServer in a retry loop, then
 * either re-queues a paused, unfinished task so it can resume, or reports the end. Resuming sends
 * a Range header based on the local file length, but only when the server's last-modified time
 * matches the stored one. Other callers reach the loop through the queue and the volatile
 * isDownloading and bInterruptMoveToNextDownload flags, and _cancel stops it.
 */
package com.talvatra.einsteindesktop.fileDownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;

import com.talvatra.einsteindesktop.utils.CDownloadPriorityQue;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CDownloaderThread extends Thread {
    /**
     * Attempts allowed without progress; the retry loop resets its counter whenever an attempt
     * advances the byte count, so a download that keeps progressing can retry without limit.
     */
    private static final int DOWNLOAD_RETRY_ATTEMPTS = 3;
    private static final int READ_TIME_OUT_MILLIS = 10000;
    /**
     * Progress messages are sent only when more than this many milliseconds have passed since the
     * last one sent.
     */
    private static final int MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS = 300;
    // HTTP 416 Range Not Satisfiable (no constant in HttpURLConnection)
    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

    /**
     * Filled by addDownloadToQ and drained by the blocking take in run.
     */
    private CDownloadPriorityQue fileToDownloadQ = new CDownloadPriorityQue();
    private boolean quit = false;
    private Context context;
    /**
     * Incremented only when addDownloadToQ actually inserts, which includes re-queued paused
     * tasks, so it counts insertions rather than distinct files.
     */
    int totalAddedToQCount = 0;
    private volatile boolean isDownloading = false;
    /**
     * Set by interruptCurrentDownload; the read loop checks it after every read and stops, and run
     * clears it after each task.
     */
    private volatile boolean bInterruptMoveToNextDownload = false;
    // True when the last read loop stopped for a pause before reaching the end of the stream.
    private boolean mReadStoppedEarly = false;
    NotificationManager notificationManager;
    CDownloadHandlerParams mHandlerParams;
    /**
     * One 4 KB buffer reused for every read of every download.
     */
    private byte[] data = new byte[4096];
    private String mThreadTag;


    public CDownloaderThread(Context context, CDownloadHandlerParams params, String threadTag) {
        this.context = context;
        this.mHandlerParams = params;
        this.mThreadTag = threadTag;
        this.setName("downloader thread");
    }

    public String toString() {
        return super.toString() + " " + mThreadTag;
    }

    public void run() {
        super.run();
        CDownloadFileParams task = null;

        while (!quit) {

            try {
                // Blocks until a task is available; the interrupt sent by _cancel ends the thread
                // here.
                task = fileToDownloadQ.take();
                Utils.Log_network_warning(context,"processing download of: " + task.getFileNameAfterDownload()+ " priority:" + task.getPriority());
            } catch (InterruptedException e) {
                e.printStackTrace();
                quit = true;
                return;
            }

            //start downloading the file
            isDownloading = true;
            String errorDesc = null;
            for (int i = 0; i < DOWNLOAD_RETRY_ATTEMPTS; i++) {
                // Progress is measured by comparing the task's byte counter before and after the
                // attempt, for example 0 then 600 bytes.
                long totalBytesReadBeforeDownload = task.getTotalBytesDownloaded();
                errorDesc = downloadFileFromServer(this.context, this, task);
                if (errorDesc == null) break;//all ok- we are done!
                long totalBytesReadAfterDownload = task.getTotalBytesDownloaded();
                boolean madeProgress = (totalBytesReadBeforeDownload != totalBytesReadAfterDownload);
                if (madeProgress) {//error had happened but we made some progress. reset retry attempts
                    // The loop's increment follows, so i becomes 1 and only two more failures
                    // without progress are tried after a reset, not three.
                    i = 0;
                    Utils.Log_network_warning(context,"failed to download- progress made! (resetting retry attempts and retring): " + task.getDownloadUrl() + " reason: " + errorDesc);
                } else{
                    Utils.Log_network_warning(context,"failed to download- no progress made... (retring): " + task.getDownloadUrl() + " reason: " + errorDesc);
                }
            }
            isDownloading = false;

            //if we paused this download - we are interested in moving to the next one
            boolean isDownloadFullyDone = ((task.getFileExpectedSize() <= 0 && !mReadStoppedEarly) ||task.getFileExpectedSize() == task.getTotalBytesDownloaded());
            // Only a paused download that is not yet complete is re-queued; a pause that arrives
            // after the last byte falls through and is reported as ended.
            if ((bInterruptMoveToNextDownload == true) && (isDownloadFullyDone == false)) {
                DownloadPaused(task);
                bInterruptMoveToNextDownload = false;
                //move us to the end of the Q - but so that we will download from where we have stopped
                task.setForceDownloadFromScratch(false);
                task.setTopPriority(false);
                addDownloadToQ(task);
                continue;
            }
            //otherwise- all was complete, report download complete to the observer (one that asked for download)
            bInterruptMoveToNextDownload = false;
            boolean downloadSuccess = (errorDesc == null);
            if ((downloadSuccess == false)){
                Utils.Log_network_warning(context,"failed to download: " + task.getDownloadUrl() + " reason: " + errorDesc);
            }
            DownloadEnded(task, downloadSuccess);
        }

        Utils.Log_network_warning(context,"download thread stopped");
    }

    /**
     * Returns whether any task is waiting; the pause flag is set only when a download is also in
     * progress, so with nothing downloading it returns true without interrupting anything.
     */
    public boolean interruptCurrentDownload() {//return true means we should move to the next....

        boolean shouldMoveToNextDownload = (fileToDownloadQ.size() > 0);
        if ((isDownloading) && (shouldMoveToNextDownload)) {
            bInterruptMoveToNextDownload = true;
            return true;
        }
        return shouldMoveToNextDownload;
    }

    //=================================================================/
    //--           funct to publish download progress               --
    //                          --> handler
    //=================================================================/
    public void PublishProgress(CDownloadFileParams task){

        // msg.obj is the same task object that the download thread keeps updating, so the handler
        // reads its live values rather than a snapshot.
        if ((mHandlerParams != null) && (mHandlerParams.msgHandler != null)) {
            Message msg = Message.obtain();
            msg.what = mHandlerParams.msg_downloadProgressId;
            msg.obj = task;
            mHandlerParams.msgHandler.sendMessage(msg);
        }
    }
    //=================================================================/
    //--            funct to publish download started               --
    //                          --> handler
    //=================================================================/
    public void DownloadStarted(CDownloadFileParams task){
        Utils.Log_network_warning(context,"download of " + task.getDownloadUrl() + " started on " + this);

        if ((mHandlerParams != null) && (mHandlerParams.msgHandler != null)) {
            Message msg = Message.obtain();
            msg.what = mHandlerParams.msg_downloadStartedId;
            msg.obj = task;
            mHandlerParams.msgHandler.sendMessage(msg);
        }
    }
    public void DownloadPaused(CDownloadFileParams task){
        Utils.Log_network_warning(context,"download of " + task.getDownloadUrl() + " started on " + this);

        if ((mHandlerParams != null) && (mHandlerParams.msgHandler != null)) {
            Message msg = Message.obtain();
            msg.what = mHandlerParams.msg_downloadPaused;
            msg.obj = task;
            mHandlerParams.msgHandler.sendMessage(msg);
        }
    }
    //=================================================================/
    //--            funct to publish download ended               --
    //                          --> handler
    //=================================================================/
    public void DownloadEnded(CDownloadFileParams task, boolean downloadSuccess){

        if ((mHandlerParams != null) && (mHandlerParams.msgHandler != null)) {
            Message msg = Message.obtain();
            msg.what = mHandlerParams.msg_downloadEndedId;
            // arg1 carries the outcome: 1 for success, 0 for failure.
            msg.arg1 = downloadSuccess ? 1 : 0;
            msg.obj = task;
            mHandlerParams.msgHandler.sendMessage(msg);

        }
    }
    //=================================================================/
    //--              funct to add download to download              --
    //--                         q --> downloadThread                --
    //=================================================================/
    synchronized void addDownloadToQ(CDownloadFileParams task) {
        Utils.Log_network_warning(context,"addDownloadToQ --> " + task.getFileNameAfterDownload());
        // Uses the queue's contains, so a task that is already queued is neither added again nor
        // counted.
        if (fileToDownloadQ.contains(task) == false) {
            totalAddedToQCount++;
            fileToDownloadQ.add(task);
        }
    }
    //=================================================================/
    //--              funct to rem download to download              --
    //--                         q --> downloadThread                --
    //--                return true if we have removed an existing    --
    //--                vallue                                       --
    //=================================================================/
    synchronized boolean removeDownloadFromQ(CDownloadFileParams task) {
       return fileToDownloadQ.remove(task);
    }
    //=================================================================/
    //--           funct to return number of pending downloads       --
    //=================================================================/
    int getPendingDownloadCount() {
        return fileToDownloadQ.size();
    }
    //=================================================================/
    //--                funct to return downloads added to q         --
    //=================================================================/
    int getDownloadsAddedToQCount() {
        Utils.Log_network_warning(context,"getDownloadsAddedToQCount: " + totalAddedToQCount);
        return totalAddedToQCount;
    }
    //=================================================================/
    //--                           stopping everything               --
    //=================================================================/
    void _cancel() {
        // The order matters: quit stops further loop passes, clearing drops pending tasks, and the
        // interrupt wakes a thread blocked in take so it can return.
        quit = true;
        fileToDownloadQ.clear();
        this.interrupt();
    }

    boolean isRunning() {
        return !quit;
    }



    /**
     * Returns null on any open failure, which the caller turns into an error string. With no path,
     * the file goes to app-internal storage, where MODE_APPEND resumes and MODE_PRIVATE truncates.
     * With a path, missing directories are created and FileOutputStream's append flag picks the
     * same behaviour.
     */
    private OutputStream openFileOutputStream(String filePathOnExStorage, String fileName, boolean openToAppend) {
        OutputStream fileOutputStream = null;
        if (filePathOnExStorage == null) {
            if (openToAppend == true) {
                try {
                    fileOutputStream = context.openFileOutput(fileName, Context.MODE_APPEND);
                } catch (FileNotFoundException e) {
                    return null;
                }
            } else {
                try {
                    fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        } else {
            // Ensures the file name joins as a child, for example "dir" plus "a.bin" becomes
            // "dir/a.bin".
            if (filePathOnExStorage.endsWith(File.separator) == false) {
                filePathOnExStorage = filePathOnExStorage + File.separator;
            }
            File dirs = new File(filePathOnExStorage);
            if (dirs.exists() == false) {
                dirs.mkdirs();
            }
            try {
                fileOutputStream = new FileOutputStream(filePathOnExStorage + fileName, openToAppend);
            } catch (FileNotFoundException e) {
                Utils.Log_network_warning(context,e.getLocalizedMessage());
                return null;
            }
        }

        return fileOutputStream;
    }

    /**
     * getLastModified returns 0 when the server sends no Last-Modified header, so a task whose
     * stored value is also 0 counts as resumable.
     */
    private boolean isDownloadFromScratch(CDownloadFileParams task, HttpURLConnection urlConnection) {
        if (task.isForceDownloadFromScratch()) return true;

        if (task.getLastModOnDownloadServer() != urlConnection.getLastModified()) {
            Utils.Log_network_warning(context,"file " + task.getFileNameAfterDownload() + " has different mod date than download server - should download from scratch");
            return true;
        }
        Utils.Log_network_warning(context,"file " + task.getFileNameAfterDownload() + " has same mod date than download server - should download bytes left");
        return false;
    }
    /**
     * Returns null when the whole stream was read and closed, otherwise a description of the
     * failure for the retry loop in run.
     */
    private String downloadFileFromServer(Context context, CDownloaderThread caller, CDownloadFileParams task)  {

        String ret = null;
        // Reset per attempt so a pause from an earlier attempt does not affect this attempt's
        // completeness test.
        mReadStoppedEarly = false;
        String urlToDownload = task.getDownloadUrl();
        String urlToDownloadFileName = task.getFileNameAfterDownload();
        String filePathOnExStorage = task.getFilePathOnSdCard();

        Utils.Log_network_warning(context,"downloadFileFromServer started. url:" + urlToDownload + " filePathOnExStorage: " + filePathOnExStorage + " fileName: " + urlToDownloadFileName );

        // Only spaces are encoded; other characters are passed to URL unchanged.
        urlToDownload = urlToDownload.replaceAll(" ", "%20");
        HttpURLConnection urlConnection = null;

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            URL url = new URL(urlToDownload);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
            urlConnection.connect();

            // This first request has no Range header, so the content length is the full file size
            // (or -1 if unknown), which run compares with the cumulative counter.
            task.setFileExpectedSize(urlConnection.getContentLength());

            boolean downloadFromScratch = isDownloadFromScratch(task, urlConnection);
            boolean openToAppend = !downloadFromScratch;
            if(downloadFromScratch){
                task.setTotalBytesDownloaded(0);
            }else {
                // Reconnects asking for the bytes after the local file, for example 600 local
                // bytes gives "bytes=600-" and, on a 206 reply, appending with the counter
                // starting at 600.
                urlConnection.disconnect();
                //let's obey HTTP 1.1 RANGE rules and download from total_read_length -> end of existing file..
                long currentLocalFileLength = Utils.getFileLength(context, filePathOnExStorage, urlToDownloadFileName);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
                urlConnection.setRequestProperty("Range", "bytes=" + currentLocalFileLength + "-");
                urlConnection.connect();
                int response = urlConnection.getResponseCode();
                // 416 is returned, for example, when the local file is already as long as the
                // server's copy; the whole file is then fetched again and overwritten.
                if(response == HTTP_RANGE_NOT_SATISFIABLE){//range header is wrong, let's try again- without "range"
                    urlConnection.disconnect();
                    openToAppend = false;
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
                    urlConnection.connect();
                    task.setTotalBytesDownloaded(0);
                }else if (response == HttpURLConnection.HTTP_OK){
                    // The whole file is sent despite the range, so it is rewritten from the start.
                    openToAppend = false;
                    task.setTotalBytesDownloaded(0);
                }else{
                    // The counter is set to the local length for a 206 reply and for any other
                    // code, but any code besides 200 and 206 is rejected just below.
                    task.setTotalBytesDownloaded(currentLocalFileLength);
                }
            }

            if (urlConnection == null) {
                ret = "Error";
                return ret;
            }

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK &&
                    urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL ){
                Utils.Log_network_warning(context,"download file from server failed: response code:" + urlConnection.getResponseCode() + " url: " + urlToDownload);
                ret = "Server returned HTTP " + urlConnection.getResponseCode() + " " + urlConnection.getResponseMessage();
                urlConnection.disconnect();
                urlConnection = null;
                return ret;
            }


            // Stored so the next attempt's isDownloadFromScratch can tell whether the server copy
            // changed.
            task.setLastModDateOnDownloadServer(urlConnection.getLastModified());

            // downloading the file
            if(null != caller){
                caller.DownloadStarted(task);
            }

            long lastProgressReportSent = 0;
            // The file is opened only after the response code is accepted, so a rejected reply
            // never truncates the existing local file.
            OutputStream fileOutputStream = openFileOutputStream(filePathOnExStorage, urlToDownloadFileName, openToAppend);
            if (fileOutputStream == null) {
                ret = "Failed to open file " + urlToDownloadFileName;
                return ret;
            }
            outputStream = new BufferedOutputStream(fileOutputStream);
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            int count;
            // read runs before the flag is checked, so a chunk read as a pause arrives is dropped
            // without being written or counted, which keeps the counter equal to the local file
            // length for the next Range request.
            while (((count = inputStream.read(data)) != -1) && (bInterruptMoveToNextDownload == false)) {
                outputStream.write(data, 0, count);
                if (null != caller) {
                    // The counter and progress messages are updated only when a caller is given.
                    task.setTotalBytesDownloaded(task.getTotalBytesDownloaded() + count);
                    long nowTime = System.currentTimeMillis();
                    if (nowTime - lastProgressReportSent > MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS) {
                        caller.PublishProgress(task);
                        lastProgressReportSent = nowTime;
                    }
                }
            }
            // count holds the last read result; anything but -1 means the loop ended on the pause
            // flag.
            mReadStoppedEarly = (count != -1);

            // Sent regardless of the throttle so the handler sees the final byte count.
            caller.PublishProgress(task);

        } catch (Exception e) {
            // Any failure, including a read timeout, becomes the returned error string; the
            // finally block still runs.
            ret = e.toString();
            return ret;
        } finally {
            try {
                // Closing the buffered stream flushes buffered bytes to the file. On the early
                // return paths the result is already fixed, so setting ret here only changes the
                // outcome when the try block finished normally, turning a complete read into a
                // failure that run retries.
                outputStream.close();
            } catch (Exception e) {
                Utils.Log_network_warning(context,"failed to close the output stream");
                ret = e.toString();
            }

            try {
                inputStream.close();
            } catch (Exception e) {
                Utils.Log_network_warning(context,"failed to close the input stream");
            }
            if (null != urlConnection){
                // Disconnects whichever connection is current: the first one, the Range one or the
                // fallback.
                urlConnection.disconnect();
            }
        }

        return ret;
    }


}
