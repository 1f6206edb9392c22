/*
 * Declares a native GetHash over a byte buffer and keeps a hash-algorithm setting that is set and
 * read through Java methods. The digest is copied into contentbuf.
 */
package fendetra;

public class Hash{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int contentlen;
	
    /**
     * Starts at 0 and is stored without any range check; GetHash takes no algorithm argument.
     */
    private int m_nHashAlgorithm = 0;
    
	static
	{
		System.loadLibrary("CC_hash");
	}
	
	public native int GetHash(byte[] userData, int userDataLen);
	
	
    public void sendByteArrayResults(byte[] results1, int len1) 
    {
	
        contentbuf = new byte[len1];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
    }



	public void SetHashAlgorithm(int hashAlgorithm)
	{
		m_nHashAlgorithm = hashAlgorithm;
	}
	
	public int GetHashAlgorithm()
	{
		return m_nHashAlgorithm;
	}

	
}
