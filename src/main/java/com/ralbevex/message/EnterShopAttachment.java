/*
 * ENTER_SHOP attachment holding an IMCustomer. The no-argument constructor serves the parser and
 * the other serves senders; packData writes the whole object as JSON with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class EnterShopAttachment extends IMCustomerAttachment {

    public EnterShopAttachment() {
        super(CustomAttachmentType.ENTER_SHOP);
    }

    public EnterShopAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.ENTER_SHOP);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
