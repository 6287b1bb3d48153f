/*
 * Reports whether any Order in a list has a given id, treating a null list as empty.
 */
package com.garralia.multitaxi;

import java.util.List;

public class Utils {
    public static boolean containsId(List<Order> list, long id) {
        if (list == null) {
            return false;
        }
        for (Order order : list) {
            if (order.id == id) {
                return true;
            }
        }
        return false;
    }
}
