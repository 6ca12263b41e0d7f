/*
 * JOIN_AVCHAT attachment carrying an IMCustomer. The parser builds it empty and a sender builds it
 * filled, and packData serialises the whole object with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class JoinAVChatAttachment extends IMCustomerAttachment {

    public JoinAVChatAttachment() {
        super(CustomAttachmentType.JOIN_AVCHAT);
    }

    public JoinAVChatAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.JOIN_AVCHAT);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
