/*
 * Holds one lazily created shared instance that refers to a download thread; release cancels that
 * thread and drops the instance, so the next getInstance makes a new one.
 */
package com.talvatra.libUiFragments.fileDownloader;

public class CThreadDownloadHandler {

    private static CThreadDownloadHandler m_instance=null;
    private CDownloaderThread downloadThread;

    private CThreadDownloadHandler(){

    }

    public  static CThreadDownloadHandler getInstance(){
        if(m_instance==null)
            m_instance = new CThreadDownloadHandler();
        return m_instance;
    }

    public static void release(){
        if(m_instance!=null)
            m_instance.stopDownloadThread();
        m_instance=null;
    }

    /**
     * Returns 0 when no thread is set.
     */
    public int getDownloadsAddedToQCount(){
        if(downloadThread==null)
            return 0;
        return downloadThread.getDownloadsAddedToQCount();
    }

    /**
     * Once the reference is dropped, count queries return 0.
     */
    public void stopDownloadThread(){
        if(downloadThread!=null){
            downloadThread._cancel();
            downloadThread=null;
        }
    }
}
