package app.video.element;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.video.encode.Exporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * An element drawn at a position over the video from its start time for its hold time, scaled and
 * rotated about its centre, with an optional entrance animation (an EntranceAnimation name). Its
 * frames are written as PNG files and overlaid on the video by the exporter's ffmpeg command.
 */
public abstract class ElementRenderer extends RenderElement {
    /** Length of an entrance animation, in seconds. */
    static final float ENTRANCE_SECONDS = 0.5f;

    private int width, height;
    private Bitmap placeholder;
    private float x, y;
    private float startTime;
    private float holdTime;
    private float rotation;
    private float scaleSize = 1f;
    private boolean animated;
    private String animation;

    /** Number of frames the element has; 0 when its content is missing. */
    protected abstract int getFrameCount();

    /** The frame at index (0 up to getFrameCount() - 1). */
    protected abstract Bitmap getFrame(int index);

    /** Frames per second at which an animated element plays. */
    protected float getFrameRate() {
        return 25f;
    }

    /** Size of the output the element is drawn on. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Drawn instead of the content when the element has none. */
    public void setPlaceholder(Bitmap placeholder) {
        this.placeholder = placeholder;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    /** Second of the video at which the element appears. */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /** Seconds the element stays; 0 or less keeps it to the end. */
    public void setHoldTime(float holdTime) {
        this.holdTime = holdTime;
    }

    /** Rotation in degrees, clockwise. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setScaleSize(float scaleSize) {
        this.scaleSize = scaleSize;
    }

    /** Whether all frames play; otherwise only the first frame is drawn. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /** Entrance animation by EntranceAnimation name (FADE_IN, SCALE_IN, SLIDE_IN, ...). */
    public void setAnimation(String animation) {
        this.animation = animation;
    }

    @Override
    public String render(Exporter.Graph graph, String video) throws IOException {
        int count = getFrameCount();
        boolean usePlaceholder = count <= 0;
        if (usePlaceholder) {
            if (placeholder == null) {
                return video;
            }
            count = 1;
        } else if (!animated) {
            count = 1;
        }
        File dir = graph.newTempDir();
        int sourceWidth = 0, sourceHeight = 0, drawnWidth = 0, drawnHeight = 0;
        for (int i = 0; i < count; i++) {
            Bitmap frame = usePlaceholder ? placeholder : getFrame(i);
            if (frame == null) {
                throw new IOException("element frame " + i + " is missing");
            }
            Bitmap drawn = transform(frame);
            if (i == 0) {
                sourceWidth = frame.getWidth();
                sourceHeight = frame.getHeight();
                drawnWidth = drawn.getWidth();
                drawnHeight = drawn.getHeight();
            }
            try (OutputStream out = new FileOutputStream(new File(dir, String.format(Locale.US, "frame%04d.png", i)))) {
                drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            if (drawn != frame) {
                drawn.recycle();
            }
        }
        boolean moving = count > 1 || animation != null;
        String pattern = new File(dir, "frame%04d.png").getAbsolutePath();
        int input = moving
                ? graph.addInput("-loop", "1", "-framerate", number(count > 1 ? getFrameRate() : 25f), "-i", pattern)
                : graph.addInput("-i", new File(dir, "frame0000.png").getAbsolutePath());
        String element = "[" + input + ":v]";

        // Scaling and rotation keep the element's centre where the unscaled element had it.
        float centreX = x + sourceWidth / 2f, centreY = y + sourceHeight / 2f;
        String left = number(centreX - drawnWidth / 2f), top = number(centreY - drawnHeight / 2f);
        String canvasWidth = width > 0 ? String.valueOf(width) : "W";
        String canvasHeight = height > 0 ? String.valueOf(height) : "H";
        String progress = "min(1,max(0,(t-" + number(startTime) + ")/" + number(ENTRANCE_SECONDS) + "))";
        String posX = left, posY = top;
        if (animation != null) {
            switch (animation) {
                case "FADE_IN":
                    element = graph.addFilter(element, "format=rgba,fade=t=in:st=" + number(startTime)
                            + ":d=" + number(ENTRANCE_SECONDS) + ":alpha=1");
                    break;
                case "SCALE_IN":
                    element = graph.addFilter(element, "scale=w='max(2,iw*" + progress + ")':h='max(2,ih*"
                            + progress + ")':eval=frame");
                    posX = number(centreX) + "-w/2";
                    posY = number(centreY) + "-h/2";
                    break;
                case "SLIDE_IN":
                    posX = "-w+(" + left + "+w)*" + progress;
                    break;
                case "SLIDE_IN_FROM_RIGHT":
                    posX = canvasWidth + "-(" + canvasWidth + "-(" + left + "))*" + progress;
                    break;
                case "SLIDE_IN_FROM_TOP":
                    posY = "-h+(" + top + "+h)*" + progress;
                    break;
                case "SLIDE_IN_FROM_BOTTOM":
                    posY = canvasHeight + "-(" + canvasHeight + "-(" + top + "))*" + progress;
                    break;
                default:
                    break;
            }
        }
        String enable = holdTime > 0
                ? "between(t," + number(startTime) + "," + number(startTime + holdTime) + ")"
                : "gte(t," + number(startTime) + ")";
        return graph.addFilter(video + element, "overlay=x='" + posX + "':y='" + posY + "':enable='" + enable + "'"
                + (moving ? ":shortest=1" : ""));
    }

    /** The frame scaled by scaleSize and rotated by rotation, or the frame itself when neither applies. */
    private Bitmap transform(Bitmap frame) {
        if (scaleSize == 1f && rotation % 360f == 0f || scaleSize <= 0f) {
            return frame;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleSize, scaleSize);
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
    }

    private static String number(float value) {
        return String.format(Locale.US, "%.3f", value);
    }
}
