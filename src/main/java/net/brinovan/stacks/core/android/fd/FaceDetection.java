/*
 * Owns the camera for the face-detection screen and reads its configuration from MainService
 * screen settings. setup must run before onResume or any getter, since every getter reads through
 * the service. onResume picks and opens a camera, sets its display rotation and hands it, with its
 * mirroring, to the CameraPreview; onPause detaches it from the preview and releases it.
 * getConfigHash joins all settings with "|" into one string that changes when any setting's text
 * changes.
 */
package net.brinovan.stacks.core.android.fd;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import net.brinovan.stacks.core.android.controller.AbstractController;
import net.brinovan.stacks.core.android.service.MainService;

public class FaceDetection
{
    private CameraPreview cameraPreview;
	private Camera camera; 
	
    private MainService service;
    private AbstractController controller;
    
    public FaceDetection(Context context)
    {
        cameraPreview = new CameraPreview(context, this);
    }

    public CameraPreview getPreview()
    {
        return cameraPreview;
    }

    public String getConfigHash()
    {
        return 
            getFaceDetection() + "|" +
            getCameraId() + "|" +
            getCameraMirror() + "|" +
            getFaceDetectionMirror() + "|" +
            getCameraPreviewWidth() + "|" +
            getCameraPreviewHeight() + "|" +
            getCameraPreviewRotation() + "|" +
            getCameraPreviewPosition();
    }
    
    public String getFaceDetection()
    {
        return service.getScreenSetting("faceDetection");
    }

    public String getCameraId()
    {
        return service.getScreenSetting("cameraId");
    }

    public boolean getCameraMirror()
    {
        return "enable".equals(service.getScreenSetting("cameraMirror"));
    }

    public boolean getFaceDetectionMirror()
    {
        return "enable".equals(service.getScreenSetting("faceDetectionMirror"));
    }

    public int getCameraPreviewWidth()
    {
        // The setting has the form WIDTHxHEIGHT, so "640x480" gives 640; a value that is not a
        // number makes parseInt throw.
        return Integer.parseInt(service.getScreenSetting("cameraPreviewSize").split("x")[0]);
    }
    
    public int getCameraPreviewHeight()
    {
        return Integer.parseInt(service.getScreenSetting("cameraPreviewSize").split("x")[1]);
    }

    public int getCameraPreviewRotation()
    {
        return Integer.parseInt(service.getScreenSetting("cameraPreviewRotation"));
    }

    public String getCameraPreviewPosition()
    {
        return service.getScreenSetting("cameraPreviewPosition");
    }
    
    public void onResume()
    {
        boolean mirror = getCameraMirror();
        int cameraId;
        // cameraId is "front", "back" or a numeric camera index.
        if(getCameraId().equals("front") || getCameraId().equals("back"))
        {
            int wantedCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            if(getCameraId().equals("front"))
            {
                wantedCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                // For the front camera the mirror setting is inverted: "enable" gives false and
                // anything else gives true.
                if(mirror)
                    mirror = false;
                else
                    mirror = true;
            }
            if(getCameraId().equals("back"))
                wantedCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            cameraId = findCamera(wantedCameraFacing);
        } else
        {
            cameraId = Integer.parseInt(getCameraId());
        }
        try
        {
            // Any failure opening or configuring the camera is logged and shown as an overlay
            // error instead of propagating.
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int orientation = info.orientation;
            int rotation = getCameraPreviewRotation();
            camera.setDisplayOrientation(rotation);
            cameraPreview.setCamera(camera, orientation, mirror);
            cameraPreview.setLocationViewOrientation(rotation, getFaceDetectionMirror());
        } catch (Exception ex)
        {
            Log.e("FaceDetection", "Failed to open camera", ex);
            cameraPreview.showError("Camera fault");
        }
    }
    
    public void onPause()
    {
        // Clearing the preview's camera first means later surface callbacks find no camera to use.
        cameraPreview.setCamera(null, 0, false);
        if(camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the first camera with the wanted facing, or index 0 when none matches.
     */
    private int findCamera(int cameraFacing)
    {
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++)
        {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing)
            {
                return i;
            }
        }
        return 0;
    }

    public void setup(MainService service, AbstractController controller)
    {
        this.service = service;
        this.controller = controller;
    }
    
    public AbstractController getController()
    {
        return controller;
    }
    
}
