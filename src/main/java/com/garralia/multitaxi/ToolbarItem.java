/*
 * Pairs a url with a display name, both final.
 */
package com.garralia.multitaxi;

public class ToolbarItem {
    final public String url;
    final public String name;

    public ToolbarItem(String url, String name) {
        this.url =url;
        this.name = name;

    }
}
