package com.ralbevex.message.model;

import com.ralbevex.manager.GsonManager;

import java.io.Serializable;

/**
 * A customer as the IM messages carry it ("im_customer"). Two customers are equal when their IM
 * account is, so a customer can key maps and be found in lists. Its text form is JSON.
 */
public class IMCustomer implements Serializable {
    private String accid;
    private String nick;
    private String pic;

    public String getAccid() {
        return accid;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IMCustomer that = (IMCustomer) o;
        return accid != null ? accid.equals(that.accid) : that.accid == null;
    }

    @Override
    public int hashCode() {
        return accid != null ? accid.hashCode() : 0;
    }

    @Override
    public String toString() {
        return GsonManager.getInstance().toJson(this);
    }
}
