/*
 * Checked exception for a licence key that is empty, lacks a separator or fails verification.
 */
package net.brinovan.stacks.core.security.licence;

public class IncorrectLicenceKey extends Exception {

	private static final long serialVersionUID = 1L;

}
