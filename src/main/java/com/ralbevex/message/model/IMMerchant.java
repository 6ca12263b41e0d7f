/*
 * Copies selected fields of a Merchant into a flat, serializable object and renders it as JSON
 * through the shared GsonManager instance whenever toString is called. Its fields can be filled
 * either by the copying constructor or by the setters after the no-argument constructor.
 */
package com.ralbevex.message.model;

import com.ralbevex.bean.Merchant;
import com.ralbevex.manager.GsonManager;

import java.io.Serializable;

public class IMMerchant implements Serializable{
    private String marketid;
    private String classname;
    private String ename;
    private String accid;
    private String pic;
    private String sname;
    private String real_name;
    /**
     * The only numeric field; every other value is kept as a String exactly as the Merchant
     * returned it.
     */
    private int pid;

    /**
     * Leaves every String field null and pid at 0, for callers that fill the object through the
     * setters.
     */
    public IMMerchant() {
    }

    public IMMerchant(Merchant merchant) {
        // A null merchant gives the same all-default object as the no-argument constructor instead
        // of throwing.
        if(merchant==null){
            return;
        }
        // Integer.valueOf turns the merchant's pid into the int stored here.
        pid=Integer.valueOf(merchant.getPid());
        pic=merchant.getPic();
        sname=merchant.getSname();
        real_name=merchant.getReal_name();
        accid=merchant.getAccid();
        marketid=merchant.getMarketid();
        classname=merchant.getClassname();
        ename=merchant.getEname();
    }

    @Override
    public String toString() {
        // Printing or concatenating this object yields its JSON form instead of the default
        // class-and-hash text.
        return GsonManager.getInstance().toJson(this);
    }

    public String getMarketid() {
        return marketid;
    }

    public void setMarketid(String marketid) {
        this.marketid = marketid;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getAccid() {
        return accid;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }
}
