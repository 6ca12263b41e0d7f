package com.ralbevex.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A goods category of the stall, stored by Room in category_table. Serializable, because it is
 * passed through an Intent.
 */
@Entity(tableName = "category_table")
public class Category implements Serializable {
    @PrimaryKey
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
