/*
 * Holds one row's display data: name, url, text and background colour names, bold flag, text size
 * and an id used to match rows across refreshes.
 */
package com.garralia.multitaxi;

public class Order {
    final public String name;
    final public String url;
    final public String color;
    final public String bgcolor;
    final public int size;
    final public int bold;
    final public int id;

    /**
     * Arguments take bold before size, unlike the field order.
     */
    public Order(String name, String url, String color, String bgcolor, int bold, int size, int id) {

        this.name = name;
        this.url = url;
        this.color = color;
        this.bgcolor = bgcolor;
        this.size = size;
        this.bold = bold;
        this.id = id;
    }
}
