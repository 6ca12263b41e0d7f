/*
 * Holds one goods item as Room maps it to a row of merchandise_table. Every column has a getter
 * and a setter: MerchandiseDao_Impl binds values from the getters and fills a fresh instance
 * through the setters for each cursor row. Serializable, so an item can travel through an Intent.
 */
package com.ralbevex.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A goods item of the stall, stored by Room in merchandise_table. All fields are strings; id is
 * numeric text.
 */
@Entity(tableName = "merchandise_table")
public class Merchandise implements Serializable {
    /**
     * Primary key, so a REPLACE insert with an id already stored overwrites that row instead of
     * adding one.
     */
    @PrimaryKey
    @NonNull
    private String id;
    private String pid;
    /** 分类id */
    private String cid;
    /** 商品名 */
    private String gname;
    private String unit;
    /** 0上架，1下架 */
    private String state;
    /**
     * The price is kept as text and never parsed here.
     */
    private String price;
    /** 分类名 */
    private String name;

    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Updates match rows by id, so changing it before update() targets a different row.
     */
    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getGname() {
        return gname;
    }

    public void setGname(String gname) {
        this.gname = gname;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    /**
     * The category name is stored in each goods row, so renaming a category leaves the stored
     * copies unchanged until the rows are saved again.
     */
    public void setName(String name) {
        this.name = name;
    }
}
