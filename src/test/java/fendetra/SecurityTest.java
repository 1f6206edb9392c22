/*
 * Tests the library against fixture files under target/data and against services on localhost,
 * covering Base64, hashing, time, signing, envelopes, certificates, validation and time stamps.
 * Each call returns an int status, which ok or bad checks, and leaves its output in public fields
 * of the same object, such as contentbuf or signedbuf. Later calls on an object replace those
 * fields, so each step reads its results before the next call runs.
 */
package fendetra;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.security.MessageDigest;
import org.junit.Test;

public class SecurityTest {
	final String PW = "password1", CONF = "target/data/conf", CRL = "localhost/crl", H = "localhost";
	/**
	 * The fixtures are read from disk each time JUnit creates an instance, and f throws Exception.
	 */
	final byte[] T = "text".getBytes(), C = f("conf/signCert.der"), K = f("u.key"), E = f("conf/signPri.key"), CA = f("conf/ca.pem"), S = f("s.pem");
	final int CL = C.length, KL = K.length, EL = E.length, AL = CA.length, SL = S.length;

	/**
	 * A field initializer that can throw a checked exception requires every constructor to declare
	 * it.
	 */
	public SecurityTest() throws Exception {
	}

	static byte[] f(String n) throws Exception {
		return Files.readAllBytes(Paths.get("target/data", n));
	}

	/**
	 * Zero means success for every library status checked here.
	 */
	static void ok(int r) {
		assertEquals(0, r);
	}

	static void bad(int r) {
		assertNotEquals(0, r);
	}

	static void same(byte[] a, byte[] b) {
		assertArrayEquals(a, b);
	}

	@Test
	public void base64HashAndTime() throws Exception {
		Base64 b = new Base64();
		ok(b.Encode(E, EL));
		ok(b.Decode(b.contentbuf, b.contentlen));
		same(E, b.contentbuf);
		// Decoding only three bytes of the text must fail and also set errmessage.
		bad(b.Decode(T, 3));
		assertNotNull(b.errmessage);
		Hash h = new Hash();
		ok(h.GetHash(T, 4));
		// The result must match the JDK's SHA-256 of the same four bytes.
		same(MessageDigest.getInstance("SHA-256").digest(T), h.contentbuf);
		Gmt g = new Gmt();
		ok(g.GetTimeInfo(0));
		// The delta of 6e4 milliseconds allows the returned time to differ from now by up to one
		// minute.
		assertEquals(System.currentTimeMillis(), new java.text.SimpleDateFormat("yyyyMMddHHmmssX").parse(new String(g.contentbuf)).getTime(), 6e4);
	}

	@Test
	public void signAndVerify() throws Exception {
		PrivateKey k = new PrivateKey();
		ok(k.DecryptPriKey(PW, E, EL));
		Signer s = new Signer();
		ok(s.GetSignedData(T, 4, C, CL, k.prikeybuf, k.prikeylen));
		// d is kept because the sign calls below overwrite s.signedbuf.
		byte[] d = s.signedbuf, c = f("s.key");
		Verifier v = new Verifier();
		v.SetConfPath(CONF);
		ok(v.VerSignedData(d, d.length));
		same(T, v.contentbuf);
		same(C, v.certbuf);
		ok(s.SignData(T, 4, C, CL, PW.getBytes(), 9, E, 1));
		ok(v.VerSignedDataNoContent(s.signedbuf, s.signedlen, T, 4));
		ok(s.GetSignedData(T, 4, S, SL, c, c.length));
		s.SetConfPath(CONF);
		// This needs the conf path set just above, and it adds a second signature to the data from
		// the previous call.
		ok(s.GetAddSignedData(T, 4, s.signedbuf, s.signedlen, K, KL));
		ok(v.VerMultiSignedData(s.signedbuf, s.signedlen, 1));
		assertEquals(2, v.certcnt);
		same(C, v.certbuf);
		ok(s.GetSignedDataP1(T, 4, PW, C, CL));
		ok(v.VerSignedDataP1(s.signedbuf, s.signedlen, C, CL, T, 4));
		v.SetConfPath("target/data"); // not the CA
		bad(v.VerSignedData(d, d.length));
	}

	@Test
	public void envelopeAndPassword() {
		Encrypt c = new Encrypt();
		Decrypt d = new Decrypt();
		ok(c.EncEnvelopedData(T, 4, C, CL));
		ok(d.DecEnvelopedData(c.envelopedbuf, c.envelopedlen, C, CL, K, KL));
		same(T, d.contentbuf);
		// The length 6 uses only the first six characters, so "secret" decrypts below and "secreT"
		// does not.
		ok(c.EncryptData2(T, 4, "secret!", 6));
		ok(d.DecryptData(c.envelopedbuf, c.envelopedlen, "secret"));
		same(T, d.contentbuf);
		bad(d.DecryptData(c.envelopedbuf, c.envelopedlen, "secreT"));
	}

	@Test
	public void certificate() throws Exception {
		PrivateKey k = new PrivateKey();
		ok(k.GetRFromKey(PW, E, EL));
		Certificate c = new Certificate();
		ok(c.VerifyVID(C, CL, k.prikeybuf, 20, "8001011234567"));
		bad(c.VerifyVID(C, CL, k.prikeybuf, 20, "8001011234568"));
		ok(c.ExtractCertInfo(C, CL));
		assertEquals("CN=u CN=CA 02 Digital Signature, Non Repudiation", c.subject + " " + c.issuer + " " + c.serial + " " + c.keyusage);
		ok(c.CCMakePfx(C, CL, K, KL, CA, AL, T, 4));
		ok(c.CCParsePfx(c.pfxbuf, c.pfxlen, T, 4));
		same(C, c.certbuf);
		ok(new Signer().GetSignedData(T, 4, C, CL, c.prikeybuf, c.prikeylen));
		ok(c.GetCertFromLdap("o=t", 18389));
		same(C, c.contentbuf);
	}

	@Test
	public void validation() {
		// This sets a default path that the validation calls below use.
		new CCutil().SetDefaultEnvPath(CONF.getBytes(), 16);
		Certificate c = new Certificate();
		byte[] n = {1, 2}, m = new byte[2];
		ok(c.ValidateCert(C, CL, CRL, 18080));
		bad(c.ValidateCert(S, SL, CRL, 18080));
		ok(c.ValidateCertEx(C, CL, CRL, 18080, CA, AL));
		bad(c.ValidateCertEx(C, CL, CRL, 18080, S, SL));
		ok(c.ValidateCertOCSP(C, CL, H, 18081, CA, n));
		bad(c.ValidateCertOCSP(S, SL, H, 18081, CA, n));
		ok(c.ValidateCertExOCSP(C, CL, H, 18081, CA, AL, n, m));
		// The call fills m, and it must equal the n that was passed in.
		same(n, m);
	}

	@Test
	public void timeStamp() throws Exception {
		CCTsp t = new CCTsp();
		byte[] p = "1.2.3.5".getBytes(), u = "http://localhost:18080/cgi-bin/tsa".getBytes(), l = CRL.getBytes();
		ok(t.GetTimeStampToken(p, 7, u, u.length, T, 4, 3));
		byte[] k = t.contentbuf;
		ok(t.GetTimeStampTokenInfo(k, k.length, 1));
		assertEquals("1.2.3.5", t.policy);
		// hashvalue must be the SHA-512 of T as 128 uppercase hex digits, padded with zeros.
		assertEquals(String.format("%0128X", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-512").digest(T))), t.hashvalue);
		ok(t.VerifyTimeStampToken(k, k.length, l, 13, 18080));
		// Flipping the low bit of one byte near the end of the token must make verification fail.
		k[k.length - 9] ^= 1;
		bad(t.VerifyTimeStampToken(k, k.length, l, 13, 18080));
	}
}
