/*
 * Checks that a token made by Token.createToken reads back as id, type, the third argument and the
 * expiry, and that it maps through TokenFactory to its token class and reports expiry. It checks
 * that strings that are not cipher text throw, and that Server.main prints the encrypted code and
 * pass found in the config.
 */
package com.bratanex.auth.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bratanex.auth.server.Server;
import com.haitsoft.framework.core.context.HaitContext;
import com.haitsoft.framework.core.util.EnDeUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TokenTest {

	@Test
	public void createdTokenReadsBackItsFieldsTypeAndExpiry() {
		long expiry = System.currentTimeMillis() + 60000L;
		String token = Token.createToken("EMP", "e1", 2, expiry);

		assertArrayEquals(new String[] { "e1", "EMP", "2", String.valueOf(expiry) },
				Token.decryptTokenToArray(token));
		assertEquals("EMP", TokenFactory.getTokenType(token));
		assertTrue(TokenFactory.getToken(TokenFactory.getTokenType(token)) instanceof EmpToken);
		assertFalse(Token.isExpired(token));
		assertTrue(Token.isExpired(Token.createToken("EMP", "e1", 2, System.currentTimeMillis() - 1000L)));
	}

	@Test
	public void tokenThatIsNotCipherTextThrows() {
		String token = Token.createToken("EMP", "e1", 0, System.currentTimeMillis() + 60000L);
		// the last digit changed: still hex, but no longer what the cipher wrote
		String tampered = token.substring(0, token.length() - 1) + (token.endsWith("0") ? "1" : "0");
		// Any RuntimeException is accepted, whether the input is not hex at all or hex that fails
		// decryption.
		for (String notToken : new String[] { "NOTATOKEN", tampered }) {
			try {
				TokenFactory.getTokenType(notToken);
				fail("read " + notToken);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void serverMainPrintsTheEncryptedCodeAndPassThatTheConfigHolds() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Server.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\\s+");
		EnDeUtil serverCipher = new EnDeUtil("bratanex_server");
		assertEquals("mall", serverCipher.decrypt(lines[0]));
		assertEquals("123456", serverCipher.decrypt(lines[1]));
		// The config holds the code and pass already encrypted, and the printed text must match it
		// exactly.
		assertEquals(HaitContext.getConfig().get("server_code"), lines[0]);
		assertEquals(HaitContext.getConfig().get("server_pass"), lines[1]);
	}
}
