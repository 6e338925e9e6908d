package it.dalritix.esselunga.auth;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Eccezione lanciata dai componenti di autorizzazione 
 * 
 */
public class AuthException extends RuntimeException {

	/**
	 * The cause is kept in this field and as text in stackTrace; the superclass is built from the
	 * message alone.
	 */
	private Throwable cause = null;
	private String stackTrace = null;

	/**
	 * Costruisce e inizializza l'eccezione del componente di autorizzazione
	 * utilizzando la <code>cause</code> a cui &egrave stato delegato
	 * l'errore. Con tale costruttore viene memorizzato
	 * lo <i>stack trace</i> della <code>cause</code> in modo da poterlo 
	 * eventualmente loggare. 
	 * @param msg Il messaggio d'errore.
	 * @param cause La causa dell'errore
	 * @see Throwable
	 */
	public AuthException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
		StringWriter sw = new StringWriter();
		// cause must not be null here. Its trace is captured as text when the exception is built,
		// so printing later shows it as it was then.
		cause.printStackTrace(new PrintWriter(sw));
		stackTrace = sw.toString();
	}

	/**
	 * Costruisce e inizializza l'eccezione del componente di autorizzazione.
	 * @param msg Il messaggio di errore.
	 */
	public AuthException(String msg) {
		super(msg);
	}

	public void printStackTrace() {
		printStackTrace(System.err);
	}

	public void printStackTrace(PrintWriter w) {
		// Locking the writer keeps this trace and the appended cause together when other threads
		// print to the same writer.
		synchronized (w) {
			super.printStackTrace(w);
			if (stackTrace != null) {
				w.print("\nCausa:\n");
				w.print(stackTrace);
			}		
	
		}
	}

	public void printStackTrace(PrintStream s) {
		// The cause is written with print, which autoflush does not flush.
		PrintWriter w = new PrintWriter(s, true);
		printStackTrace(w);
		w.flush();
	}

	public String toString() {
		return this.getClass().getName() + ": " + getMessage();
	}
}
