/*
 * EXIT_SHOP attachment carrying an IMCustomer. The parser builds it empty and a sender builds it
 * filled, and packData writes the whole object as JSON with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class ExitShopAttachment extends IMCustomerAttachment {

    public ExitShopAttachment() {
        super(CustomAttachmentType.EXIT_SHOP);
    }

    public ExitShopAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.EXIT_SHOP);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
