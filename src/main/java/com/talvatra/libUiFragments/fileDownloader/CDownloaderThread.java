/*
 * Runs one worker thread that takes queued downloads one at a time and fetches each over HTTP into
 * app-private storage or a given folder. It reports start, progress, pause and end to a handler as
 * Message objects. run blocks on the queue and calls DownloadFileFromServer up to
 * DOWNLOAD_RETRY_ATTEMPTS times per file, then either requeues the file or reports its end. A
 * resume appends to the partial file and sends a Range header starting at the file's current
 * length, unless a restart is forced or the server's Last-Modified has changed.
 * interruptCurrentDownload sets a volatile flag that the read loop checks, so the current file
 * stops and goes back into the queue.
 */
package com.talvatra.libUiFragments.fileDownloader;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;

import com.albeBex.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CDownloaderThread extends Thread {

    /**
     * Holds the handler and message ids; when it or its handler is null, every notify method
     * returns without sending.
     */
    CDownloadHandlerParams mHandlerParams;
    /**
     * A progress message is sent only when more than 300 ms have passed since the last one, plus
     * one final send after the read loop.
     */
    private static final int MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS=300;
    private String mThreadTag;

    private CDownloadPriorityQue fileToDownloadQ = new CDownloadPriorityQue();
    private Context context;
    /**
     * Set by _cancel or by an interrupted take; run's outer loop checks it only between downloads.
     */
    private boolean quit = false;
    NotificationManager notificationManager;
    /**
     * Counts every addDownloadToQ call, including requeues of paused files; removeDownloadFromQ
     * does not decrement it.
     */
    int   totalAddedToQCount=0;
    private boolean isDownloading=false;
    /**
     * Volatile because another thread sets it through interruptCurrentDownload while this thread
     * reads it in the read loop and in run; run clears it after each download.
     */
    private volatile boolean bInterruptMoveToNextDownload=false;
    /**
     * A 4 KB read buffer reused across downloads; only DownloadFileFromServer, called from run,
     * touches it.
     */
    private byte data[] = new byte[1024*4];

    /**
     * The number of failed attempts in a row allowed without progress; an attempt that adds bytes
     * resets the count.
     */
    private static final int DOWNLOAD_RETRY_ATTEMPTS=3;
    private static final int READ_TIME_OUT_MILLIS=10000;


    public CDownloaderThread(Context context, CDownloadHandlerParams params, String threadTag) {
        this.context = context;
        mHandlerParams=params;
        mThreadTag=threadTag;
    }

    public String toString() {
        return super.toString() + " " + mThreadTag;
    }

    //main looper waiting for commands.
    @Override
    public void run() {
        // Thread.run does nothing here, because no Runnable was passed to the superclass
        // constructor.
        super.run();

        //if quit is set to true we'll let thread ends.
        while (!quit) {
            CDownloadFileParams fileParams;
            try {
                //blocks until a download is queued.
                fileParams = fileToDownloadQ.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt while waiting in take, as _cancel causes, ends the thread.
                quit = true;
                break;
            }
            isDownloading = true;

            int attemptCount = 0;
            long currentDownloadedFileBytes =0;
            String exceptionMsg=null;
            // The loop exits on success or when attemptCount reaches 3. A failure that added bytes
            // sets the count back to 1, not 0, which leaves two more tries: fail at 1000 bytes
            // (count 1), fail at 1000 again (2), fail at 1000 again (3, stop).
            while(attemptCount<DOWNLOAD_RETRY_ATTEMPTS){
                currentDownloadedFileBytes = fileParams.getTotalBytesDownloaded();
                exceptionMsg = DownloadFileFromServer(context,this, fileParams);
                if (exceptionMsg == null) {
                    break;
                }
                //if we made progress (even not 100%) then reset retry counter
                if(currentDownloadedFileBytes != fileParams.getTotalBytesDownloaded()){
                    attemptCount = 0;
                }
                attemptCount++;
            }
            isDownloading = false;

            //successful download
            boolean downloadFullyComplete = ((fileParams.getFileExpectedSize()<=0 && !bInterruptMoveToNextDownload) || (fileParams.getFileExpectedSize() == fileParams.getTotalBytesDownloaded()));
            // Only an interrupt that left the file incomplete leads to a requeue. Completed files
            // and files whose retries ran out both go to DownloadEnded, where success means the
            // last attempt returned no error.
            if(bInterruptMoveToNextDownload && !downloadFullyComplete){
                //download was interrupted before completion. need to requeue
                DownloadPaused(fileParams);
                bInterruptMoveToNextDownload =false;
                //re-add to queue so it resumes after the other files.
                fileParams.setForceDownloadFromScratch(false);
                fileParams.setHighPriority(false);
                addDownloadToQ(fileParams);
            }else {
                bInterruptMoveToNextDownload =false;
                DownloadEnded(fileParams, (exceptionMsg == null));
            }
        }
    }

    /**
     * Returns whether anything is queued. The flag is set only while a download is running and
     * another file is waiting, and the switch happens at the next check in the read loop, not at
     * once.
     */
    public boolean interruptCurrentDownload(){
        boolean anyPendingDownloads = fileToDownloadQ.size() > 0;
        //interrupt only if another download is waiting in the queue.
        if(isDownloading && anyPendingDownloads )
             bInterruptMoveToNextDownload =true;
        return anyPendingDownloads;
    }
    /**
     * msg.obj is fileParams itself, so the handler sees the same object that this thread keeps
     * updating.
     */
    public void PublishProgress(CDownloadFileParams fileParams){
        if (mHandlerParams == null || mHandlerParams.msgHandler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = mHandlerParams.msg_downloadProgressId;
        msg.obj = fileParams;
        mHandlerParams.msgHandler.sendMessage(msg);
    }

    public void DownloadStarted(CDownloadFileParams fileParams) {
        if (mHandlerParams == null || mHandlerParams.msgHandler == null)
			return;
        Message msg = Message.obtain();
        msg.what = mHandlerParams.msg_downloadStartedId;
        msg.obj = fileParams;
        mHandlerParams.msgHandler.sendMessage(msg);
    }

    public void DownloadPaused(CDownloadFileParams fileParams) {

        if (mHandlerParams == null || mHandlerParams.msgHandler == null)
            return;
        Message msg = Message.obtain();
        msg.what = mHandlerParams.msg_downloadPaused;
        msg.obj = fileParams;
        mHandlerParams.msgHandler.sendMessage(msg);
    }

    public void DownloadEnded(CDownloadFileParams fileParams, boolean isSuccess) {

        if (mHandlerParams == null || mHandlerParams.msgHandler == null)
			return;
        Message msg = Message.obtain();
        msg.what = mHandlerParams.msg_downloadEndedId;
        // arg1 carries the result: 1 for success, 0 for failure.
        msg.arg1 = (isSuccess) ? 1 : 0;
        msg.obj = fileParams;
        mHandlerParams.msgHandler.sendMessage(msg);
    }



   /**
    * Synchronized on this thread object, like removeDownloadFromQ, so the counter update and the
    * queue add happen under one lock.
    */
   synchronized  void addDownloadToQ(CDownloadFileParams params){
       totalAddedToQCount++;
        fileToDownloadQ.add(params);
    }



    synchronized  boolean removeDownloadFromQ(CDownloadFileParams params){
        return fileToDownloadQ.remove(params);
    }

    int getPendingDownloadCount(){
        return fileToDownloadQ.size();
    }

    int getDownloadsAddedToQCount(){
        return totalAddedToQCount;
    }

    /**
     * Sets quit, empties the queue and interrupts. A take() wait ends through
     * InterruptedException; if a download is running, the loop sees quit only after that download
     * returns.
     */
    void _cancel(){
        quit = true;
        fileToDownloadQ.clear();
        interrupt();
    }


    boolean isRunning(){return !quit;}

    /**
     * A true flag opens the file for appending and false truncates it. The file goes to
     * app-private storage when the folder is null, otherwise under the folder, which is created if
     * missing. Returns null when the file can't be opened.
     */
    private OutputStream openFileOutputStream(String internalCacheFileDir, String internalCacheFileName,boolean createIfNoExists){
        if(internalCacheFileDir==null){
            //no card so going local private context.
            try {
                if (createIfNoExists)
                    return context.openFileOutput(internalCacheFileName, Context.MODE_PRIVATE|Context.MODE_APPEND);
                else
                    return context.openFileOutput(internalCacheFileName, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {}
        }else {
            //create director. if not exists.
            if (!internalCacheFileDir.endsWith(File.separator))
                internalCacheFileDir += File.separator;
            //check if folder exists. if not create.
            File f = new File(internalCacheFileDir);
            if (!f.exists())
                f.mkdirs();

            try {
                return new FileOutputStream(internalCacheFileDir + internalCacheFileName,createIfNoExists);
            } catch (FileNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * A resume is refused when the stored Last-Modified differs from the server's. A server that
     * sends no Last-Modified header gives 0, which matches only a stored 0.
     */
    private  boolean isDownloadFromScratch(CDownloadFileParams fileParam, HttpURLConnection conn){
        if(fileParam.isForceDownloadFromScratch()){
            return true;
        }else{
            //server copy differs from the partially downloaded one.
            return (fileParam.getLastModOnDownloadServer() != conn.getLastModified());
        }
    }

    /**
     * Makes one download attempt and never throws: any exception becomes its toString as the
     * return value, and success or an interrupt returns null. It records the Content-Length,
     * chooses between resume and restart, sets the byte count, then streams the body while
     * updating fileParams.
     */
    private   String  DownloadFileFromServer(Context context, CDownloaderThread downloaderThread,CDownloadFileParams fileParams){


        BufferedInputStream in = null;
        BufferedOutputStream out =null;
        HttpURLConnection urlConnection = null;
        String fileName = fileParams.downloadUrl;
        String errorMsg=null;

        String destinationFile = fileParams.fileNameAfterDownload;
        String folderPath = fileParams.getFilePathOnSdCard();
        boolean downloadFromScratch=true;
        OutputStream mOutputFile=null;
        try {
            //encode spaces in the url.
            URL url = new URL(fileName.replaceAll(" ", "%20"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
            urlConnection.connect();

            // getContentLength gives -1 when the length is unknown. This request has no Range
            // header, so even on a resume this is the full file size that run compares with the
            // total.
            fileParams.fileExpectedSize=urlConnection.getContentLength();

            downloadFromScratch = isDownloadFromScratch(fileParams,urlConnection);
            // Opened before the resume check so that a partial file is kept in append mode; when
            // starting from scratch the file is truncated here.
            mOutputFile = openFileOutputStream(folderPath, destinationFile, !downloadFromScratch);
            if (mOutputFile == null)
                throw new FileNotFoundException(destinationFile);
            out = new BufferedOutputStream(mOutputFile);


            //if we want to resume download
            if(!downloadFromScratch) {
                // The length already on disk becomes the Range start: 3000 bytes on disk sends
                // "bytes=3000-".
                long fileSize = Utils.getFileLength(context, folderPath, destinationFile);
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
                urlConnection.setRequestProperty("Range", "bytes=" + fileSize + "-");
                urlConnection.connect();
                if(urlConnection.getResponseCode() == 416) {
                    //Requested Range Not Satisfiable: restart the download from scratch.
                    out.close();
                    mOutputFile = openFileOutputStream(folderPath, destinationFile, false);
                    if (mOutputFile == null)
                        throw new FileNotFoundException(destinationFile);
                    out = new BufferedOutputStream(mOutputFile);
                    fileParams.setTotalBytesDownloaded(0);
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setReadTimeout(READ_TIME_OUT_MILLIS);
                    urlConnection.connect();
                }else if(urlConnection.getResponseCode() == 200) {
                    //the range header was ignored and the whole file is coming: write it from the start.
                    out.close();
                    mOutputFile = openFileOutputStream(folderPath, destinationFile, false);
                    if (mOutputFile == null)
                        throw new FileNotFoundException(destinationFile);
                    out = new BufferedOutputStream(mOutputFile);
                    fileParams.setTotalBytesDownloaded(0);
                }else {
                    // For any other code, typically 206, counting continues from the bytes on
                    // disk; codes other than 200 and 206 are then rejected by the check below.
                    fileParams.setTotalBytesDownloaded(fileSize);
                }
            }else{
                fileParams.setTotalBytesDownloaded(0);
            }

            // Any other code returns an error message, which run counts as a failed attempt.
            if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 206) {

                // Stored so the next resume can check that the server copy is unchanged.
                fileParams.setLastModOnDownloadServer(urlConnection.getLastModified());
                in = new BufferedInputStream(urlConnection.getInputStream());
            }else{
                errorMsg = "Server returned HTTP " + urlConnection.getResponseCode()
                        + " " + urlConnection.getResponseMessage();
                return errorMsg;

            }

            if(downloaderThread!=null)
                downloaderThread.DownloadStarted(fileParams);

            long msgSendTimeElapsed = 0;
            int count;
            // A chunk read just as the flag is set is neither written nor counted, which keeps the
            // file length equal to the byte count for the next resume.
            while ((count = in.read(data)) != -1 && !bInterruptMoveToNextDownload) {

                out.write(data, 0, count);

                if(downloaderThread!=null){
                    fileParams.setTotalBytesDownloaded(fileParams.getTotalBytesDownloaded() +count);
                    long curr = System.currentTimeMillis();
                    // msgSendTimeElapsed starts at 0, so the first chunk always publishes; after
                    // that, at most one message goes out per 300 ms.
                    if ((curr - msgSendTimeElapsed) > MINIMAL_PUBLISH_DOWNLOAD_PROGRESS_INTERVAL_MS) {
                        msgSendTimeElapsed = curr;
                        downloaderThread.PublishProgress(fileParams);
                    }
                }
            }
            //final publish.
            downloaderThread.PublishProgress(fileParams);


        } catch (Exception ex) {
            // Bytes counted before the failure stay in fileParams, so run can see that the attempt
            // made progress.
            errorMsg = ex.toString();
        } finally {
            // Closing out flushes the buffered bytes to the file before the next attempt measures
            // its length.
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException iOException) {
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return errorMsg;
    }

}
