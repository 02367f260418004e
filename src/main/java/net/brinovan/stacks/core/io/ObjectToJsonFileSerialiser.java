package net.brinovan.stacks.core.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;

/**
 * Reads and writes objects to/from files. Can perform writes atomically to avoid
 * the risk of partial writes caused by the JVM terminating during a save.
 * 
 *
 */
public class ObjectToJsonFileSerialiser {
	private static final Logger log = Logger.getLogger(ObjectToJsonFileSerialiser.class.getName());
	
	private final Configuration config;
	
	public ObjectToJsonFileSerialiser(Configuration config) {
		this.config = config;
	}

	/**
	 * Read a Java object from a JSON encoded file.
	 * @param jsonDataFile file to read from
	 * @param clazz class of object to initialise
	 * @return initialised object or null if there was a problem reading it in
	 */
	public Object load(File jsonDataFile, Class<?> clazz) {
		Object o;
		// Any failure, such as a missing file or bytes that cannot be decoded, is logged at INFO
		// and returned as null rather than thrown.
		try {
			log.info("Loading " + clazz.getName() + " from " + jsonDataFile);
			byte raw[] = readData(jsonDataFile);
			o = config.getPlainSerialiser().fromBytes(raw, clazz);
		}
		catch (Exception ex) {
			log.log(Level.INFO, "Failed to load " + clazz.getName() + " from " + jsonDataFile, ex);
			o = null;
		}
		return o;
	}
	
	/**
	 * Write a Java object to a JSON file.
	 * @param obj Java object to write
	 * @param jsonDataFile file to write it to
	 */
	public void store(Object obj, File jsonDataFile) {
		// Every Throwable is logged and swallowed here, so the caller gets no signal that a save
		// failed.
		try {
			log.info("Saving " + obj.getClass().getName() + " to " + jsonDataFile);
			byte[] data = config.getPlainSerialiser().toBytes(obj);
			writeData(jsonDataFile, data);
		}
		catch (Throwable ex) {
			log.log(Level.SEVERE, "Failed to write " + obj.getClass().getName() + " to " + jsonDataFile, ex);
		}
	}
	
    /**
     * Reads all the data from the specified file and returns in a byte
     * array.
     * @param file file to read
     * @return bytes from file
     * @throws IOException if there was an error reading
     */
	private static byte[] readData(File file) throws IOException {
        FileInputStream fin = null;
        // If the constructor throws, fin is still null. The NullPointerException from close is
        // swallowed below, so the original IOException still propagates.
        try {
            fin = new FileInputStream(file);
            return StreamUtil.readAll(fin);
        }
        finally {
            try {
                fin.close();
            }
            catch (Exception e) {}
        }
    }

	/**
	 * Replaces a file with the new data.
	 * @param file file to write
	 * @param data new data to write
	 * @throws IOException
	 */
    private static void writeData(File file, byte[] data) throws IOException {
        FileOutputStream fout = null;
        try {
            // Data goes to a sibling file first, e.g. "state.json" becomes "state.json.tmp", so a
            // crash mid-write leaves the previous file intact.
            File tmp = new File(file.getPath() + ".tmp");
            fout = new FileOutputStream(tmp);
            fout.write(data);
            // Closed before the rename so every byte is written to the temporary file. The second
            // close in finally then has no effect.
            fout.close();
            // The target is removed first because File.renameTo may fail onto an existing file on
            // some platforms.
            file.delete();
            tmp.renameTo(file);
        }
        finally {
        	try {
        		fout.close();
        	}
        	catch (Exception e) {}
        }
    }
}
