package org.talend.themes.common.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A target image. Only imagePath is required; this class keeps the default identity equals and
 * hashCode.
 */
public class TargetImageBean {

    /**
     * Optional, so it is null when the input omits it.
     */
    @JsonProperty(value = "bundleName", required = false)
    private String bundleName;

    @JsonProperty(value = "imagePath", required = true)
    private String imagePath;

    /**
     * Kept as the raw string from the input; it is not parsed or checked here.
     */
    @JsonProperty(value = "scaleSize", required = false)
    private String scaleSize;

    /**
     * Getter for bundleName.
     *
     * @return the bundleName
     */
    public String getBundleName() {
        return this.bundleName;
    }

    /**
     * Sets the bundleName.
     *
     * @param bundleName the bundleName to set
     */
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    /**
     * Getter for imagePath.
     *
     * @return the imagePath
     */
    public String getImagePath() {
        return this.imagePath;
    }

    /**
     * Sets the imagePath.
     *
     * @param imagePath the imagePath to set
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Getter for scaleSize.
     *
     * @return the scaleSize
     */
    public String getScaleSize() {
        return this.scaleSize;
    }

    /**
     * Sets the scaleSize.
     *
     * @param scaleSize the scaleSize to set
     */
    public void setScaleSize(String scaleSize) {
        this.scaleSize = scaleSize;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TargetImageBean [bundleName=" + this.bundleName + ", imagePath=" + this.imagePath + ", scaleSize=" + this.scaleSize
                + "]";
    }

}
