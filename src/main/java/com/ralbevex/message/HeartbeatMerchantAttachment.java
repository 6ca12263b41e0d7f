/*
 * HEARTBEAT_MERCHANT attachment carrying an IMMerchant. It is read through the inherited parseData
 * from the im_merchant key and packed by serialising the whole object with Gson.
 */
package com.ralbevex.message;

import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMMerchant;

public class HeartbeatMerchantAttachment extends IMMerchantAttachment {
    public HeartbeatMerchantAttachment() {
        super(CustomAttachmentType.HEARTBEAT_MERCHANT);
    }

    public HeartbeatMerchantAttachment(IMMerchant imMerchant) {
        super(CustomAttachmentType.HEARTBEAT_MERCHANT);
        this.imMerchant = imMerchant;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
