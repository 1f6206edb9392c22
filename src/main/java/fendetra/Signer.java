/*
 * Declares native signing calls: attached, added-signer, P1 with a key password, detached, and a
 * general SignData with an option flag. Signed output is copied into signedbuf. The configuration
 * path and hash algorithm live only in Java fields with plain getters and setters; none of the
 * native methods take them as parameters.
 */
package fendetra;

public class Signer{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] signedbuf;
    public int signedlen;
	
    private String m_ConfPath;
    /**
     * Defaults to 0; SetHashAlgorithm stores any int without checking it.
     */
    private int m_nHashAlgorithm = 0;    
    
	static
	{
		System.loadLibrary("CC_signer");
	}
	
	public native int GetSignedData(byte[] content,int contentlen , byte[] cert, int certlen,byte[] prikey, int prikeylen);
	
	public native int GetAddSignedData(byte[] content,int contentlen , byte[] signeddata, int signeddatalen,byte[] prikey, int prikeylen);
	
	public native int GetSignedDataP1(byte[] content,int contentlen , String prikeypasswd, byte[] cert, int certlen);
	
	public native int GetSignedDataNoContent(byte[] content,int contentlen , byte[] cert, int certlen,byte[] prikey, int prikeylen);
		
	public native int SignData(byte[] content ,int contentlen , byte[] cert, int certlen,byte[] prikey, int prikeylen,
								byte[] encPriKey,int xOption);
    
    
    /**
     * Copies len1 bytes of results1 into a new signedbuf; signedlen is left for other code to set.
     */
    public void sendByteArrayResults(byte[] results1, int len1) 
    {
        signedbuf = new byte[len1];
        System.arraycopy(results1, 0, signedbuf, 0, len1);
    }
 
	/**
	 * Passing null throws NullPointerException; "" and non-empty strings are both stored
	 * unchanged.
	 */
	public void SetConfPath(String _ConfPath)
	{
		if ( _ConfPath.equals("") ) 
			m_ConfPath = "";
		else
			m_ConfPath = _ConfPath;
	}
	
	/**
	 * Never returns null: an unset path and an empty one both read back as "".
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
	
	public void SetHashAlgorithm(int hashAlgorithm)
	{
		m_nHashAlgorithm = hashAlgorithm;
	}
	
	public int GetHashAlgorithm()
	{
		return m_nHashAlgorithm;
	}
	
}
