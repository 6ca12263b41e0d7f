/*
 * CLOSE_SHOP attachment carrying an IMMerchant. CustomAttachParser builds it with the no-argument
 * constructor and fills imMerchant from JSON, while packData serialises the whole object with
 * Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMMerchant;

public class CloseShopAttachment extends IMMerchantAttachment {
    public CloseShopAttachment() {
        super(CustomAttachmentType.CLOSE_SHOP);
    }

    public CloseShopAttachment(IMMerchant imMerchant) {
        super(CustomAttachmentType.CLOSE_SHOP);
        this.imMerchant = imMerchant;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
