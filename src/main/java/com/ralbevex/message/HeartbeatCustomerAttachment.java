/*
 * HEARTBEAT_CUSTOMER attachment carrying an IMCustomer. It is read through the inherited parseData
 * from the im_customer key and packed by serialising the whole object with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class HeartbeatCustomerAttachment extends IMCustomerAttachment {
    public HeartbeatCustomerAttachment() {
        super(CustomAttachmentType.HEARTBEAT_CUSTOMER);
    }

    public HeartbeatCustomerAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.HEARTBEAT_CUSTOMER);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
