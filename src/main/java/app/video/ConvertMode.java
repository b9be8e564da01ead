package app.video;

/**
 * How the exporter fits the source frames into the output size.
 */
public enum ConvertMode {
    /** Scales the source to cover the output size, keeping its aspect ratio, and crops the overflow. */
    PRESERVE_ASPECT_CROP
}
