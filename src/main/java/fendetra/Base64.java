/*
 * Wraps Base64 Encode and Decode in a native library; results come back through public fields,
 * with sendByteArrayResults copying bytes into contentbuf.
 */
package fendetra;

public class Base64{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int contentlen;
	
    
	static
	{
		System.loadLibrary("CC_base64");
	}
	
	public native int Encode(byte[] content ,int contentlen);
	
	public native int Decode(byte[] content ,int contentlen);
	
	 public void sendByteArrayResults( byte[]  results1 , int len1) 
     {
		// Only the first len1 bytes are copied, and contentlen is not updated here.
		contentbuf = new byte[len1];
	    System.arraycopy(results1, 0, contentbuf, 0, len1);
     }

	
}
