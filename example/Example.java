// The library's example: signs a text with the test user's key, verifies it, prints the signer.
import fendetra.*;
import java.nio.file.*;

public class Example {
	public static void main(String[] a) throws Exception {
		// Needs one argument, the text to sign.
		byte[] t = a[0].getBytes(), k = Files.readAllBytes(Paths.get("target/data/conf/signPri.key")), c = Files.readAllBytes(Paths.get("target/data/u.pem"));
		PrivateKey p = new PrivateKey();
		p.DecryptPriKey("password1", k, k.length);
		Signer s = new Signer();
		s.GetSignedData(t, t.length, c, c.length, p.prikeybuf, p.prikeylen);
		Verifier v = new Verifier();
		v.VerSignedData(s.signedbuf, s.signedlen);
		Certificate i = new Certificate();
		// The signer name is read from the certificate inside the signed data.
		i.ExtractCertInfo(v.certbuf, v.certlen);
		System.out.println(new String(v.contentbuf) + " signed by " + i.subject);
	}
}
