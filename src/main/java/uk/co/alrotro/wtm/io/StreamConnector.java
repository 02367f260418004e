package uk.co.alrotro.wtm.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

/**
 * Copies one stream into another until the input ends, flushing after each
 * write so that data is relayed as soon as it arrives.
 *
 */
public class StreamConnector implements Runnable
{
    private static final Logger log = Logger.getLogger(StreamConnector.class.getName());

    private final InputStream in;
    private final OutputStream out;
    private final boolean closeOnEnd;

    /**
     * @param closeOnEnd true to close the output once the input ends or fails, which ends the
     *                   other direction of a connection too
     */
    public StreamConnector(InputStream in, OutputStream out, boolean closeOnEnd)
    {
        this.in = in;
        this.out = out;
        this.closeOnEnd = closeOnEnd;
    }

    @Override
    public void run()
    {
        try
        {
            byte[] buffer = new byte[Settings.NODES_RESPONSE_BUFFER_SIZE];
            for (int r = in.read(buffer); r != -1; r = in.read(buffer))
            {
                out.write(buffer, 0, r);
                out.flush();
            }
        }
        catch (IOException ex)
        {
            log.log(Level.FINER, "Stream connection ended", ex);
        }
        finally
        {
            if (closeOnEnd)
            {
                try
                {
                    out.close();
                }
                catch (IOException ex)
                {
                }
            }
        }
    }
}
