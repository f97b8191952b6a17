package org.talend.themes.common.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Identifies a source image by bundle name and image path; lifeCycle is optional.
 */
public class SourceImageBean {

    @JsonProperty(value = "bundleName", required = true)
    private String bundleName;

    @JsonProperty(value = "imagePath", required = true)
    private String imagePath;

    /**
     * lifeCycle is excluded from equals and hashCode.
     */
    @JsonProperty(value = "lifeCycle", required = false)
    private String lifeCycle;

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
     * Getter for lifeCycle.
     *
     * @return the lifeCycle
     */
    public String getLifeCycle() {
        return this.lifeCycle;
    }

    /**
     * Sets the lifeCycle.
     *
     * @param lifeCycle the lifeCycle to set
     */
    public void setLifeCycle(String lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Only bundleName and imagePath count, matching equals: two beans that differ only in
        // lifeCycle collide as map keys or set entries.
        return Objects.hash(this.bundleName, this.imagePath);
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
        // Exact class match, so an instance of a subclass never equals a SourceImageBean.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SourceImageBean other = (SourceImageBean) obj;
        if (Objects.equals(this.bundleName, other.bundleName) && Objects.equals(this.imagePath, other.imagePath)) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "SourceImageBean [bundleName=" + this.bundleName + ", imagePath=" + this.imagePath + ", lifeCycle=" + this.lifeCycle
                + "]";
    }

    /**
     * Known lifeCycle values; lifeCycle itself stays a plain string and is not checked against
     * these.
     */
    public static class LifeCycle {

        public static final String ALL = "all";

    }

}
