// Stand-in for the single sign-on library's type of the same name, which no registry serves:
// mock.StaticVintelaFilter only names it as a return type, so it has no members.
package com.dstc.security.kerberos;

/**
 * A Kerberos service ticket.
 */
public interface Ticket {
}
