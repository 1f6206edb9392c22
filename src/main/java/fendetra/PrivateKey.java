/*
 * Declares native calls that take a password and an encrypted private key, one to decrypt it and
 * one named GetRFromKey. The result bytes are copied into prikeybuf.
 */
package fendetra;

public class PrivateKey{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] prikeybuf;
    public int prikeylen;
	
	static
	{
		System.loadLibrary("CC_privatekey");
	}
	
	public native int DecryptPriKey(String password, byte[] encPriKey, int encPriKeylen );
	
	public native int GetRFromKey(String password, byte[] encPriKey, int encPriKeylen);
	
	
    public void sendByteArrayResults(byte[] results1, int len1) 
    {
	
        // Each call drops the earlier prikeybuf reference and allocates len1 bytes anew.
        prikeybuf = new byte[len1];
        System.arraycopy(results1, 0, prikeybuf, 0, len1);
    }
    
}
