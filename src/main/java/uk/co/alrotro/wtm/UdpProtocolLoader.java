/*
 * Resolves a protocol's DatagramHandler class through the given class loader and uses reflection
 * to create one handler for each received packet. The most recently created handlers are kept in a
 * bounded queue that getRecentHandlers exposes. The queue is a ConcurrentLinkedQueue, so listeners
 * running on several threads can add to it.
 */
package uk.co.alrotro.wtm;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.net.DatagramHandler;
import uk.co.alrotro.wtm.net.DatagramSocketListener;

public class UdpProtocolLoader extends ProtocolLoader implements Serializable {
    private static final long serialVersionUID = 1L;
    private Class<DatagramHandler> handlerClass;
    private transient Queue<DatagramHandler> recentHandlers;

    @SuppressWarnings("unchecked")
    public UdpProtocolLoader(final String protocol, final ClassLoader loader) throws ClassNotFoundException {
        super(protocol, loader);

        final String qualifiedProtocol;
        // "x" resolves to uk.co.alrotro.wtm.x.DatagramHandler. A name containing a dot is used as the
        // package.
        if (getProtocol().contains(".")) {
            qualifiedProtocol = getProtocol();
        } else {
            qualifiedProtocol = "uk.co.alrotro.wtm." + getProtocol();
        }
        String handlerClassName = qualifiedProtocol + ".DatagramHandler";
        handlerClass = (Class<DatagramHandler>) loader.loadClass(handlerClassName);
        recentHandlers = new ConcurrentLinkedQueue<DatagramHandler>();
    }

    public Queue<DatagramHandler> getRecentHandlers() {
        return recentHandlers;
    }

    public DatagramHandler createDatagramHandler(final DatagramSocketListener listener, final DatagramPacket packet)
            throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // getConstructor needs a public constructor whose first parameter is exactly the
        // listener's runtime class, not a supertype.
        final Constructor<DatagramHandler> constructor = handlerClass.getConstructor(
                listener.getClass(),
                DatagramPacket.class);

        DatagramHandler datagramHandler = constructor.newInstance(listener, packet);

        // The oldest handler is dropped before the new one is added. With a limit of 3 and three
        // handlers queued, the size stays at 3. With a limit of 0, the poll finds nothing and the
        // queue still ends up holding one handler.
        if (recentHandlers.size() >= Settings.RECENT_REQUEST_LIST_SIZE) {
            recentHandlers.poll();
        }
        recentHandlers.add(datagramHandler);

        return datagramHandler;
    }
}
