package be.lorvato.kljm_kdrankkaarten;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Toont de preview van de camera, zodat Logboek er meteen een foto mee kan nemen.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera camera;

    public CameraView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
        // De preview start meteen, takePicture volgt 10 ms later
        StartPreview(getHolder());
    }

    /**
     * Opent de camera aan de voorkant van het toestel; null als er geen is of ze niet open kan.
     */
    public static Camera GetFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private void StartPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        StartPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
