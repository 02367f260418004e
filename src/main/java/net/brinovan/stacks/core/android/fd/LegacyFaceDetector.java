package net.brinovan.stacks.core.android.fd;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces in one bitmap with android.media.FaceDetector on its own thread and hands them to
 * the overlay. Only one detector runs at a time; isReady() tells whether another may start.
 */
public class LegacyFaceDetector extends Thread
{
    private static final String TAG = "LegacyFaceDetector";
    private static final int MAX_FACES = 10;
    private static volatile boolean running = false;
    private final Bitmap bitmap;
    private final InfoOverlay infoOverlay;

    public LegacyFaceDetector(Bitmap bitmap, InfoOverlay infoOverlay)
    {
        this.bitmap = bitmap;
        this.infoOverlay = infoOverlay;
    }

    public static boolean isReady()
    {
        return !running;
    }

    @Override
    public synchronized void start()
    {
        running = true;
        super.start();
    }

    /**
     * FaceDetector needs an RGB_565 bitmap of even width, so other bitmaps are converted first.
     */
    @Override
    public void run()
    {
        try
        {
            Bitmap input = bitmap;
            if (input.getConfig() != Bitmap.Config.RGB_565)
            {
                input = input.copy(Bitmap.Config.RGB_565, false);
            }
            if (input.getWidth() % 2 != 0)
            {
                input = Bitmap.createBitmap(input, 0, 0, input.getWidth() - 1, input.getHeight());
            }
            FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
            FaceDetector detector = new FaceDetector(input.getWidth(), input.getHeight(), MAX_FACES);
            int count = detector.findFaces(input, found);
            List<FaceDetector.Face> faces = new ArrayList<FaceDetector.Face>();
            for (int i = 0; i < count; i++)
            {
                faces.add(found[i]);
            }
            infoOverlay.setSoftwareFaces(faces);
        }
        catch (Throwable t)
        {
            Log.d(TAG, "Face detection failed", t);
        }
        finally
        {
            running = false;
        }
    }
}
