/*
 * Runs one TLS client connection on a worker thread that is driven by a command queue. run()
 * queues eOpen, then talk() executes commands one at a time in queue order. eOpen connects,
 * handshakes, checks the hostname and starts an SslListenThread; eWrite sends bytes; eCancel and
 * eClose stop the loop and tear the socket down. write(), close() and cancel() only enqueue
 * commands, so other threads may call them. The reader thread calls back through onData, onClosed
 * and onError, which forward to the client listener under the CLock lock.
 */
package app.socket;

import JavaVoipCommonCodebaseItf.CLock;

import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import app.voip.SslClientListener;
import common.util.log.LockTrace;
import common.util.log.TaggedLog;
import finarea.MobileVoip.services.ServiceLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslThread implements Runnable, SslEventListener {

	private SslClientListener clientListener;
	private SslCloseListener closeListener;

	private CommandQueue commandQueue;
	private int id;

	private String host;
	private int port;
	private boolean connected;
	private boolean running;
	private SslListenThread listenThread;
	private SSLSocket sslSocket;
	private Thread thread;
	/**
	 * Recycles eWrite commands: write() takes one from here and talk() returns it after its bytes
	 * are written, so the command buffers get reused.
	 */
	private CommandPool pool;
	/**
	 * Optional name used for SNI and for hostname verification. When it is null, the connect host
	 * is verified instead.
	 */
	private String hostname;
	
	public SslThread(
			int id, SslClientListener clientListener,
			SslCloseListener closeListener,			
			String host, int port, 
			String hostname)
	{
		this.id = id;
		this.clientListener = clientListener;
		this.closeListener = closeListener;

		commandQueue = new CommandQueue();		
		this.host = host;
		this.port = port;
		connected = false;
		
		this.pool = new CommandPool();
		this.hostname = hostname;

	}
	
	/**
	 * Each iteration handles one command. An exception from any case leaves the loop and is
	 * handled by run().
	 */
	private void talk() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		
		IoCommand cmd = null;
		DataOutputStream os = null;
		
		while (running){
			try { 
				// An interrupt while taking a command returns normally, so run() ends without any
				// listener callback.
				cmd = commandQueue.take();
			} catch(InterruptedException e) { 
				e.printStackTrace();
				return; 
			}

	        	switch(cmd.type){
		        case eOpen:
		        	
                    // Use the platform's default trust managers so the server certificate is validated
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    
					SSLSocketFactory ssf = sc.getSocketFactory();

		        	// createSocket connects the TCP socket to host and port here. The TLS
		        	// handshake comes later, after SNI has been set.
		        	sslSocket = (SSLSocket) ssf.createSocket(host, port);

		        	// Setting the SNI name is best effort. Any failure, including a missing
		        	// setHostname method, is logged and the connection goes on without SNI.
		        	try {
                	if (null != hostname) {
                		
                        if (ssf instanceof SSLCertificateSocketFactory) {
                        	
                            // SSLCertificateSocketFactory.setHostname needs API 17
                            // (JELLY_BEAN_MR1). On older versions this branch only logs.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            	SSLCertificateSocketFactory sslCertificateSocketFactory = (SSLCertificateSocketFactory) ssf;
                                sslCertificateSocketFactory.setHostname(sslSocket, hostname);
                                LockTrace.debug(this, "[CAsyncSslThread::Talk()] setHostname: %s", hostname);
                            }
                            else {
                                LockTrace.debug(this, "[CAsyncSslThread::Talk()] setHostname: %s failed SDK_INT=%d", hostname,
                                		Build.VERSION.SDK_INT);
                            }
                                        
                        }
                        else {
                            Method setHostnameMethod;
                            // Otherwise reflection looks up a public setHostname(String) on the
                            // concrete socket class.
                            setHostnameMethod = sslSocket.getClass().getMethod("setHostname", String.class);
                            if (setHostnameMethod != null) {
                                setHostnameMethod.invoke(sslSocket, hostname);
                                LockTrace.debug(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s", hostname);
                            }
                            else {
                            	LockTrace.debug(this, "[CAsyncSslThread::Talk()] setHostnameMethod: %s failed", hostname);
                            }
                        }
                    }
                } catch (Throwable e) {
            		LockTrace.debug(this, "[CAsyncSslThread::Talk()] Exception caught while settings hostname (%s): %s", hostname, e.toString());

                }           					
		        	
		        	
		        	sslSocket.setTcpNoDelay(true);

		        	// The handshake is forced here so that a finished session exists for the
		        	// hostname check below. A certificate rejected by the default trust managers
		        	// makes this call throw.
		        	sslSocket.startHandshake(); 

		        	String verifyName = (null != hostname) ? hostname : host;
		        	if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(verifyName, sslSocket.getSession())) {
		        		try {
		        			sslSocket.close();
		        		} catch (IOException closeEx) {
		        			
		        		}
		        		// This exception leaves talk(). run() then finds connected still false and
		        		// reports it to the client as onError.
		        		throw new SSLPeerUnverifiedException("Hostname verification failed for " + verifyName);
		        	}

		        	String remoteIpAddress = sslSocket.getInetAddress().getHostAddress();
		        	// This local shadows the port field. It holds the connected socket's remote
		        	// port, which is passed to onConnected.
		        	int port = sslSocket.getPort();

		        	// The output stream is created before the reader starts, so eWrite commands
		        	// queued behind eOpen find it set.
		        	os = new DataOutputStream(sslSocket.getOutputStream());
		        	
		        	// The reader is started before onConnected is called, so onData may reach the
		        	// client before connected becomes true.
		        	listenThread = new SslListenThread(this, sslSocket);
		        	thread = new Thread(listenThread);
		        	thread.setPriority(Thread.MAX_PRIORITY);
		        	thread.start();
		        	
		        	CLock.getInstance().myLock();
		        	LockTrace.enter();
        	        try {
					    	if(this.clientListener != null){
				    			clientListener.onConnected(id, remoteIpAddress, port);
					    	}

						        	// connected is set under the same lock as the callbacks, so
						        	// run() and the teardown cases see a consistent value.
						        	connected = true;
        	        } finally {
        	        	LockTrace.exit();
        	        	CLock.getInstance().myUnlock();
        	        }
    	        	
		        	break;
		        case eWrite:
		        	// os is null until eOpen has run. An eWrite taken before that is skipped and
		        	// is not returned to the pool.
		        	if (os != null) {
		        		os.write(cmd.data, 0, cmd.length);
		        		
   				        pool.release(cmd);
		        	}
		        	break;
		        case eCancel:
		        	// The loop ends after this command. If no connection was made, nothing else
		        	// happens and no callback fires.
		        	running = false;
		        	
		        	if(this.connected) {
		        		
			        	TaggedLog.info("SSL", "[CAsyncSslThread::Talk()], eCancel, cancel ListenTread -> ref: " + id);			        	
			        	
		        		//cancel ListenTread
		        		listenThread.cancel();
		        		//shutdownInput socket, and ignore exeception
		        		try {
		        			// Each teardown step swallows its own error so the later steps still
		        			// run. The reader was cancelled first, so the read failure caused by
		        			// closing is only logged on its side.
		        			sslSocket.shutdownInput();
		        		} catch(Throwable e) {
		        			
		        		}
		        		//shutdownOutput socket, and ignore exeception
		        		try {
		        			sslSocket.shutdownOutput();
		        		} catch(Throwable e) {
		        			
		        		}
		        		//close socket, and ignore exeception
		        		try {
		        			sslSocket.close();
		        		} catch(Throwable e) {
		        			
		        		}
				    	
				    	//Mark There is no connection
		    			CLock.getInstance().myLock();
						try {
				    		connected = false;
						} finally {
							CLock.getInstance().myUnlock();
						}
		        	}

		        	break;
		        case eClose:
		        	// Unlike eCancel, eClose keeps the listeners and reports a normal close to
		        	// both of them. If sslSocket.close() throws, that report is skipped and run()
		        	// reports onClosed with the error flag instead, because connected is still
		        	// true.
		        	running = false;
		        	if(this.connected) {
		        		
		        		TaggedLog.info("SSL", "[CAsyncSslThread::Talk()], Close, eCancel ListenTread -> ref: " + id);
			        	
		        		//cancel ListenTread
		        		listenThread.cancel();

		        		sslSocket.close();
		        		
		        	
		        		CLock.getInstance().myLock();
		        		LockTrace.enter();
		        		try {
							if(this.clientListener != null) {
								clientListener.onClosed(id, false);
							}
							if (null != closeListener) {
								closeListener.onClosed(id);
							}
		        			connected = false;
		        		} finally {
		        			LockTrace.exit();
		        			CLock.getInstance().myUnlock();
		        		}
		        		
		        	}
		        	break;
	        	}
		}
	}	
	
    @Override
    public void onClosed (boolean bError){

    	// On end of stream the reader already holds the CLock lock when it calls this. This nested
    	// lock therefore relies on CLock letting the holding thread re-enter.
    	CLock.getInstance().myLock();
    	LockTrace.enter();
        try {
		    // The client is told first. The cancel() that follows clears both listeners and queues
		    // eCancel, so the worker shuts the socket down without another callback.
		    if( this.clientListener != null) {
		    	clientListener.onClosed(id, bError);
		    }
		    
			//Close everything
			cancel();
        } finally {
        	LockTrace.exit();
        	CLock.getInstance().myUnlock();
        }

    }

    @Override
    public void onError(String message){
    	
    	CLock.getInstance().myLock();
    	LockTrace.enter();
        try{
		    // This is reached from the reader's run() for IOExceptions other than SSLException.
		    // The client's error flag is passed as true.
		    if( clientListener != null) {
		    	clientListener.onError(id, message, true);		    	
		    }
	
		    //cancel everything
		    cancel();
        } finally {
        	LockTrace.exit();
        	CLock.getInstance().myUnlock();
        }
    }
    
	@Override
	public void onData(byte[] pData, int nLength) {

		// Runs on the reader thread. pData is the reader's reused buffer, so the client must copy
		// anything it keeps before returning.
		CLock.getInstance().myLock();
		if( clientListener != null) {

			clientListener.onData(id, pData, nLength);
		}
		CLock.getInstance().myUnlock();
	}
       	
    /**
     * cancel() does not take the CLock lock itself: onClosed and onError call it while holding the
     * lock, and run() calls it after releasing the lock. Clearing the queue drops pending writes
     * and any queued eClose, so eCancel is the next command taken.
     */
    public void cancel() {
		LockTrace.enter();
		try {
    	clientListener = null;
		closeListener = null;
    	commandQueue.clear();

		IoCommand cmd = new IoCommand();
		cmd.type = IoCommand.CommandType.eCancel;
		try { commandQueue.put(cmd); } catch(InterruptedException e) { e.printStackTrace(); }
		} finally {
			LockTrace.exit();
		}
    }
	
    /**
     * eClose is queued behind any pending writes, so those writes are sent before the socket
     * closes.
     */
    public void close() {
		LockTrace.enter();
		try {
    		IoCommand cmd = new IoCommand();
    		cmd.type = IoCommand.CommandType.eClose;
    		try { commandQueue.put(cmd); } catch(InterruptedException e) { e.printStackTrace(); }
		} finally {
			LockTrace.exit();
		}
    }
	
	public int getId() {
		return id;
	}
	 
	/**
	 * setData copies the bytes, so the caller may reuse data as soon as this returns.
	 */
	public void write(byte[] data) {

		IoCommand cmd = null;
    	// The pool check skips obtain() when the pool is empty, and a null result from obtain()
    	// also falls back to a new command.
    	if(pool.available() > 0){
    		cmd = pool.obtain();
	    }
		if (cmd == null) {
			//Create a new object
			cmd = new IoCommand();
		}
		
		cmd.type = IoCommand.CommandType.eWrite;
		cmd.setData(data);
						
		try {	
			commandQueue.put(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
    }
    
	@Override
	public void run() {
		// running is set before eOpen is queued so that talk()'s loop starts. eCancel and eClose
		// are the commands that clear it.
		running = true;
	
	try {
		
			IoCommand cmd = new IoCommand();
			cmd.type = IoCommand.CommandType.eOpen;
			commandQueue.put(cmd);

				talk();
				
    		} catch (Exception e) {
    			// talk() has ended, so the cancel() below queues a command that never runs: the
    			// reader and the socket are released here, the reader first so that it reports
    			// nothing more.
    			if (listenThread != null) {
    				listenThread.cancel();
    			}
    			if (sslSocket != null) {
    				try { sslSocket.close(); } catch (IOException closeEx) { }
    			}
    			
    			CLock.getInstance().myLock();
    	        LockTrace.enter();
    	        try {
					LockTrace.debug(this, "[CAsyncSslThread::Run()] m_bConnected: %b, ref: %d, Caught: %s", connected, id, e.toString());
								
					// For example, a failed handshake or hostname check leaves connected false and
					// reaches the client as onError. A write failure on an open connection becomes
					// onClosed with the error flag.
					if(connected) {
						if ( clientListener!= null) {
							ServiceLog.log("SslThread", "[Run] Connected -> Error: " + e.toString());
							
							clientListener.onClosed(id, true);
						}
						connected = false;
					}
					else {						if (clientListener != null) {
							ServiceLog.log("SslThread", "[Run] Not Connected -> Error: " + e.toString());
							
							clientListener.onError(id, e.getMessage(), true);
		    		}						
					}

					if (null != closeListener) {
						closeListener.onClosed(id);
					}
    	        } finally {
    	        	LockTrace.exit();
    	        	CLock.getInstance().myUnlock();
    	        }
				cancel();
    		}
	
	}
}
