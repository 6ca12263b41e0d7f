/*
 * REQUEST_AVCHAT attachment carrying an IMCustomer. It can be built empty for the parser, from a
 * customer, or from a raw JSON string.
 */
package com.ralbevex.message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMCustomer;

public class RequestAVChatAttachment extends IMCustomerAttachment {

    public RequestAVChatAttachment() {
        super(CustomAttachmentType.REQUEST_AVCHAT);
    }

    /**
     * Parses data and reads im_customer from it through parseData. Text that is not a JSON object
     * makes the parser or getAsJsonObject throw out of this constructor.
     */
    public RequestAVChatAttachment(String data) {
        super(CustomAttachmentType.REQUEST_AVCHAT);
        JsonParser jsonParser = new JsonParser();
        JsonObject dataObj = jsonParser.parse(data).getAsJsonObject();
        parseData(dataObj);
    }

    public RequestAVChatAttachment(IMCustomer imCustomer) {
        super(CustomAttachmentType.REQUEST_AVCHAT);
        this.imCustomer = imCustomer;
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
