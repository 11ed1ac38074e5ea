/*
 * Ring buffer of bytes: writeData copies into a large backing array and readData copies out of it,
 * both wrapping to index 0 at the array end. Reads, writes, clearing and the byte count are
 * synchronized on the instance, so one thread can write while another reads. A write that does not
 * fit is refused as a whole with an overrun reason. Each read fills and returns the same reusable
 * scratch array, so a returned array is overwritten by the next read, and its length is the
 * read-buffer size rather than the count read.
 */
package com.talvatra.lab_mate;

class CCyclicBuffer {
	
	private static final String TAG = CCyclicBuffer.class.getCanonicalName();
	
	private byte []m_SerialBuffer;
	private byte []m_DataReadBuffer;
	/**
	 * Defaults: a ring of 2,000,000 bytes and reads of at most 20,480 bytes.
	 */
	private int m_CyclicBufferSize = 2000000;
	private int m_ReadBufferSize = 20480;

	private int m_ReadBufferIndex;
	private int m_WriteBufferIndex;
	
	/**
	 * Kept separately from the indices, because read and write indices alone cannot separate an
	 * empty ring from a full one.
	 */
	private int m_TotalBytesInBuffer = 0;
	
	private boolean isBufferedCleared = true;
	
	CCyclicBuffer()
	{
		m_SerialBuffer = new byte[m_CyclicBufferSize];
		m_DataReadBuffer = new byte[m_ReadBufferSize];
		clearCyclicCBuffer();
	}
	
	/**
	 * Allocates a new empty ring and resets the indices, so any unread bytes are dropped.
	 */
	void setCyclicBufferSize(int iBufferSizeSize)
	{
		m_CyclicBufferSize = iBufferSizeSize;
		m_SerialBuffer = new byte[m_CyclicBufferSize];
		clearCyclicCBuffer();
	}
	
	/**
	 * Also sets the most bytes one readData call will return.
	 */
	void setReadBufferSize(int iBufferSizeSize)
	{
		m_ReadBufferSize = iBufferSizeSize;
		m_DataReadBuffer = new byte[m_ReadBufferSize];
	}
	
	/******  returns the total bytes in the	internal buffer ******************************************************/
	synchronized int getTotalBytesInBuffer()
	{
		return m_TotalBytesInBuffer;
	}
	
	/*******  looks in the buffer and returns the data if present. Data will be present only if 
	 * 'iBytes' 	bytes are present			***************************************************************/
	synchronized byte[] readData(int iBytes)
	{
		// **** invalid parameters
	    if (iBytes > m_TotalBytesInBuffer)
	    {

	    	// With fewer bytes stored than asked, null comes back and nothing is consumed.
	    	return null;
	    }
	    else if (iBytes <= 0)
	    {

	    	return null;
	    }
	    else if (iBytes > m_ReadBufferSize)
	    {

	    	// Caps the read: with a 20,480-byte scratch array, asking for 30,000 consumes 20,480
	    	// and leaves the rest stored.
	    	iBytes = m_ReadBufferSize;
	    }
	    
	    
		int wwriteIndx;
		if (m_WriteBufferIndex > m_ReadBufferIndex)
		{

			System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, iBytes);
			wwriteIndx = iBytes;
			
		}// **** m_WriteBufferIndex > m_ReadBufferIndex
		else
		{

			// The data may wrap. Example with a ring of 10, read index 8 and 5 bytes: 2 bytes come
			// from 8 to 9, 3 come from 0 to 2 into scratch positions 2 to 4, and the read index
			// ends at 3.
			int iBytesTillEndOfBuffer = Math.min(iBytes, m_CyclicBufferSize - m_ReadBufferIndex);
	    	if (iBytes > iBytesTillEndOfBuffer)
	    	{
	    		System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, iBytesTillEndOfBuffer);
	    		iBytesTillEndOfBuffer = iBytes - iBytesTillEndOfBuffer;
	    		m_ReadBufferIndex = 0;
	    		
	    		System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, iBytes-iBytesTillEndOfBuffer, iBytesTillEndOfBuffer);
	    		wwriteIndx = iBytesTillEndOfBuffer;
	    	}
	    	else
	    	{

	    		System.arraycopy(m_SerialBuffer, m_ReadBufferIndex, m_DataReadBuffer, 0, iBytes);
	    		wwriteIndx = iBytes;
	    	}
		}
		// The count drops by the full amount read, while the index advances only by the part read
		// after any wrap, because it was reset to 0 at the wrap.
		m_TotalBytesInBuffer -= iBytes;
		m_ReadBufferIndex += wwriteIndx;
		
		return m_DataReadBuffer;
	}
	/*******  writes data to the buffer if room is available in the cyclic buffer--> **************************************************************/
	synchronized EnumCommFailedReason writeData(int iBytes, byte[] arrayToWrite)
	{
		// ***** invalid params ****
	    if (iBytes <= 0)
	    {

	    	// A zero or negative count, or a null array, writes nothing yet reports COMM_OK.
	    	return EnumCommFailedReason.COMM_OK ;

	    }
	    else if (arrayToWrite == null)
	    {

	    	return EnumCommFailedReason.COMM_OK ;
	    }
	    else if (arrayToWrite.length < iBytes)
	    {

	    	return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_TOO_SMALL;
	    }
	    else if (m_TotalBytesInBuffer+iBytes > m_CyclicBufferSize)
	    {
	    	// Refuses the whole write, with nothing written, rather than storing part of it.
	    	return EnumCommFailedReason.COMM_FAILED_WRITE_DATA_BUFFER_OVERRUN;
	    }
	    
		int nWriteBytes;
		if (m_ReadBufferIndex <= m_WriteBufferIndex)
		{

	
			// Example with a ring of 10, write index 8 and 5 bytes: 2 go to 8 to 9, 3 go to 0 to
			// 2, and the write index ends at 3.
			int iMaxPossibleBytesToBufferEnds = Math.min(iBytes, m_CyclicBufferSize-m_WriteBufferIndex);
			System.arraycopy(arrayToWrite, 0, m_SerialBuffer, m_WriteBufferIndex, iMaxPossibleBytesToBufferEnds);
			if (iBytes > iMaxPossibleBytesToBufferEnds)
			{
				
				int iWrite = iBytes-iMaxPossibleBytesToBufferEnds;
				m_WriteBufferIndex = 0;
				
				System.arraycopy(arrayToWrite, iMaxPossibleBytesToBufferEnds, m_SerialBuffer, m_WriteBufferIndex, iWrite);
				nWriteBytes = iWrite;
			}// *********** if no room for the whole message at the end of the cyclic buffer, write it from the start
			else
				nWriteBytes= iMaxPossibleBytesToBufferEnds;
		} // ********** m_ReadBufferIndex <= m_WriteBufferIndex
		else
		{

			// With the read index ahead, the free space lies between the two indices, and the
			// overrun check above keeps the copy within it.
			System.arraycopy(arrayToWrite, 0, m_SerialBuffer, m_WriteBufferIndex, iBytes);			
			nWriteBytes = iBytes;
		}
		
		m_WriteBufferIndex += nWriteBytes;
		m_TotalBytesInBuffer += iBytes;	
		
		return  EnumCommFailedReason.COMM_OK;
	}
	
	/******************************* clearCyclicBuffer **********************************************************************************************************/
	
	synchronized void clearCyclicCBuffer()
	{
		m_ReadBufferIndex = 0;
		m_WriteBufferIndex = 0;
		m_TotalBytesInBuffer = 0;
		isBufferedCleared = true;
	}
	
	/**
	 * Returns true once after each clear when called with true; calling with false only checks and
	 * leaves the flag set.
	 */
	synchronized boolean isBufferClearedSinceLastCheck(boolean isResetClearedFlag)
	{
		/* if the buffer was cleared since last reset and also, as callers argument, the FlagReset
		 * is set, then mark bufferCleared as false */
		if (isBufferedCleared )
		{
			if (isResetClearedFlag)
				isBufferedCleared = false;
			return true;
		}
		else
			return false;
	} 
	
	/**
	 * Drops both arrays; later reads or writes that copy data would throw NullPointerException
	 * until setCyclicBufferSize and setReadBufferSize allocate new arrays.
	 */
	void clean()
	{
		m_SerialBuffer = null;
		m_DataReadBuffer = null;
	}
}
