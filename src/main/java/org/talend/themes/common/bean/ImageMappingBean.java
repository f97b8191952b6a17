package org.talend.themes.common.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Pairs one source image with its target images; Jackson rejects input that lacks either JSON
 * field.
 */
public class ImageMappingBean {

    @JsonProperty(value = "srcImage", required = true)
    private SourceImageBean srcImage;

    /**
     * Keys are strings; each value describes one target image for the same source.
     */
    @JsonProperty(value = "tarImages", required = true)
    private Map<String, TargetImageBean> tarImages;

    /**
     * Getter for srcImage.
     *
     * @return the srcImage
     */
    public SourceImageBean getSrcImage() {
        return this.srcImage;
    }

    /**
     * Sets the srcImage.
     *
     * @param srcImage the srcImage to set
     */
    public void setSrcImage(SourceImageBean srcImage) {
        this.srcImage = srcImage;
    }

    /**
     * Getter for tarImages.
     *
     * @return the tarImages
     */
    public Map<String, TargetImageBean> getTarImages() {
        return this.tarImages;
    }

    /**
     * Sets the tarImages.
     *
     * @param tarImages the tarImages to set
     */
    public void setTarImages(Map<String, TargetImageBean> tarImages) {
        this.tarImages = tarImages;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Relies on the toString of the nested beans and the map.
        return "ImageMappingBean [srcImage=" + this.srcImage + ", tarImages=" + this.tarImages + "]";
    }

}
