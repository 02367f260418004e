/*
 * Holds a main method with an empty body, so running it does nothing.
 */
package net.brinovan.stacks.core.dlna;

public class UpnpPortForwardExample {

    public static void main(String[] args) {
    }
}
