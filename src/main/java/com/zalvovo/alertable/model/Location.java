package com.zalvovo.alertable.model;

/**
 * A place from the bundled locations database. code holds one or more space-separated geocodes,
 * scale "PT" marks a province or territory.
 */
public class Location {

    private String name;
    private final String subTitle;
    private final String type;
    private final String code;
    private final String scale;

    public Location(String name, String subtitle, String type, String code, String scale) {
        this.name = name;
        this.subTitle = subtitle;
        this.type = type;
        this.code = code;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getScale() {
        return scale;
    }
}
