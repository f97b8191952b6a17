package org.talend.themes.common.image;

import java.net.URL;
import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * {@code StudioImageDescriptor} is an image descriptor backed by a {@link StudioImageDataProvider}.
 *
 */
public class StudioImageDescriptor extends ImageDescriptor implements Cloneable {

    /**
     * No scaling done = SVG size
     */
    public static final int SIZE_DEFAULT = -1;

    /**
     * Image data, sizing, equality and cloning all go through this provider.
     */
    private StudioImageDataProvider dataProvider;

    StudioImageDescriptor(StudioImageDataProvider dataProvider) {
        super();
        this.dataProvider = dataProvider;
    }

    /**
     * Renders at the SVG's own size until setCustomSize is called.
     */
    public static StudioImageDescriptor loadSvgDescriptor(URL url) {
        return new StudioImageDescriptor(new JSVGImageDataProvider(url));
    }

    public static StudioImageDescriptor loadSvgDescriptor(SvgImageDataProvider.SvgInputStream stream) {
        return new StudioImageDescriptor(new JSVGImageDataProvider(stream));
    }

    public static StudioImageDescriptor loadScaledImageDescriptor(String imgUrl, int width, int height) {
        return new StudioImageDescriptor(new ScaledImageDataProvider(imgUrl, width, height));
    }

    /**
     * Set a custom size
     *
     * @param width the width of the SVG or {@link #SIZE_DEFAULT} to keep the SVG one
     * @param height the height of the SVG or {@link #SIZE_DEFAULT} to keep the SVG one
     */
    public void setCustomSize(int width, int height) {
        // Changes the provider in place, so images created after this call use the new size.
        this.dataProvider.setCustomSize(width, height);
    }

    /**
     * SWT requests image data from the provider for each zoom level it needs; the caller must
     * dispose the returned Image.
     */
    public Image createImage(boolean returnMissingImageOnError, Device device) {
        return new Image(device, this.dataProvider);
    }

    @Override
    public ImageData getImageData() {
        // Zoom 100 means the unscaled size.
        return this.dataProvider.getImageData(100);
    }

    @Override
    public ImageData getImageData(int zoom) {
        return this.dataProvider.getImageData(zoom);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#clone()
     */
    @Override
    public StudioImageDescriptor clone() throws CloneNotSupportedException {
        // The copy gets the provider's clone instead of sharing this provider.
        return new StudioImageDescriptor(this.dataProvider.clone());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Matches equals: two descriptors are equal exactly when their providers are equal.
        return Objects.hash(this.dataProvider);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StudioImageDescriptor other = (StudioImageDescriptor) obj;
        return Objects.equals(this.dataProvider, other.dataProvider);
    }

}
