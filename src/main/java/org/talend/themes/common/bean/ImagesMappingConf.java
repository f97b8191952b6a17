package org.talend.themes.common.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Root of the image mapping configuration read by Jackson; every field except version must be
 * present in the input.
 */
public class ImagesMappingConf {

    private static final String LATEST_VERSION = "1.0.0";

    /**
     * defaultValue is annotation metadata; Jackson deserialization does not assign it, so
     * getVersion can return null when the input omits the field.
     */
    @JsonProperty(value = "version", defaultValue = LATEST_VERSION, required = false)
    private String version;

    @JsonProperty(value = "defaultTargetBundle", required = true)
    private String defaultTargetBundle;

    /**
     * Map of string keys to string values; contents are not checked here.
     */
    @JsonProperty(value = "themes", required = true)
    private Map<String, String> themes;

    @JsonProperty(value = "mappings", required = true)
    private List<ImageMappingBean> mappings;

    /**
     * Getter for version.
     *
     * @return the version
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the version.
     *
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Getter for defaultTargetBundle.
     *
     * @return the defaultTargetBundle
     */
    public String getDefaultTargetBundle() {
        return this.defaultTargetBundle;
    }

    /**
     * Sets the defaultTargetBundle.
     *
     * @param defaultTargetBundle the defaultTargetBundle to set
     */
    public void setDefaultTargetBundle(String defaultTargetBundle) {
        this.defaultTargetBundle = defaultTargetBundle;
    }

    /**
     * Getter for themes.
     *
     * @return the themes
     */
    public Map<String, String> getThemes() {
        return this.themes;
    }

    /**
     * Sets the themes.
     *
     * @param themes the themes to set
     */
    public void setThemes(Map<String, String> themes) {
        this.themes = themes;
    }

    /**
     * Getter for mappings.
     *
     * @return the mappings
     */
    public List<ImageMappingBean> getMappings() {
        return this.mappings;
    }

    /**
     * Sets the mappings.
     *
     * @param mappings the mappings to set
     */
    public void setMappings(List<ImageMappingBean> mappings) {
        this.mappings = mappings;
    }

}
