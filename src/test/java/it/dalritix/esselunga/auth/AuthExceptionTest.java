/*
 * Checks that printStackTrace on an AuthException prints its own message and frames first, then a
 * "Causa:" line followed by the cause's full trace.
 */
package it.dalritix.esselunga.auth;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AuthExceptionTest {

	@Test
	public void traceIsFollowedByTheCauseTrace() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new AuthException("accesso negato", new IllegalStateException("connessione chiusa")).printStackTrace(new PrintStream(out));
		String trace = out.toString();
		// An index above zero proves the cause block comes after the exception's own header, not
		// at its start.
		int causa = trace.indexOf("\nCausa:\njava.lang.IllegalStateException: connessione chiusa\n\tat ");
		assertTrue(trace, trace.startsWith("it.dalritix.esselunga.auth.AuthException: accesso negato\n\tat "));
		assertTrue(trace, causa > 0);
	}
}
