package app.socket;

/**
 * One unit of work for a connection thread; only eWrite uses data and length.
 */
public class IoCommand {

   public enum CommandType {
      eOpen,
      eWrite,
      eCancel,
      eClose,
      eReportError
   };
   
	public byte[] data;
	public int length;
	public CommandType type;
	
	public IoCommand()
	{
		// Starts at 256 bytes and only grows, so a pooled command keeps its largest buffer.
		data = new byte[256];
	}
	
	/**
	 * Copies the data into the reusable buffer, growing it only when needed (saves some GC).
	 * @param bData bytes to store
	 */
	public void setData(byte[] bData)
	{
	   	if(data.length < bData.length)
	   	{
    		// A larger payload replaces the buffer with a copy of the input.
    		data = bData.clone();
    	} 
	   	
    	System.arraycopy(bData, 0, data, 0, bData.length);
    	// Only the first length bytes of data are valid; the buffer may be longer.
    	length = bData.length;		
	}
}
