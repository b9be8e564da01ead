package app.video.element;

import app.video.encode.Exporter;

import java.io.IOException;

/**
 * The elements of one export, drawn in array order: later elements cover earlier ones.
 */
public class ElementList extends RenderElement {
    private final RenderElement[] elements;

    public ElementList(RenderElement[] elements) {
        this.elements = elements != null ? elements : new RenderElement[0];
    }

    @Override
    public String render(Exporter.Graph graph, String video) throws IOException {
        for (RenderElement element : elements) {
            if (element != null) {
                video = element.render(graph, video);
            }
        }
        return video;
    }
}
