// Stand-in for the single sign-on library's type of the same name, which no registry serves:
// mock.StaticVintelaFilter only names it as a return type, so it has no members.
package com.wedgetail.idm.sso;

/**
 * The NTLM data of a login.
 */
public interface NtlmUserInfo {
}
