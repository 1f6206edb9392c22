package fendetra;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import org.junit.Test;

public class UtilTest {
	@Test
	public void base64RoundTripAndRefusal() {
		byte[] b = {0, -1, 10, 13, -128, 127};
		Base64 x = new Base64();
		assertEquals(0, x.Encode(b, b.length));
		assertEquals(0, x.Decode(x.contentbuf, x.contentlen));
		assertArrayEquals(b, x.contentbuf);
		assertNotEquals(0, x.Decode("no*base64".getBytes(), 9));
		assertNotEquals(0, x.errcode);
		assertNotNull(x.errmessage);
	}

	@Test
	public void hashFollowsAlgorithmNumber() throws Exception {
		byte[] b = "abc".getBytes();
		Hash h = new Hash();
		assertEquals(0, h.GetHash(b, 3));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(b), h.contentbuf);
		h.SetHashAlgorithm(3);
		assertEquals(0, h.GetHash(b, 3));
		assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(b), h.contentbuf);
	}

	@Test
	public void timeIsNow() throws Exception {
		Gmt g = new Gmt();
		assertEquals(0, g.GetTimeInfo(0));
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		assertTrue(Math.abs(f.parse(new String(g.contentbuf)).getTime() - System.currentTimeMillis()) < 60000);
	}
}
