/*
 * Holds one lazily created shared instance that wraps a download thread. release stops that thread
 * and drops the instance, so the next getInstance builds a fresh one.
 */
package com.talvatra.einsteindesktop.fileDownloader;

public class CThreadDownloadHandler
	{

		private CDownloaderThread downloadThread;

		private static CThreadDownloadHandler m_instance = null;

		private CThreadDownloadHandler()
			{
			}

		public static CThreadDownloadHandler getInstance()
			{
				if(m_instance == null)
					{
						m_instance = new CThreadDownloadHandler();
					}
				return m_instance;
			}

		public static void release()
			{
				if(m_instance != null)
					m_instance.stopDownloadThread();
				m_instance = null;
			}

		/**
		 * Reports zero while no thread is held.
		 */
		public int getDownloadsAddedToQCount()
			{
				return downloadThread == null ? 0 : downloadThread.getDownloadsAddedToQCount();
			}

		public void stopDownloadThread()
			{
				if(downloadThread != null)
					{
						downloadThread._cancel();
						downloadThread = null;
					}
			}
	}
