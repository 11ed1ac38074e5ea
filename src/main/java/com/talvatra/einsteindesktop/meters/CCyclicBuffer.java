package com.talvatra.einsteindesktop.meters;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * FIFO byte ring. The start index is the next byte to read and the end index is the next slot to
 * write; equal indices mean empty. All index changes in the read and write methods happen under
 * m_CBufferCSLock.
 */
public class CCyclicBuffer { 
	private int SERIAL_BUFFER_SIZE = 500000;
	private int SMALL_BUFFER_SIZE = 1024;
	private final int shortReadSize = 2;
	Lock m_CBufferCSLock;//--CRITICAL SECTION:Used to guard access to the cyclic buffer and its indices.
	private byte[] m_SerialBuffer;
	private byte[] m_DataReadBuffer;
	private int m_StartSerialBufferIndex , m_EndSerialBufferIndex;
	int m_NumberOfBytes2Read;
	//Data received is written to this buffer. It is a standard FIFO type cyclic buffer.
	public CCyclicBuffer() {
		m_CBufferCSLock = new ReentrantLock();
		m_SerialBuffer = new byte[SERIAL_BUFFER_SIZE];
		ClearCyclicCBuffer();	
		m_DataReadBuffer = new byte[SMALL_BUFFER_SIZE];
	}
	public CCyclicBuffer(int ForOutputSize,int ForInputSize) {
		SERIAL_BUFFER_SIZE = ForOutputSize;
		SMALL_BUFFER_SIZE = ForInputSize;
		
		m_CBufferCSLock = new ReentrantLock();
		m_SerialBuffer = new byte[SERIAL_BUFFER_SIZE];
		ClearCyclicCBuffer();	
		m_DataReadBuffer = new byte[SMALL_BUFFER_SIZE];
	}

	/**
	 * Returns null unless at least NumberOfBytes2Read unread bytes exist. Otherwise it returns the
	 * shared m_DataReadBuffer, whose first NumberOfBytes2Read bytes are valid only until the next
	 * read call overwrites them.
	 */
	public byte[] ReadCycliceBuffer(int NumberOfBytes2Read) 
	{
		//Function takes numberOfBytes to read and copies the data from RxBuffer to DataReadBuffer. 
		//Input  -> (int) numberOfBytes to read from serial buffer
		//Output -> (Byte_Array) receive data from  RxBuffer,  if there  are numberOfBytes 																	  
		//								  available in RXBuffer else NULL																						  
		m_CBufferCSLock.lock(); 
		//Enter the critical section
		boolean condition1 = ((m_EndSerialBufferIndex > m_StartSerialBufferIndex) &&        //If end index is ahead of start,
								((m_EndSerialBufferIndex - m_StartSerialBufferIndex) >= NumberOfBytes2Read) && (NumberOfBytes2Read <= SMALL_BUFFER_SIZE) );                                               //Check if there is more data in the buffer than what's requested                                                     
		// Wrapped case: the unread bytes run from start to the array end, then from 0 to end. With
		// size 500000, start 499998 and end 3, the count is 500000 - 499998 + 3 = 5.
		boolean condition2 = ((( m_EndSerialBufferIndex < m_StartSerialBufferIndex) &&   //If the end is behind the start (cyclic behavior),
								(SERIAL_BUFFER_SIZE - m_StartSerialBufferIndex + m_EndSerialBufferIndex) >= NumberOfBytes2Read) && //and the wrapped amount is enough,
					           (NumberOfBytes2Read < SMALL_BUFFER_SIZE));                                   //and the request fits the read buffer
								
		if( 	!(condition1 || condition2)
		  )
		{
			m_CBufferCSLock.unlock(); // Leave critical section
			return null;  //return that there is no Meaningful data in the buffer
		}
	
		// Each byte advances start modulo the buffer size, so the copy follows the data across the
		// array end.
		for (int i = 0; i < NumberOfBytes2Read; i++) 
		{
			m_DataReadBuffer[i] = m_SerialBuffer[m_StartSerialBufferIndex];
			m_StartSerialBufferIndex = (m_StartSerialBufferIndex + 1)%SERIAL_BUFFER_SIZE;
		}
		m_CBufferCSLock.unlock();  //Leave the critical section
		return m_DataReadBuffer;
	}
	
	//Same thing as above, but only reading 2 bytes and then jumping over the complete size, (for flooding the buffer with ACKs)
	public byte[] ReadCycliceBuffer_Short(int NumberOfBytes2Read) 
	{
		//Function skips numberOfBytes in the RxBuffer and copies the following 2 bytes to DataReadBuffer. 
		//Input  -> (int) numberOfBytes to skip in serial buffer
		//Output -> (Byte_Array) receive data from  RxBuffer,  if there  are enough bytes 																	  
		//								  available in RXBuffer else NULL																						  
		m_CBufferCSLock.lock(); 
		//Enter the critical section
		boolean condition1 = ((m_EndSerialBufferIndex > m_StartSerialBufferIndex) &&        //If end index is ahead of start,
								((m_EndSerialBufferIndex - m_StartSerialBufferIndex) >= (NumberOfBytes2Read + shortReadSize)) );                                               //Check if there is more data in the buffer than what's requested                                                     
		// This needs the skipped block plus the two short-read bytes to be unread. With start 10,
		// end 20 and NumberOfBytes2Read 6, it needs 8 of the 10 bytes.
		boolean condition2 = ((( m_EndSerialBufferIndex < m_StartSerialBufferIndex) &&   //If the end is behind the start (cyclic behavior),
								(SERIAL_BUFFER_SIZE - m_StartSerialBufferIndex + m_EndSerialBufferIndex) >= (NumberOfBytes2Read + shortReadSize)) && //and the wrapped amount is enough,
					           (shortReadSize <= SMALL_BUFFER_SIZE));                                   //and the short read fits the read buffer
								
		if( 	!(condition1 || condition2)
			
		  )
		{
			m_CBufferCSLock.unlock(); // Leave critical section
			return null;  //return that there is no Meaningful data in the buffer
		}
		
		//Now, update the pointers accordingly
		m_StartSerialBufferIndex = (m_StartSerialBufferIndex + NumberOfBytes2Read) % SERIAL_BUFFER_SIZE;
		
		// The skip has already moved start, so these two bytes are the ones after the skipped
		// block. In the example above they are indices 16 and 17, and start ends at 18.
		for (int i = 0; i < shortReadSize; i++) 
		{
			m_DataReadBuffer[i] = m_SerialBuffer[m_StartSerialBufferIndex];
			m_StartSerialBufferIndex = (m_StartSerialBufferIndex + 1)%SERIAL_BUFFER_SIZE;
		}
		m_CBufferCSLock.unlock();  //Leave the critical section
		
		return m_DataReadBuffer;
	}
	
	
	/**
	 * A count of zero or less takes no lock and writes nothing. Copying also stops at the end of
	 * MessageBuffer, so fewer than NumBytes2Write bytes may be stored.
	 */
	public void WriteCycliceBuffer(int NumBytes2Write,int BufferStart, byte[] MessageBuffer) 
	{
		//Function copies NumBytes2Write bytes from MessageBuffer, starting at BufferStart, into the serial buffer. 
		//Input  -> (int) number of bytes to write, (int) start offset, (Byte_Array) source data
		//Output -> none																						  
		
		
		if (NumBytes2Write > 0) 
		{
			m_CBufferCSLock.lock();    				//Enter the critical section
			for ( int i = BufferStart; i < (NumBytes2Write+BufferStart) && i<MessageBuffer.length; i++)
			{
				m_SerialBuffer[m_EndSerialBufferIndex] = MessageBuffer[i];
				m_EndSerialBufferIndex = (m_EndSerialBufferIndex + 1)%SERIAL_BUFFER_SIZE;
			}
			m_CBufferCSLock.unlock();  //Leave the critical section
		}
		
	}
	int amountOfBytesAvilable() {
		if(m_StartSerialBufferIndex <= m_EndSerialBufferIndex)
			return m_EndSerialBufferIndex - m_StartSerialBufferIndex;
		
		// Wrapped count. With start 499990 and end 10 in a 500000 buffer, this is 20.
		return (SERIAL_BUFFER_SIZE - m_StartSerialBufferIndex) + m_EndSerialBufferIndex;
	}
	
	int getDataStartIndex() {
		return m_StartSerialBufferIndex;
	}
	
	int getDataEndIndex() {
		return m_EndSerialBufferIndex;
	}
	
	/**
	 * Compares against m_NumberOfBytes2Read, which ClearCyclicCBuffer sets to 1, so after a clear
	 * this is true once any unread byte exists.
	 */
	boolean SomethingInCycliceBufferFunction()
	{
	//Function is checking if something meaningful is in the buffer
	  m_CBufferCSLock.lock();   //Enter the critical section
      boolean condition1 = ((m_StartSerialBufferIndex < m_EndSerialBufferIndex) &&      //Check if the buffer has non-read data that can be read.
      					  ((m_EndSerialBufferIndex - m_StartSerialBufferIndex) >= m_NumberOfBytes2Read));
      boolean condition2 = (( m_EndSerialBufferIndex < m_StartSerialBufferIndex) &&
      						(SERIAL_BUFFER_SIZE - m_StartSerialBufferIndex + m_EndSerialBufferIndex) >= m_NumberOfBytes2Read);
	  
	  if(!(condition1 || condition2))
	  {
		m_CBufferCSLock.unlock();    //Leave the critical section
		return false;						// return that there is no Meaningful data in the buffer
	  }
	  
	  m_CBufferCSLock.unlock();    //Leave the critical section
	  
	  return true;						// return that there is Meaningful data in the buffer
	}
	public void ClearCyclicCBuffer(){
		//Function Clears the buffer by resetting it. 
		//Input  -> none
		//Output -> none																						  
		
		m_StartSerialBufferIndex = 0 ;
		m_EndSerialBufferIndex = 0;
		// This is the minimum unread count that SomethingInCycliceBufferFunction reports as data.
		m_NumberOfBytes2Read = 1;
	
	}
	
	// Converts 2 bytes to short (signed)
    public static short byteToShort(byte b1, byte b2) {
        // b1 is the high byte and b2 the low byte.
        short s = 0;
        short s0 = b2;
        short s1 = b1;
        // The masks stop sign extension, so 0x01, 0xFF gives 0x01FF = 511, while 0xFF, 0xFE wraps
        // to -2 in the final short.
        s0 = (short) (s0 & 0xff);
        s1 = (short) (s1 & 0xff);
        s1 = (short) (s1 << 8);
        s = (short) (s0 + s1);
        return s;
    }
	
}
