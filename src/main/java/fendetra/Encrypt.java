/*
 * Declares native calls that build enveloped data for a recipient certificate or encrypt data with
 * a password. The output goes to envelopedbuf, not contentbuf.
 */
package fendetra;

public class Encrypt{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] envelopedbuf;
    public int envelopedlen;
	
	static
	{
		System.loadLibrary("CC_encrypt");
	}
	   /**
	    * Copies len1 bytes into a new envelopedbuf; envelopedlen is not set by this method.
	    */
	   public void sendByteArrayResults(byte[] results1, int len1)
	    {
	
	        envelopedbuf = new byte[len1];
	        System.arraycopy(results1, 0, envelopedbuf, 0, len1);
	    }
	public native int EncEnvelopedData(byte[] content ,int contentlen ,byte[] encCert ,int encCertlen );
	
	public native int EncryptData(byte[] data ,int inlen , String password);
	
	public native int EncryptData2(byte[] data ,int inlen , String password, int passlen);
	
}
