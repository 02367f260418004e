package uk.co.alrotro.wtm.http.handler.servlet;

/**
 * A RuntimeException used to signify that a particular
 * feature has not yet been implemented. 
 */
public class NotImplementedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
