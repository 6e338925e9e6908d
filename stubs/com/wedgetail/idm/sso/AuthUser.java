// Stand-in for the single sign-on library's type of the same name, which no registry serves:
// only the members that mock.StaticVintelaFilter implements.
package com.wedgetail.idm.sso;

import java.util.Date;

/**
 * The user that single sign-on authenticated.
 */
public interface AuthUser {

	String getName();

	String getRealm();

	String getFullName();

	int getBadPasswordCount();

	Date getLastLoginTime();

	String[] getGroups();

	boolean isInGroup(String groupName);
}
