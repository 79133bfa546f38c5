/*
 * Reads a TLS socket on its own thread and hands each chunk of received bytes to an
 * SslEventListener. The constructor arms the loop, run() drives Listen(), and another thread may
 * call cancel() at any time. The run flag and the listener are read and changed under the CLock
 * lock, so once cancel() returns no further onData reaches the listener. End of stream is reported
 * as onClosed(false), an SSLException as onClosed(true), and any other IOException as onError with
 * the exception message.
 */
package app.socket;

import JavaVoipCommonCodebaseItf.CLock;

import common.util.log.LockTrace;
import common.util.log.TaggedLog;
import finarea.MobileVoip.services.ServiceLog;
import shared.MobileVoip.events.EventCategory;
import shared.MobileVoip.events.EventLog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public class SslListenThread implements Runnable {

			boolean m_bRun;
    		SSLSocket m_cSslSocket;
    		SslEventListener m_itfAsyncSsl;
    		DataInputStream m_cDataInputStream;
    		/**
    		 * A single 4096-byte buffer is reused for every read. The array passed to onData is
    		 * overwritten by the next read, so its contents are valid only until onData returns.
    		 */
    		byte[] m_pData;
    		        	    		
    		SslListenThread(SslEventListener itfAsyncSsl, SSLSocket cSslSocket) {
    			m_itfAsyncSsl = itfAsyncSsl;
    			m_cSslSocket = cSslSocket;
    			m_pData = new byte[4096];
    			// Set here rather than in run(), so a cancel() before the thread starts holds.
    			m_bRun = true;
    			}
    		    		
    	    private void Listen() throws IOException {
    	    	
    	    	CLock.getInstance().myLock();
    	        LockTrace.enter();
    	        try {
				LockTrace.debug(this, "Listen - Started");
    	    	
    				EventLog.add(EventCategory.Connectivity, "Listen() -> Started");
    	        } finally {
    	        	LockTrace.exit();
    	    		CLock.getInstance().myUnlock();
    	        }
    	    	    	    	
    			// A read blocks until data, end of stream or a socket error arrives. That is why
    			// cancel() alone does not wake it, and SslThread also closes the socket after
    			// cancelling.
    			m_cDataInputStream = new DataInputStream(m_cSslSocket.getInputStream());
                    		
    			while (m_bRun) {

    				int iNoOfReadBytes = -1;

    				try {
						// read can throw an exception 
						iNoOfReadBytes = m_cDataInputStream
								.read(m_pData, 0, m_pData.length);
						
						// A count of -1 means the peer closed the stream. The flag is cleared
						// under the lock, so the delivery check below skips this pass and the loop
						// ends.
						if (iNoOfReadBytes == -1) {
							CLock.getInstance().myLock();
							LockTrace.enter();
							try {
			    					m_bRun = false;
			    					// A null listener here means cancel() has already run, so a
			    					// stream closed after cancellation is not reported.
			    					if (m_itfAsyncSsl != null) {
			    					EventLog.add(EventCategory.Connectivity,
				    						"Listen() -> End of DataInputStream reached -> IGNORE Disconnect."); 
			    					TaggedLog.error("SSL",
			    							"[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false");
			    					
			    					m_itfAsyncSsl.onClosed(false); 
			    					}
		    	        } finally {
		    	        	LockTrace.exit();
		    	        	CLock.getInstance().myUnlock();
		    	        }
						}

						// Rechecked after a possible end of stream so onData only ever gets a
						// positive byte count from this branch; checked and called under the lock
						// that cancel() clears the listener under.
						CLock.getInstance().myLock();
						try {
							if (m_bRun) {
								if (m_itfAsyncSsl != null) {
									m_itfAsyncSsl.onData(m_pData, iNoOfReadBytes);
								}
							}
						} finally {
							CLock.getInstance().myUnlock();
						}
    				} catch (SSLException ex) {
	    				// An SSLException ends the loop here and is reported as a close with the
	    				// error flag set. Other IOExceptions leave Listen() and reach run(), which
	    				// reports them through onError instead.
	    				m_bRun = false;
						int nSslThreadRef = -1;
						if (null != m_itfAsyncSsl) {
							// The cast requires the listener to be an SslThread. The id only tags
							// the log lines, and it stays -1 once cancel() has cleared the
							// listener.
							nSslThreadRef = ((SslThread)m_itfAsyncSsl).getId(); 
						}
						TaggedLog.error("SSL", "[CAsyncSslListenThread::Listen()] (m_cDataInputStream.read) ref: " + nSslThreadRef
												+ ", SSLException occurred: " + ex.toString());
						ServiceLog.report("[" + SslListenThread.class.getName() + "::Listen()] SSL -> ref: " + nSslThreadRef
												+ ", Exception occurred: " + ex.toString()); 
						ServiceLog.log("SslListenThread", "[Listen] (m_cDataInputStream.read) ref: "
	    					+ nSslThreadRef + ", Exception occurred: "
	    						+ ex.toString());	    				
	    				EventLog.add(EventCategory.Connectivity,
	    					"Listen() -> (m_cDataInputStream.read) ref: "
	    					+ nSslThreadRef + ", SSLException occured: " + ex.toString()); 	    				

	    				if (m_itfAsyncSsl != null) {
	    					m_itfAsyncSsl.onClosed(true);
	    				}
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
    	    	    	    	    	
    	    	    	    	
			/**
			 * Clearing the flag and the listener together under the lock makes the next delivery
			 * check in Listen() fail. It does not unblock a pending read.
			 */
			public void cancel() {

				CLock.getInstance().myLock();
    	        LockTrace.enter();
    	        try {
					LockTrace.debug(this, "Listen - Cancel => m_itfAsyncSsl: " + m_itfAsyncSsl);
					m_bRun = false;

	    			m_itfAsyncSsl = null;

				} finally {
					LockTrace.exit();
					CLock.getInstance().myUnlock();
				}
			}
			            
    		@Override
    	    public void run() {
    			try {
    				Listen();
				} catch (IOException ex) {
					
					// This is the same id lookup as in Listen(). It is taken before the lock and
					// is used for logging only.
					int nSslThreadRef = -1;
					if (null != m_itfAsyncSsl) {
						nSslThreadRef = ((SslThread)m_itfAsyncSsl).getId(); 
					}
					
					CLock.getInstance().myLock();
    	  	        LockTrace.enter();
    	  	        try {
    	  	        LockTrace.debug(this, "[CAsyncSslListenThread::Run()] ref: %d, Exception Caught: %s", nSslThreadRef, TaggedLog.describe(ex));
    				EventLog.add(EventCategory.Connectivity,
    						"[CAsyncSslListenThread::run()] ref: " + nSslThreadRef + ", Exception Caught: " + TaggedLog.describe(ex)); 
    				ServiceLog.report("[" + getClass().getName() + "::run()] SSL -> ref: " + nSslThreadRef + ", Exception occured: " + ex.toString());
	    				ServiceLog.log("SslListenThread", "[Run] Exception occurred: " 
						 + ex.toString());

    				m_bRun = false;

    				// After cancel() the listener is null, so a read failure caused by the owner
    				// closing the socket is only logged.
    				if (m_itfAsyncSsl != null) {
    					m_itfAsyncSsl.onError(ex.getMessage());
    				} else {
    					TaggedLog.error("SSL",
    						"[CAsyncSslListenThread::Run()] SKIP IAsyncSslThreadError()? ->  m_itfAsyncSsl: "	    				
    						+ m_itfAsyncSsl);
    				}
    	  	        } finally {
						LockTrace.exit();
						CLock.getInstance().myUnlock();
					} 
			   
    	    	}    	   
    	    }
    	}
