/*
 * A view drawn over the camera preview that paints detected faces, a face count, a movement word
 * and any error text, and feeds the count and movement to the controller. Face lists arrive from
 * hardware detection (setCameraFaces) or legacy detection (setSoftwareFaces); each setter replaces
 * the other list and posts updater, which asks the controller for a pending action, performs it
 * and invalidates the view. onDraw then measures the faces, updates faceCount and passes the sums
 * to ActionDetector, so the values the controller sees come from the previous draw. The setters
 * and onDraw are synchronized on this view.
 */
package net.brinovan.stacks.core.android.fd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.List;

import net.brinovan.stacks.core.android.controller.FaceData;
import net.brinovan.stacks.core.shared.dto.event.Action;

public class InfoOverlay extends View
{
    private FaceDetection faceDetection;
    private List<Camera.Face> cameraFaces;
    private List<FaceDetector.Face> legacyFaces;

	private Paint facePaint = new Paint();
	private Paint errorPaint = new Paint();
	private Paint faceCountPaint = new Paint();
	private Paint actionPaint = new Paint();
	private Paint scorePaint = new Paint();
	private Rect textBounds = new Rect();
	private PointF point = new PointF();
	private RectF rect = new RectF();

    private int faceCount = 0;
	private String action;
	private String error;
	/**
	 * Fed once per draw, so its two-second history advances with redraws.
	 */
	private ActionDetector directionDetect = new ActionDetector();
    /**
     * Created with no looper argument, so posted updates run on the thread that constructed the
     * view.
     */
    private Handler handler;

    private boolean mirror;
    private int displayOrientation;
	
	public InfoOverlay(Context ctx, FaceDetection faceDetection)
	{
	    super(ctx);

	    this.faceDetection = faceDetection;
        facePaint.setColor(0x9900ff00);
        facePaint.setStyle(Paint.Style.STROKE);
        facePaint.setAntiAlias(true);
        facePaint.setStrokeWidth(2);
        facePaint.setShadowLayer(4, 2, 2, 0xff000000);

        errorPaint.setColor(0xffff0000);
        errorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        errorPaint.setTextSize(16);
        errorPaint.setShadowLayer(4, 2, 2, 0xff000000);
        errorPaint.setTextAlign(Paint.Align.CENTER);
        errorPaint.setAntiAlias(true);

        scorePaint.setColor(0x9900ff00);
        scorePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scorePaint.setTextSize(12);
        scorePaint.setShadowLayer(4, 2, 2, 0xff000000);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setAntiAlias(true);

        faceCountPaint.setColor(0xffffffff);
        faceCountPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        faceCountPaint.setTextSize(22);
        faceCountPaint.setShadowLayer(4, 2, 2, 0xff000000);
        faceCountPaint.setTextAlign(Paint.Align.LEFT);
        faceCountPaint.setAntiAlias(true);

        actionPaint.setColor(0xff9999ff);
        actionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        actionPaint.setTextSize(22);
        actionPaint.setShadowLayer(4, 2, 2, 0xff000000);
        actionPaint.setTextAlign(Paint.Align.RIGHT);
        actionPaint.setAntiAlias(true);
		
        handler = new Handler();
	}
	
	public synchronized void setSoftwareFaces(List<FaceDetector.Face> faces)
	{
	    // Only one face list is non-null at a time, so onDraw shows faces from one source.
	    cameraFaces = null;
	    legacyFaces = faces;
	    handler.post(updater);
	}
	
	public synchronized void setCameraFaces(List<Camera.Face> faces)
	{
	    cameraFaces = faces;
	    legacyFaces = null;
	    handler.post(updater);
	}

    public synchronized void setError(String error)
    {
        this.error = error;
        handler.post(updater);
    }
    
	private Runnable updater = new Runnable()
	{
        @Override
        public void run()
        {
            // Reads the count and action stored by the last onDraw, then invalidate triggers the
            // next draw that refreshes them.
            FaceData fd = new FaceData();
            fd.faceCount = faceCount;
            fd.faceAction = action;
            Action pendingAction = faceDetection.getController().getAction(fd);
            if(pendingAction != null)
            {
                Log.d("InfoOverlay", "Action triggered by face");
                faceDetection.getController().performAction(fd, pendingAction);
            }
            invalidate();
        }
	};

	@Override
    public synchronized void onDraw(Canvas canvas)
	{
        float hor = 0;
        float ver = 0;
        float area = 0;

        if(cameraFaces != null)
        {
            // Hardware faces use camera coordinates and must be mapped to view pixels; legacy
            // faces below are drawn in bitmap coordinates unmapped.
            Matrix matrix = prepareMatrix(getWidth(), getHeight());
            for (Camera.Face face : cameraFaces)
            {
                rect.set(face.rect);
                matrix.mapRect(rect);
                canvas.drawRoundRect(rect, 6, 6, facePaint);
                if (face.leftEye != null && face.rightEye != null)
                {
                    float[] pts = new float[] { face.leftEye.x, face.leftEye.y, face.rightEye.x, face.rightEye.y };
                    matrix.mapPoints(pts);
                    canvas.drawPoint(pts[0], pts[1], facePaint);
                    canvas.drawPoint(pts[2], pts[3], facePaint);
                }
                if (face.mouth != null)
                {
                    float[] pts = new float[] { face.mouth.x, face.mouth.y };
                    matrix.mapPoints(pts);
                    canvas.drawPoint(pts[0], pts[1], facePaint);
                }
                // Text starts at the box's vertical centre; an id line, when present, pushes the
                // score down by its text height.
                int y = (int)(rect.top + rect.height() / 2);
                // The camera API gives -1 when it does not track ids, so only positive ids are
                // shown.
                if(face.id > 0)
                {
                    String id = "id: "+face.id;
                    facePaint.getTextBounds(id, 0, id.length(), textBounds);
                    canvas.drawText(id, (int)(rect.left + rect.width() / 2), y, scorePaint);
                    y += textBounds.height();
                }
                String score = "" + face.score;
                canvas.drawText(score, (int)(rect.left + rect.width() / 2), y, scorePaint);
                // Centres and areas are summed, not averaged: two faces centred at x = 100 and x =
                // 300 give hor = 400.
                hor += rect.left + rect.width() / 2;
                ver += rect.top + rect.height() / 2;
                area += rect.width() * rect.height();
            }
            // faceCount changes only when a list is present, so the last count persists otherwise.
            faceCount = cameraFaces.size();
        }

        if(legacyFaces != null)
        {
            for (FaceDetector.Face face : legacyFaces)
            {
                face.getMidPoint(point);
                float distance = face.eyesDistance();
                // Builds a square around the eye midpoint with half-side eyesDistance: midpoint
                // (200, 150) and distance 40 give (160, 110, 240, 190), area 6400.
                rect.set(point.x - distance, point.y - distance, point.x + distance, point.y + distance);
                canvas.drawRoundRect(rect, 6, 6, facePaint);
                // Confidence is scaled to a whole percentage, truncated toward zero.
                String score = "" + (int)(100 * face.confidence());
                canvas.drawText(score, (int)(rect.left + rect.width() / 2), (int)(rect.top + rect.height() / 2), scorePaint);
                hor += point.x;
                ver += point.y;
                area += rect.width() * rect.height();
            }
            faceCount = legacyFaces.size();
        }
        
        String faceCountText = faceCount + (faceCount == 1 ? " face" : " faces");
        facePaint.getTextBounds(faceCountText, 0, faceCountText.length(), textBounds);
        canvas.drawText(faceCountText, 4, getHeight() - 4, faceCountPaint);
        
        // With no faces area stays 0, which clears the detector's history and yields no action.
        action = directionDetect.getAction(area, hor, ver);
        if(action != null)
            canvas.drawText(action, getWidth() - 4, getHeight() - 4, actionPaint);
        
        if(error != null)
            canvas.drawText(error, getWidth() / 2, getHeight() / 2, errorPaint);
        
        // With a preview width under 100 and at least one face, the whole view is outlined.
        if(faceDetection.getCameraPreviewWidth() < 100 && faceCount > 0)
        {
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawRect(rect, facePaint);
        }
        
		super.onDraw(canvas);
    }

    /**
     * Takes effect on the next draw; no redraw is requested here.
     */
    public void setDisplayOrientation(int orientation)
	{
	    this.displayOrientation = orientation;
	}
	
	public void setMirror(boolean mirror)
	{
        this.mirror = mirror;
	}
    
	// Maps camera face coordinates (-1000..1000) to view coordinates.
	private Matrix prepareMatrix(int viewWidth, int viewHeight)
	{
	    // Mirroring is applied first, then rotation, scale and centring: with no mirror, 0 degrees
	    // and an 800x600 view, (1000, 0) scales to (400, 0) and moves to (800, 300); at 90 degrees
	    // it first rotates to (0, 1000), ending at (400, 600).
	    Matrix matrix = new Matrix();
        if(mirror)
            matrix.preScale(-1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        return matrix;
	}
	
}
