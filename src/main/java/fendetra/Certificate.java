/*
 * Declares native certificate operations: extracting fields, validating online or by OCSP,
 * checking an identity number, fetching from a directory server, and building or parsing a PFX
 * bundle. Each output has its own byte-array and length pair. A matching sendByteArrayResults
 * method copies bytes into each buffer, and the parsed certificate details are held as public
 * strings. A separate configuration path is kept in Java only and never becomes null once read
 * through GetConfPath.
 */
package fendetra;

public class Certificate{
	
    public int errcode=0;
    public String errmessage;
    public String errdetailmessage;

    public byte[] certbuf;
    public int certlen;
    
    public byte[] contentbuf;
    public int contentlen;
	
	
    public String version;
    public String from;
    public String to;
    public String issuer;
    public String issuerAltName;
    public String subject;
    public String subjectAltName;
    public String subjectAlgId;
    public String basicConstraint;
    public String serial;
    public String policy;
    public String policyConstraint;
    public String keyusage;
    public String pubkey;
    public String signature;
    public String signatureAlgId;
    public String distributionPoint;
    public String authorityKeyId;
    public String subjectKeyId;
    

    public byte[] prikeybuf;
    public int    prikeylen;
    
    public byte[] capubsbuf;
    public int    capubslen;
    
    public byte[] pfxbuf;
    public int    pfxlen;
    
    
	/**
	 * Loads the library once on class initialization; if it fails, the class cannot be used at
	 * all.
	 */
	static
	{
		System.loadLibrary("CC_certificate");
	}
	
	
	public native int ExtractCertInfo(byte[] x, int xlen);
	
	public native int ValidateCert(byte[] x, int xlen, String url, int port);
	
	public native int ValidateCertOCSP(byte[] x, int xlen, String url, int port, byte[] cacert, byte[] nonce);

	
	public native int VerifyVID(byte[] x, int xlen, byte[] y, int ylen, String idn);

	public native int GetCertFromLdap(String dn, int port);

	public native int CCMakePfx(byte[] x, int xlen, byte[] y, int ylen, byte[] z, int zlen, byte[] password, int passlen);

	public native int CCParsePfx(byte[] x, int xlen, byte[] password, int passlen);
	public native int ValidateCertEx(byte[] x, int xlen, String url, int port, byte[] cacert, int calen);
	public native int ValidateCertExOCSP(byte[] x, int xlen, String url, int port, byte[] cacert, int calen, byte[] nonce1, byte[] nonce2);
	
	
    /**
     * This and the four copy methods below share one pattern: each makes a fresh array of exactly
     * len1 bytes and copies results1 from index 0. A negative len1 or a len1 larger than results1
     * throws, and the matching length field is never set by these methods.
     */
    public void sendByteArrayResults(byte[] results1, int len1) 
    {
	
        contentbuf = new byte[len1];
        System.arraycopy(results1, 0, contentbuf, 0, len1);
    }
    
    public void sendByteArrayResultsCert(byte[] results1, int len1) 
    {
	
        certbuf = new byte[len1];
        System.arraycopy(results1, 0, certbuf, 0, len1);
    }
    
    public void sendByteArrayResultsPrikey(byte[] results1, int len1) 
    {
	
        prikeybuf = new byte[len1];
        System.arraycopy(results1, 0, prikeybuf, 0, len1);
    }
    
    public void sendByteArrayResultsCapubs(byte[] results1, int len1) 
    {
	
        capubsbuf = new byte[len1];
        System.arraycopy(results1, 0, capubsbuf, 0, len1);
    }
 
    public void sendByteArrayResultsPfx(byte[] results1, int len1) 
    {
	
        pfxbuf = new byte[len1];
        System.arraycopy(results1, 0, pfxbuf, 0, len1);
    }

	

    /**
     * Stays null until SetConfPath is called; GetConfPath hides this by returning "".
     */
    private String m_ConfPath;

    /**
     * A null argument throws NullPointerException at the equals call; any other string, ""
     * included, is stored as given.
     */
    public void SetConfPath(String _ConfPath)
    {
            if ( _ConfPath.equals("") ) 
                    m_ConfPath = "";
            else
                    m_ConfPath = _ConfPath;
    }

    /**
     * Returns "" for an unset or empty path, so callers can test the result with equals("")
     * without a null check.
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

}
