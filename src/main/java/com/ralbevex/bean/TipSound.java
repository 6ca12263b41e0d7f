package com.ralbevex.bean;

/**
 * A tip sound the merchant can pick, with the path of its file.
 */
public class TipSound {
    private final String name;
    private final String path;
    private boolean selected;

    public TipSound(String name, String path, boolean selected) {
        this.name = name;
        this.path = path;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
