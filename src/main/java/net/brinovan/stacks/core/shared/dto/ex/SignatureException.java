package net.brinovan.stacks.core.shared.dto.ex;

/**
 * Thrown when the cryptographic signature does not match.
 * 
 */
public class SignatureException extends Exception {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;
}
