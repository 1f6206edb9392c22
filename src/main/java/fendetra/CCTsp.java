/*
 * Declares native calls that get, verify and read time-stamp tokens. Outcomes are kept in public
 * fields: the error code and messages, content and certificate buffers, and string fields for
 * token details such as policy, generation time, hash and serial number.
 */
package fendetra;

public class CCTsp{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] certbuf;
    public int certlen;
    
    public byte[] contentbuf;
    public int contentlen;
	
    
    public String policy;
    public String gentime;
    public String hashalgorithm;
    public String hashvalue;
    public String nonce;
    public String serialnumber;
    
	static
	{
		// Runs once when the class is initialized. If the library is not on the library path,
		// UnsatisfiedLinkError is thrown and none of the native methods can be used.
		System.loadLibrary("CC_tsp");
	}
	
    public void sendByteArrayResults(byte[] results1, int len1)
    {
	
        contentbuf = new byte[len1];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
    }
    
    /**
     * Works like sendByteArrayResults but fills certbuf; certlen is left unchanged.
     */
    public void sendByteArrayResultsCert(byte[] results1, int len1) 
    {
	
        certbuf = new byte[len1];
        System.arraycopy(results1, 0, certbuf, 0, len1);
    }
    
	public native int GetTimeStampToken(byte[] policy,int policylen,byte[] url,int urllen, byte[] clientid, int clientidlen, int gethashOID);
	
	public native int VerifyTimeStampToken(byte[] token, int tokenlen, byte[] url, int urllen, int port);
	
	public native int GetTimeStampTokenInfo(byte[] x, int xlen, int verifyOption);
	
	
}
