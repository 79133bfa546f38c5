/*
 * Reads a plain TCP socket on its own thread and passes each received chunk to a TcpEventListener.
 * run() drives Listen() until end of stream, a read error or cancel(). Both end of stream and any
 * IOException are reported as onClosed. cancel() changes the run flag and listener under the CLock
 * lock, and they are checked under that lock before each delivery, so after cancel() returns the
 * listener receives nothing more.
 */
package app.socket;

import JavaVoipCommonCodebaseItf.CLock;

import common.util.log.LockTrace;
import common.util.log.TaggedLog;
import shared.MobileVoip.events.EventCategory;
import shared.MobileVoip.events.EventLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpListenThread implements Runnable {

		boolean m_bRun;
		Socket m_cSocket;
		TcpEventListener m_itfAsyncTcp;
		DataInputStream m_cDataInputStream;
		/**
		 * A reused 4096-byte buffer. Each onData call sees its contents only until the next read
		 * overwrites it.
		 */
		byte[] m_pData;
        	    		
		TcpListenThread(TcpEventListener itfAsyncTcp, Socket cSocket) {
			m_itfAsyncTcp = itfAsyncTcp;
			m_cSocket = cSocket;
			m_pData = new byte[4096];
			// Set here rather than in run(), so a cancel() before the thread starts holds.
			m_bRun = true;
		}
    		    		
	    private void Listen() throws IOException {

			m_cDataInputStream = new DataInputStream(m_cSocket.getInputStream());
                    		
    		while (m_bRun) {
    			// The read blocks until data arrives. cancel() does not wake it, but closing the
    			// socket makes the read throw into run().
    			int nBytes = m_cDataInputStream.read(m_pData, 0, m_pData.length);
    			
    			// On end of stream, onClosed is called before the flag is cleared, still under the
    			// lock, and only if cancel() has not already cleared the listener.
    			if(nBytes == -1) {
    				CLock.getInstance().myLock();
    				LockTrace.enter();
					try {
						if (m_itfAsyncTcp != null) {
							m_itfAsyncTcp.onClosed();
						}
    		        } finally {
    		        	LockTrace.exit();
    		        	CLock.getInstance().myUnlock();
    		        }

    				//EOF Reached
    				m_bRun = false;
    			}

    			// Rechecked after a possible end of stream, so onData never gets the -1 count.
    			CLock.getInstance().myLock();
    			try {
    				if (m_bRun && m_itfAsyncTcp != null) {
    					m_itfAsyncTcp.onData(m_pData, nBytes);
    				}
    			} finally {
    			CLock.getInstance().myUnlock();
    			}
    		}
    			    	    	
	    	CLock.getInstance().myLock();
	        LockTrace.enter();
	        try {
	        	LockTrace.debug(this, "Listen - Stopped");
	        } finally {
	        	LockTrace.exit();
	        	CLock.getInstance().myUnlock();
	        }
	    }
    	    	    	    	    	
    	    	    	    	
		public void cancel() {

			CLock.getInstance().myLock();
    	    LockTrace.enter();
    	    try {
				m_bRun = false;

				m_itfAsyncTcp = null;
			} finally {
				LockTrace.exit();
				CLock.getInstance().myUnlock();
			}
		}
		            
		@Override
    	    public void run() {
    			try {
    				Listen();
				} catch (IOException cException) {
					CLock.getInstance().myLock();
    	  	        LockTrace.enter();
    	  	        try {
    				LockTrace.debug(this, "[CAsyncTcpListenThread::Run()] Exception Caught: %s", TaggedLog.describe(cException));
    				EventLog.add(EventCategory.Connectivity,
    						"[CAsyncTcpListenThread::Run()] Exception Caught: " + TaggedLog.describe(cException)); 

    				// A null listener means cancel() has already run, so a read error caused by
    				// the owner closing the socket is not reported.
    				if (m_itfAsyncTcp != null) {
    					m_itfAsyncTcp.onClosed();
    				}
    	  	        } finally {
						LockTrace.exit();
						CLock.getInstance().myUnlock();
					}
				}
    	    }    	   
    	}
