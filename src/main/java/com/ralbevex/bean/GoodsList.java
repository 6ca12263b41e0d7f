/*
 * Server payload that holds the goods rows of the home list.
 */
package com.ralbevex.bean;

import java.util.List;

public class GoodsList {
    private List<Dishes> list;

    public List<Dishes> getList() {
        return list;
    }
}
