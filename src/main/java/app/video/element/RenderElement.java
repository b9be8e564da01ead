package app.video.element;

import app.video.encode.Exporter;

import java.io.IOException;

/**
 * Something the exporter draws over the video. A plain RenderElement draws nothing, so an export
 * with only one re-encodes the video as it is.
 */
public class RenderElement {

    /**
     * Adds this element's inputs and filters to the export graph, drawing over the video stream
     * labelled {@code video}, and returns the label of the resulting stream.
     */
    public String render(Exporter.Graph graph, String video) throws IOException {
        return video;
    }
}
