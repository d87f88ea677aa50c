package com.dorbefen.locationmanager.data;

/**
 * A query over stored rows; create() selects all of them, oldest first.
 */
public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }

    public String getOrderBy() {
        return "id ASC";
    }
}
