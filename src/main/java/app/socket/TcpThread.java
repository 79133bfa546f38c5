/*
 * Runs one plain TCP client connection on a worker thread fed by a command queue, like SslThread
 * but with no handshake or hostname check. run() queues eOpen, and talk() executes commands in
 * order. write(), close() and cancel() only enqueue commands. A TcpListenThread reads the socket
 * and calls onData and onClosed here, and both forward to the client listener under the CLock
 * lock.
 */
package app.socket;

import JavaVoipCommonCodebaseItf.CLock;

import app.voip.TcpClientListener;
import common.util.log.LockTrace;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class TcpThread implements Runnable, TcpEventListener {

	private TcpClientListener clientListener;
	private TcpCloseListener closeListener;

	private CommandQueue commandQueue;
	
	private String host;
	private int port;
	private boolean connected;
	private boolean running;
	private TcpListenThread listenThread;
	private Socket socket;
	private Thread thread;
	private CommandPool pool;
	private int id;
	
	public TcpThread(
			int id, TcpClientListener clientListener,
			TcpCloseListener closeListener,			
			String host, int port)
	{
		this.id = id;
		this.clientListener = clientListener;
		this.closeListener = closeListener;
		
		commandQueue = new CommandQueue();		
		this.host = host;
		this.port = port;
		connected = false;
		
		this.pool = new CommandPool();
	}
	
	/**
	 * Any IOException from opening, writing or tearing down leaves the loop and is reported by
	 * run().
	 */
	private void talk() throws IOException {
		
		IoCommand cmd = null;
		DataOutputStream os = null;
		
		while (running){
			try { 
				cmd = commandQueue.take();
			} catch(InterruptedException e) { 
				e.printStackTrace();
				return; 
			}

	        	switch(cmd.type){
		        case eOpen:
		        	// The connect runs synchronously on the worker thread. A refused or
		        	// unreachable host throws to run(), which reports onError because connected is
		        	// still false.
		        	socket = new Socket(host, port);
		        	socket.setTcpNoDelay(true);

		       		os = new DataOutputStream(socket.getOutputStream());

		       		String remoteIpAddress = socket.getInetAddress().getHostAddress();
		       		// This local shadows the port field and holds the socket's remote port, which
		       		// is passed to onConnected.
		       		int port = socket.getPort();
		        	
		        	listenThread = new TcpListenThread(this, socket);
		        	thread = new Thread(listenThread);
		        	// The reader starts before onConnected is called, so its onData may reach the
		        	// client before connected is set.
		        	thread.start();
		        	
		        	CLock.getInstance().myLock();
		        	LockTrace.enter();
        	        try {
					    
					if(this.clientListener != null){
					
						clientListener.onConnected(id, remoteIpAddress, port);
						
					}	

				      connected = true;
        	        } finally {
        	        	LockTrace.exit();
        	        	CLock.getInstance().myUnlock();
        	        }
		        	
		       	break;
		        case eWrite:
		        	// os stays null until eOpen has run. A write taken before that is skipped
		        	// without being returned to the pool.
		        	if (os != null) {
		        		os.write(cmd.data, 0, cmd.length);

   				        pool.release(cmd);
		        	}
		        	break;
		        case eCancel:
		        	// The loop ends after this command whether or not a connection exists.
		        	running = false;
		        	if(this.connected) {
		        		//cancel ListenTread
		        		listenThread.cancel();
		        		
		        		//After a cancel, the socket will be closed, and should not be used.
		        		socket.shutdownInput();
		        		// These calls are not guarded. An IOException from them leaves talk(), and
		        		// run() then closes the socket. By then cancel() has cleared the
		        		// listeners, so nothing is reported.
		        		socket.shutdownOutput();
		        		socket.close();
					    	
				    	//Mark There is no connection
				    	connected = false;
		        	}
		        	break;
		        case eClose:
		        	// eClose reports a normal close to both listeners. If socket.close() throws,
		        	// run() reports onClosed instead, because connected is still true.
		        	running = false;
		        	if(this.connected) {
		        		//cancel ListenTread
		        		listenThread.cancel();		        							    	
		        		socket.close();
					          	
		        		CLock.getInstance().myLock();
		        		LockTrace.enter();
		        		try {
		        			
							if(this.clientListener != null){
								clientListener.onClosed(id);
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
    public void onClosed(){
    	
    	// On end of stream the reader already holds the CLock lock when it calls this, so the same
    	// thread takes the lock again here.
    	CLock.getInstance().myLock();
    	LockTrace.enter();
        try {
		    // After the client is told, cancel() clears both listeners and queues eCancel, so the
		    // worker tears the socket down without further callbacks.
		    if( this.clientListener != null) {
		    	clientListener.onClosed(id);
		    }
		    
			//Close everything
			cancel();
        } finally {
        	LockTrace.exit();
        	CLock.getInstance().myUnlock();
        }
    }
    
    @Override
    public void onData(byte[] pData, int nLength){
    	
    	// Called on the reader thread with its reused buffer, so clients must copy any bytes they
    	// keep before returning.
    	CLock.getInstance().myLock();
    	try {
		    if( clientListener != null) {
		    	clientListener.onData(id, pData, nLength);
		    	
		    }
        } finally {
        	CLock.getInstance().myUnlock();
        }
    }
    
    /**
     * Listeners are cleared before eCancel is queued, and pending commands are discarded; eCancel
     * itself stops the loop, so it is handled even when queued while another command runs.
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
     * eClose goes behind pending writes, so they are sent before the socket is closed. cancel(),
     * by contrast, drops them.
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
    
	/**
	 * setData copies data into the command, so the caller may reuse the array once this returns.
	 */
	public void write(byte[] data) {
		       
         // retrieve an old command if possible instead of always allocating a new one
         IoCommand cmd = null;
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
		// running must be set before talk() starts, because its loop checks the flag before taking
		// the first command.
		running = true;
			
			try {
				
				IoCommand cmd = new IoCommand();
				cmd.type = IoCommand.CommandType.eOpen;
				commandQueue.put(cmd);
				
				talk();
				
	    	} catch (Exception e) {
    			// talk() has ended, so no queued cancel would run: the reader and the socket are
    			// released here, the reader first so that it reports nothing more.
    			if (listenThread != null) {
    				listenThread.cancel();
    			}
    			if (socket != null) {
    				try { socket.close(); } catch (IOException closeEx) { }
    			}
    			
    			CLock.getInstance().myLock();
    	        LockTrace.enter();
    	        try {					
					// For example, a refused connect leaves connected false and reaches the client
					// as onError(id, message). A failed write on an open socket becomes
					// onClosed(id).
					if(connected) {
						if ( clientListener!= null) {
							
							clientListener.onClosed(id);
						}
						connected = false;
					}
					else {
						if (clientListener != null) {
							clientListener.onError(id, e.getMessage());
	    			    }
					}
					
					// The close listener is told of every failure, connected or not, unless
					// cancel() has already cleared it.
					if (null != closeListener) {
						closeListener.onClosed(id);
					}
					
    	        } finally {
    	        	LockTrace.exit();
    	        	CLock.getInstance().myUnlock();
    	        } 			
    		}
	}
}
