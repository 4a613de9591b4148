package com.tools.whatsbox;

/**
 * One entry of the home grid: its label and drawable.
 */
public class AppMenu {

    String name;
    int image;

    public AppMenu(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
