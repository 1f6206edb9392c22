/*
 * Declares native signature checks for single, multi-signer, detached and P1 signatures. The
 * recovered content and signer certificate come back together through one four-argument
 * sendByteArrayResults. The configuration path and hash algorithm work as in Signer: Java-only
 * fields with simple accessors.
 */
package fendetra;

public class Verifier{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] contentbuf;
    public int contentlen;
	
    public byte[] certbuf;
    public int certlen;
    
    /**
     * Starts at 0, and no Java method here changes it.
     */
    public int certcnt = 0;
    
    private String m_ConfPath;
    private int m_nHashAlgorithm = 0;
    
	
	static
	{
		System.loadLibrary("CC_verifier");
	}
	
	public native int VerSignedData(byte[] content,int contentlen);
	
	public native int VerMultiSignedData(byte[] content,int contentlen , int xMode);
	
	public native int VerSignedDataNoContent(byte[] userData, int userDataLen, byte[] orgData, int orgDataLen);

	public native int VerSignedDataP1(byte[] userData, int userDataLen, byte[] cert, int certLen, byte[] contentData, int contentDataLen);
	
   
    /**
     * Both arrays are allocated before either copy. An invalid len2 therefore throws only after
     * contentbuf has been replaced, leaving certbuf stale. The contentlen and certlen fields are
     * not updated.
     */
    public void sendByteArrayResults(byte[] results1, int len1, byte[] results2, int len2) 
    {
	
        contentbuf = new byte[len1];
        certbuf = new byte[len2];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
        System.arraycopy(results2, 0, certbuf, 0, len2);
    }
    
	/**
	 * Null input throws NullPointerException; otherwise the string is kept as given.
	 */
	public void SetConfPath(String _ConfPath)
	{
		if ( _ConfPath.equals("") ) 
			m_ConfPath = "";
		else
			m_ConfPath = _ConfPath;
	}
	
	/**
	 * Returns "" when the path is null or empty, so the result is always a non-null string.
	 */
	public String GetConfPath()
	{
		if ( m_ConfPath == null )
			return "";
		if ( m_ConfPath.equals("") )
			return "";
		if ( m_ConfPath.length() == 0 )
			return "";
		else
			return m_ConfPath;
	}
	
	/**
	 * Stores the value unchecked; the default is 0 until this is called.
	 */
	public void SetHashAlgorithm(int hashAlgorithm)
	{
		m_nHashAlgorithm = hashAlgorithm;
	}
	
	public int GetHashAlgorithm()
	{
		return m_nHashAlgorithm;
	}
	
}
