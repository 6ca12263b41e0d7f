/*
 * Server payload that wraps a list of goods items.
 */
package com.ralbevex.bean;

import java.util.List;

public class MerchandiseListInfo {
    private List<Merchandise> list;

    public List<Merchandise> getList() {
        return list;
    }
}
