package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMMerchant;

public class CloseShopAttachment extends IMMerchantAttachment {
    public CloseShopAttachment() {
        // 7 equals CustomAttachmentType.CLOSE_SHOP, which the parser maps back to this class.
        super(7);
    }

    public CloseShopAttachment(IMMerchant imMerchant) {
        super(7);
        this.imMerchant = imMerchant;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
