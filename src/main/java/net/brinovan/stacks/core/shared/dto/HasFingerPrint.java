package net.brinovan.stacks.core.shared.dto;

/**
 * Objects that implement HasFingerPrint can append signatures of their child object to them.
 */
public interface HasFingerPrint {
	/**
	 * Appends this object's field values to sb. Parents call it on their children.
	 */
	public void fingerPrint(StringBuilder sb);
}
