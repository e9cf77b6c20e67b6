/*
 * Control runs in order. onCreateView wires the buttons with Done disabled, and onActivityCreated
 * reads the source from the activity's intent and starts the resize. onImageLoaded hands the
 * bitmap to the CropView and enables Done, crop builds the file from the view's bitmap, size and
 * matrix, and onCropped returns the path. Both commands run through RequestArbiter with
 * completions delivered on the main thread executor, and each callback reads the result from the
 * command itself. Done is disabled until an image is set and again once pressed, so crop never
 * runs before a bitmap is in the view.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.CommandCompleteCallback;
import ru.pelraro.mailbox.cmd.MainThreadProvider;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.ResizeAvatarCommand;
import ru.pelraro.mailbox.cmd.ResizeImageCommand;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * The crop screen's fragment (CropAvatarActivity). It opens the image the caller passes as
 * "extra_input_stream_wrapper", brought within the avatar size by ResizeAvatarCommand, and shows
 * it under a square frame; the user moves the image (and pinches to zoom) to choose the square.
 * "Done" draws the framed square into a file (ResizeImageCommand) whose path goes back to the
 * caller as "extra_file_path". Leaving it with back cancels the crop, so the caller gets no
 * cropped file; so does an image that cannot be used, after its reason is shown.
 */
public class CropAvatarFragment extends Fragment {

    /** Longest side of the image the crop works on, and side of the cropped square at most. */
    private static final int MAX_AVATAR_SIZE = 1024;

    private CropView cropView;
    private View doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crop_avatar_fragment, container, false);
        cropView = (CropView) view.findViewById(R.id.crop_view);
        doneButton = view.findViewById(R.id.crop_done);
        // Done is enabled only in onImageLoaded, after the view has a bitmap; crop needs that
        // bitmap for its size and matrix.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        view.findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reuses the back handling to set RESULT_CANCELED before finishing, so the
                // cancel button and back report the same result.
                handleBackPressed();
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The source comes from the host activity's intent, not from the fragment's arguments.
        InputStreamWrapper source = (InputStreamWrapper) getActivity().getIntent().getSerializableExtra("extra_input_stream_wrapper");
        // Without a source there is nothing to crop, so the screen finishes as cancelled with no
        // data.
        if (source == null) {
            finishWith(Activity.RESULT_CANCELED, null);
            return;
        }
        loadImage(source);
    }

    private void loadImage(InputStreamWrapper source) {
        // The command is given the application context, so it holds no reference to the activity.
        Context appContext = getActivity().getApplicationContext();
        final ResizeAvatarCommand command = new ResizeAvatarCommand(appContext,
                new ResizeAvatarCommand.ResizeParams(source, MAX_AVATAR_SIZE));
        // The completion runs on the main thread executor, so the callback can touch views; the
        // status is read from the command, not passed to the callback.
        command.execute(RequestArbiter.from(appContext))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<CommandStatus<?>>() {
                    @Override
                    public void onComplete() {
                        onImageLoaded(command.getResult());
                    }
                });
    }

    private void onImageLoaded(CommandStatus<?> result) {
        // The fragment may have been detached while the resize ran; its views and activity are
        // then not to be used, so the result is dropped.
        if (!isAdded()) {
            return;
        }
        Object data = result == null ? null : result.getData();
        // Success needs an OK status with ResizedImage data and then a BitmapDrawable holding a
        // bitmap; any other outcome falls through to the error toast.
        if (result instanceof CommandStatus.OK && data instanceof ResizeAvatarCommand.ResizedImage) {
            ResizeAvatarCommand.ResizedImage image = (ResizeAvatarCommand.ResizedImage) data;
            Drawable drawable = image.getDrawable();
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                // The view applies the rotation; with 90, for example, a 1024x768 bitmap becomes
                // 768x1024.
                cropView.setImage(((BitmapDrawable) drawable).getBitmap(), image.getRotation());
                doneButton.setEnabled(true);
                return;
            }
        }
        // An error carrying a DetailErrorCode shows that code's message. Anything else, including
        // a null result or an OK without a usable bitmap, is reported as UNKNOWN_FORMAT.
        int message = data instanceof ChangeAvatarCommand.DetailErrorCode
                ? ((ChangeAvatarCommand.DetailErrorCode) data).getResId()
                : ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT.getResId();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        finishWith(Activity.RESULT_CANCELED, null);
    }

    private void crop() {
        // Disabled first, so a second tap cannot start another crop while the first one runs.
        doneButton.setEnabled(false);
        // The output side equals the framed square's side in image pixels, so the crop keeps the
        // image's resolution: a 1024x768 image at zoom 2 gives 384.
        int size = cropView.getCropSize();
        Context appContext = getActivity().getApplicationContext();
        final ResizeImageCommand command = new ResizeImageCommand(appContext,
                new ResizeImageCommand.ResizeParams(cropView.getBitmap(), cropView.getCropMatrix(size), size));
        command.execute(RequestArbiter.from(appContext))
                .observe(MainThreadProvider.getExecutor(), new CommandCompleteCallback<Object>() {
                    @Override
                    public void onComplete() {
                        onCropped(command.getResult());
                    }
                });
    }

    private void onCropped(Object result) {
        String path = null;
        // Only an OK status whose data is a ResizeResult yields a path; anything else leaves it
        // null.
        if (result instanceof CommandStatus.OK
                && ((CommandStatus.OK<?>) result).getData() instanceof ResizeImageCommand.ResizeResult) {
            path = ((ResizeImageCommand.ResizeResult) ((CommandStatus.OK<?>) result).getData()).getPath();
        }
        // An empty path is answered by the caller as a failed avatar change.
        finishWith(Activity.RESULT_OK, new Intent().putExtra("extra_file_path", path));
    }

    /**
     * getActivity is null once the fragment is detached, and then nothing is set or finished.
     */
    private void finishWith(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * Sets only the cancel result and leaves finishing to its caller; the cancel button finishes
     * right after.
     */
    public void handleBackPressed() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Shows the image under a centred square frame. The framed square is kept in the image's
     * coordinates (its centre and the zoom), so the crop does not depend on the view's size:
     * at zoom 1 the square's side is the image's shorter side, and the square stays inside the
     * image whatever the user drags.
     */
    public static class CropView extends View {

        /**
         * Zoom is clamped to 1..MAX_ZOOM; at 4 the framed side is a quarter of the image's shorter
         * side.
         */
        private static final float MAX_ZOOM = 4f;

        private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shadePaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix drawMatrix = new Matrix();
        private final ScaleGestureDetector scaleDetector;
        private Bitmap bitmap;
        /**
         * The framed square's centre in bitmap pixels; keepInside holds it at least half a side
         * from every edge.
         */
        private float centerX;
        private float centerY;
        private float zoom = 1f;
        /**
         * The previous touch point in view pixels, from which each drag step is measured.
         */
        private float lastX;
        private float lastY;

        public CropView(Context context) {
            this(context, null);
        }

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // A partly transparent black used to dim the image outside the frame.
            shadePaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // The frame's stroke is 2 dp, converted to pixels with the screen density.
            framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Each pinch step multiplies the zoom by the gesture's factor and clamps it;
                    // zooming out enlarges the square, so keepInside pulls the centre back inside.
                    zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                    keepInside();
                    invalidate();
                    return true;
                }
            });
        }

        /** The image, turned by rotation degrees, framed at its centre. */
        void setImage(Bitmap source, int rotation) {
            // The rotation produces a new rotated bitmap, so all later coordinates refer to the
            // rotated image; 0, 360 or -360 skip the copy.
            if (rotation % 360 != 0) {
                Matrix rotate = new Matrix();
                rotate.postRotate(rotation);
                source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotate, true);
            }
            bitmap = source;
            // A new image resets the zoom and centres the square, so the first square is the
            // largest centred one.
            zoom = 1f;
            centerX = bitmap.getWidth() / 2f;
            centerY = bitmap.getHeight() / 2f;
            invalidate();
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        /** Side of the framed square in the image's pixels. */
        int getCropSize() {
            // Rounded and at least 1, so the output never has a zero side; a side of 383.6 gives
            // 384.
            return Math.max(1, Math.round(side()));
        }

        /** Maps the framed square of the image onto a square of size by size. */
        Matrix getCropMatrix(int size) {
            Matrix matrix = new Matrix();
            // Moves the square's top-left corner to the origin, then scales its side to size. With
            // a 1024x768 image at zoom 1 and centre (600, 384), side is 768, the shift is (-216,
            // 0) and the scale is 1.
            matrix.postTranslate(side() / 2 - centerX, side() / 2 - centerY);
            matrix.postScale(size / side(), size / side());
            return matrix;
        }

        private float side() {
            // Zoom 1 frames the whole shorter side, and a higher zoom narrows the square.
            return Math.min(bitmap.getWidth(), bitmap.getHeight()) / zoom;
        }

        private void keepInside() {
            float half = side() / 2;
            // Clamps the centre to the range half..dimension-half; with width 1024 and side 768,
            // centerX stays within 384..640.
            centerX = Math.max(half, Math.min(bitmap.getWidth() - half, centerX));
            centerY = Math.max(half, Math.min(bitmap.getHeight() - half, centerY));
        }

        private RectF frame() {
            // The on-screen frame is 90% of the view's shorter side, centred in the view.
            float frameSide = Math.min(getWidth(), getHeight()) * 0.9f;
            float left = (getWidth() - frameSide) / 2;
            float top = (getHeight() - frameSide) / 2;
            return new RectF(left, top, left + frameSide, top + frameSide);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without an image there is nothing to move, so touches are not consumed.
            if (bitmap == null) {
                return false;
            }
            // Every event goes to the scale detector first, so pinches are detected while drags
            // are handled below.
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // The square moves only when no pinch is running and one finger is down, so a
                    // pinch does not also pan.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        // The image follows the finger: the frame's centre moves the other way.
                        float viewScale = frame().width() / side();
                        // Dividing by viewScale turns view pixels into image pixels: a 900 px
                        // frame over a 450 px side gives 2, so a 100 px drag moves the centre 50
                        // image pixels.
                        centerX -= (event.getX() - lastX) / viewScale;
                        centerY -= (event.getY() - lastY) / viewScale;
                        keepInside();
                        invalidate();
                    }
                    // The last point is updated even during a pinch, so the drag that follows
                    // starts from the current finger position without a jump.
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                default:
                    return true;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Before layout or without an image there is no frame or scale to compute.
            if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            RectF frame = frame();
            float viewScale = frame.width() / side();
            drawMatrix.reset();
            // Maps the square's centre in the image to the frame's centre at viewScale, the same
            // scale the drag divides by.
            drawMatrix.postTranslate(-centerX, -centerY);
            drawMatrix.postScale(viewScale, viewScale);
            drawMatrix.postTranslate(frame.centerX(), frame.centerY());
            canvas.drawBitmap(bitmap, drawMatrix, imagePaint);
            Path outside = new Path();
            // Under the even-odd rule the frame rectangle becomes a hole in the full-view
            // rectangle, so the shade covers only what lies outside the frame.
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            outside.addRect(frame, Path.Direction.CW);
            canvas.drawPath(outside, shadePaint);
            canvas.drawRect(frame, framePaint);
        }
    }
}
