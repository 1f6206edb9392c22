/*
 * Declares one native time-information call that takes a verify option, with error fields and a
 * contentbuf for copied result bytes.
 */
package fendetra;

public class Gmt{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int contentlen;
	
	static
	{
		System.loadLibrary("CC_gmt");
	}
	
	public native int GetTimeInfo(int verifyOption);
	
	
    public void sendByteArrayResults(byte[] results1, int len1) 
    {
	
        contentbuf = new byte[len1];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
    }



}
