/*
 * LEAVE_AVCHAT attachment carrying an IMCustomer. The parser builds it empty and a sender builds
 * it filled, and packData serialises the whole object with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class LeaveAVChatAttachment extends IMCustomerAttachment {

    public LeaveAVChatAttachment() {
        super(CustomAttachmentType.LEAVE_AVCHAT);
    }

    public LeaveAVChatAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.LEAVE_AVCHAT);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
