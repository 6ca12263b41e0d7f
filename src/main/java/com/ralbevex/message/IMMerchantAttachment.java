/*
 * Shared base for attachments that carry one IMMerchant. SerializedName gives the field the
 * im_merchant key, the same key parseData reads, so packing with Gson and parsing agree.
 * Subclasses only choose the type and supply packData.
 */
package com.ralbevex.message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMMerchant;

public abstract class IMMerchantAttachment extends BaseCustomAttachment {

    @SerializedName(Constants.KEY_IM_MERCHANT)
    protected IMMerchant imMerchant;


    public IMMerchantAttachment(int type) {
        super(type);
    }

    @Override
    protected void parseData(JsonObject object) {
        imMerchant = GsonManager.getInstance().fromJson(object.get(Constants.KEY_IM_MERCHANT), IMMerchant.class);
    }


    public IMMerchant getImMerchant() {
        return imMerchant;
    }

    public void setImMerchant(IMMerchant imMerchant) {
        this.imMerchant = imMerchant;
    }
}
