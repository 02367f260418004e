/*
 * A view group that stacks a TextureView showing the camera preview under an InfoOverlay, and
 * routes camera callbacks to that overlay. When the texture's surface becomes available, or
 * setCamera is called after it already is, it optionally mirrors the texture, starts the preview
 * and, in "camera" mode, starts hardware face detection whose results go to the overlay. In
 * "legacy" mode each frame update hands a bitmap to LegacyFaceDetector, or, when the configured
 * preview width is 1 or less, takes a still picture, decodes it for the same detector and restarts
 * the preview. Destroying the surface stops and releases the camera.
 */
package net.brinovan.stacks.core.android.fd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public class CameraPreview extends ViewGroup
    implements Camera.FaceDetectionListener, TextureView.SurfaceTextureListener, Camera.PictureCallback
{
    private final String TAG = "CameraPreview";
    private Camera camera;
    private int orientation;
    private boolean mirror;
    private TextureView textureView;
    private InfoOverlay infoOverlay;
    private FaceDetection faceDetection;
    /**
     * Set while a takePicture call is pending so frame updates don't issue another; cleared in
     * onPictureTaken.
     */
    private boolean takingPicture;

    public CameraPreview(Context context, FaceDetection faceDetection)
    {
        super(context);
        this.faceDetection = faceDetection;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView);
        infoOverlay = new InfoOverlay(context, faceDetection);
        addView(infoOverlay);
    }
    
    /**
     * Stores the camera. The preview starts when the surface texture becomes available, or here when
     * it already is. A null camera skips the layout request.
     */
    public void setCamera(Camera camera, int orientation, boolean mirror)
    {
        this.camera = camera;
        this.orientation = orientation;
        this.mirror = mirror;
        if(camera != null)
        {
            requestLayout();
            if(textureView.isAvailable())
            {
                // The availability callback has already fired for an existing surface, so it is
                // invoked directly to start preview and detection.
                onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec)
    {
        final int width = resolveSize(getSuggestedMinimumWidth(), wSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), hSpec);
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are laid out only when the bounds change.
        if (changed && getChildCount() > 0)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                final View child = getChildAt(i);

                final int width = r - l;
                final int height = b - t;

                // The preview size equals the parent size here, so the comparison below is never
                // true and the else branch runs: for 800x600, scaledChildHeight = 600 * 800 / 800
                // = 600 and the child covers (0, 0, 800, 600).
                int previewWidth = width;
                int previewHeight = height;

                // Center each child within the parent.
                if (width * previewHeight > height * previewWidth)
                {
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
                } else
                {
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        if(mirror)
        {
            // Scaling x by -1 flips around x = 0 and translating by width moves the image back
            // into view, so a pixel at x lands at width - x.
            Matrix matrix = new Matrix();
            matrix.setScale(-1f, 1f);
            matrix.postTranslate(width, 0);
            textureView.setTransform(matrix);
        }
        startPreview(surface);
        startDetection();
    }

    private void startPreview(SurfaceTexture surface)
    {
        try
        {
            if(camera != null)
            {
                // A null surface keeps the texture already attached, which is how onPictureTaken
                // restarts the preview.
                if(surface != null)
                    camera.setPreviewTexture(surface);
                Camera.Parameters parameters = camera.getParameters();
                // Parameters.setRotation sets the rotation applied to captured pictures, using the
                // sensor orientation passed to setCamera.
                parameters.setRotation(orientation);
                camera.setParameters(parameters);
                camera.startPreview();
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "setPreviewTexture() failed: ", ex);
            showError("Camera fault");
        }
    }

    private void startDetection()
    {
        boolean cameraFD = "camera".equals(faceDetection.getFaceDetection());
        if(cameraFD)
        {
            try
            {
                if(camera != null)
                {
                    int max = camera.getParameters().getMaxNumDetectedFaces();
                    Log.d(TAG, "MaxNumDetectedFaces: " + max);
                    // A maximum of 0 means the camera reports no hardware face detection, so the
                    // user is told and an error is shown on the overlay.
                    if(max > 0)
                    {
                        camera.setFaceDetectionListener(this);
                        // Stopping first avoids the exception startFaceDetection throws when
                        // detection is already running, for example when setCamera restarts it on
                        // a live surface.
                        camera.stopFaceDetection();
                        camera.startFaceDetection();
                    } else
                    {
                        Toast.makeText(getContext(), "Face detection not natively supported.", Toast.LENGTH_LONG).show();
                        showError("Camera FD missing");
                    }
                }
            } catch (Exception ex)
            {
                Log.d(TAG, "Failed to start face detection", ex);
                Toast.makeText(getContext(), "Failed to start face detection: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                showError("Camera FD fault");
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }
    
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
    {
        if(camera != null)
        {
            camera.stopPreview();
            camera.release();
        }
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
        boolean legacyFD = "legacy".equals(faceDetection.getFaceDetection());
        // Runs on every frame update, but only in "legacy" mode and when LegacyFaceDetector
        // reports ready; a new detector is created for each frame's bitmap.
        if (legacyFD && LegacyFaceDetector.isReady())
        {
            if(faceDetection.getCameraPreviewWidth() > 1)
            {
                Bitmap bitmap = textureView.getBitmap();
                LegacyFaceDetector sfd = new LegacyFaceDetector(bitmap, infoOverlay);
                sfd.start();
            } else if(!takingPicture)
            {
                takingPicture = true;
                // takePicture stops the preview, so onPictureTaken must restart it before frames
                // arrive again.
                camera.takePicture(null, null, null, this);
            }
        }
    }
    
    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        try
        {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // android.media.FaceDetector works on RGB_565 bitmaps, so the JPEG is decoded straight
            // into that format.
            bfo.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bfo);
            LegacyFaceDetector sfd = new LegacyFaceDetector(bitmap, infoOverlay);
            sfd.start();
        } catch(Throwable t)
        {
            showError("Legacy FD fault");
            Log.d(TAG, "Failed to process picture", t);
        }
        startPreview(null);
        takingPicture = false;
    }
    
    private Camera.Size getMaxPreviewSize(List<Camera.Size> sizes)
    {
        Camera.Size pss = null;
        for(Camera.Size ps : sizes)
        {
            // Keeps the size with the largest pixel area; on a tie the earlier one stays, and an
            // empty list gives null.
            if(pss == null || (ps.width * ps.height) > (pss.width * pss.height))
            {
                pss = ps;
                Log.d(TAG, "Preview size: " + ps.width + "x" + ps.height);
            }
        }
        return pss;
    }
    
    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera)
    {
        Log.d(TAG, "Faces found by camera: " + faces.length);
        // The overlay drops any legacy faces and redraws with these.
        infoOverlay.setCameraFaces(Arrays.asList(faces));
    }
    
    public void setLocationViewOrientation(int degrees, boolean mirror)
    {
        infoOverlay.setDisplayOrientation(degrees);
        infoOverlay.setMirror(mirror);
	}

    /**
     * @param error detection error
     */
    public void showError(String error)
    {
        // The overlay stores the text and posts a redraw, where it appears centred until replaced.
        infoOverlay.setError(error);
    }

}
