/*
 * Abstract base for SVG providers: it keeps the source of the SVG bytes as an SvgInputStream and
 * exposes open and close to subclasses. A URL source opens a new stream on every open. An
 * in-memory source builds one ByteArrayInputStream lazily, from a subclass or a supplier, and
 * rewinds it on each open. Providers hash and compare by that source on top of the parent's state,
 * and sources compare by URL or by key, so two providers built from the same URL or the same
 * in-memory key count as equal.
 */
package org.talend.themes.common.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import org.talend.themes.common.Utils;

/**
 * {@code SvgImageDataProvider} is a data provider for drawing SVG images.
 *
 */
public abstract class SvgImageDataProvider extends StudioImageDataProvider {

    /**
     * The only state this class adds to the parent; equals and hashCode depend on it.
     */
    private SvgInputStream in;

    SvgImageDataProvider(SvgInputStream in) {
        this.in = in;
    }

    /**
     * Subclasses pair each open with closeInputStream on the returned object, so either kind of
     * source can release it its own way.
     */
    protected InputStream openInputStream() throws Exception {
        return this.in.openInputStream();
    }

    protected void closeInputStream(InputStream input) throws Exception {
        this.in.closeInputStream(input);
    }

    /**
     * Base for SVG streams kept in memory; the created stream is reused and reset on every open.
     */
    public static abstract class AbsSvgByteArrayInputStream implements SvgInputStream {

        /**
         * Identity of the in-memory source: equals and hashCode use only this, not the bytes.
         */
        private String key;

        /**
         * Created on the first open and kept for every later one.
         */
        private ByteArrayInputStream in;

        public AbsSvgByteArrayInputStream(String key) {
            // A blank key becomes a random unique id, so a blank-key stream equals only itself.
            if (Utils.isBlank(key)) {
                this.key = UUID.randomUUID().toString();
            } else {
                this.key = key;
            }
        }

        protected abstract ByteArrayInputStream createByteArrayInputStream() throws Exception;

        /*
         * (non-Javadoc)
         *
         * @see
         * org.talend.themes.common.image.SvgImageDataProvider.SvgInputStream#openInputStream()
         */
        @Override
        public InputStream openInputStream() throws Exception {
            // Once the subclass factory has returned a stream, it is not called again.
            if (this.in == null) {
                this.in = createByteArrayInputStream();
            }
            // reset moves back to the mark, which for a new ByteArrayInputStream is its start, so
            // every open reads the SVG from the beginning. Every open returns this same object.
            this.in.reset();
            return this.in;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.talend.themes.common.image.SvgImageDataProvider.SvgInputStream#closeInputStream(java.io.
         * InputStream)
         */
        @Override
        public void closeInputStream(InputStream input) throws Exception {
            if (input != null) {
                // Closing a ByteArrayInputStream has no effect, so the cached stream stays usable
                // for the next open.
                input.close();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.key);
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
            AbsSvgByteArrayInputStream other = (AbsSvgByteArrayInputStream) obj;
            // Two instances of the same class with the same key are equal even when their
            // suppliers differ.
            return Objects.equals(this.key, other.key);
        }

    }

    public static class SvgByteArrayInputStream extends AbsSvgByteArrayInputStream {

        /**
         * Called only when the parent has no stream yet, that is on the first open.
         */
        private Supplier<ByteArrayInputStream> inStreamSupplier;

        public SvgByteArrayInputStream(String key, Supplier<ByteArrayInputStream> inStreamSupplier) {
            super(key);
            this.inStreamSupplier = inStreamSupplier;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.talend.themes.common.image.SvgImageDataProvider.AbsSvgByteArrayInputStream#createByteArrayInputStream()
         */
        @Override
        protected ByteArrayInputStream createByteArrayInputStream() throws Exception {
            // Whatever the supplier returns becomes the cached stream that later opens rewind.
            return this.inStreamSupplier.get();
        }

    }

    public static class UrlSvgInputStream implements SvgInputStream {

        private URL url;

        public UrlSvgInputStream(URL url) {
            this.url = url;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.talend.themes.common.image.SvgImageDataProvider.SvgInputStream#openInputStream()
         */
        @Override
        public InputStream openInputStream() throws Exception {
            // Every open fetches a new stream from the URL, unlike the in-memory variant.
            return this.url.openStream();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * org.talend.themes.common.image.SvgImageDataProvider.SvgInputStream#closeInputStream(java.io.
         * InputStream)
         */
        @Override
        public void closeInputStream(InputStream input) throws Exception {
            // Closes the stream opened above; unlike the in-memory variant, there is no null
            // check.
            input.close();
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.url);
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
            UrlSvgInputStream other = (UrlSvgInputStream) obj;
            // Equality and the hash use URL's own equals and hashCode.
            return Objects.equals(this.url, other.url);
        }

    }

    /**
     * Providers hash and compare through these methods, so implementations base both on the
     * identity of their source.
     */
    public interface SvgInputStream {

        public InputStream openInputStream() throws Exception;

        public void closeInputStream(InputStream input) throws Exception;

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#hashCode()
         */
        @Override
        int hashCode();

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        boolean equals(Object obj);

    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the parent hash with the source's hash, so the SvgInputStream equality rules
        // decide provider identity.
        result = prime * result + Objects.hash(this.in);
        return result;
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
        // The parent state must match before the sources are compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SvgImageDataProvider other = (SvgImageDataProvider) obj;
        return Objects.equals(this.in, other.in);
    }

}
