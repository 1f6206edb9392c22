/*
 * Declares native calls that open enveloped data using a certificate and private key, or decrypt
 * data with a password, given either as a String or with an explicit length. Plaintext is copied
 * into contentbuf.
 */
package fendetra;

public class Decrypt{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int contentlen;
	
	static
	{
		System.loadLibrary("CC_decrypt");
	}
	
	public native int DecEnvelopedData(byte[] envelopedData, int envelopedDataLen, byte[] verCert, int verCertlen, byte[] verPriKey, int verPriKeylen);
	
	public native int DecryptData(byte[] encryptData, int encryptDataLen, String password);
	
	public native int DecryptData2(byte[] encryptData, int encryptDataLen, String password, int encryptPassLen);
	
	
    /**
     * Replaces contentbuf with a copy of the first len1 bytes; contentlen is untouched.
     */
    public void sendByteArrayResults(byte[] results1, int len1)
    {
	
        contentbuf = new byte[len1];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
    }
}
