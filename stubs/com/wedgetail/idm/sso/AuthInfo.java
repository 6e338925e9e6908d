// Stand-in for the single sign-on library's type of the same name, which no registry serves:
// only the members that mock.StaticVintelaFilter implements.
package com.wedgetail.idm.sso;

import com.dstc.security.kerberos.Ticket;

import org.ietf.jgss.GSSCredential;

/**
 * What a request authenticated by single sign-on tells about its login.
 */
public interface AuthInfo {

	AuthUser getAuthenticatedUser();

	GSSCredential getDelegCredential();

	Ticket getServiceTicket();

	String getKDC();

	boolean isNegotiate();

	NtlmUserInfo getNtlmUserInfo();
}
