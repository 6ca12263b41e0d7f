/*
 * Shared base for attachments that carry one IMCustomer. SerializedName gives the field the
 * im_customer key, the same key parseData reads, so packing with Gson and parsing agree.
 * Subclasses only choose the type and supply packData.
 */
package com.ralbevex.message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public abstract class IMCustomerAttachment extends BaseCustomAttachment {

    @SerializedName(Constants.KEY_IM_CUSTOMER)
    protected IMCustomer imCustomer;


    public IMCustomerAttachment(int type) {
        super(type);
    }

    @Override
    protected void parseData(JsonObject object) {
        imCustomer = GsonManager.getInstance().fromJson(object.get(Constants.KEY_IM_CUSTOMER), IMCustomer.class);
    }


    public IMCustomer getImCustomer() {
        return imCustomer;
    }

    public void setImCustomer(IMCustomer imCustomer) {
        this.imCustomer = imCustomer;
    }
}
