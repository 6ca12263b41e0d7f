/*
 * RESPOND_AVCHAT attachment carrying the merchant plus a RespondAVChat stored under the data key.
 * The same key is used when packing with Gson and when parsing.
 */
package com.ralbevex.message;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.ralbevex.manager.GsonManager;
import com.ralbevex.message.model.IMMerchant;
import com.ralbevex.message.model.RespondAVChat;

public class RespondAVChatAttachment extends IMMerchantAttachment {

    @SerializedName(Constants.KEY_DATA)
    private RespondAVChat respondAVChat;

    public RespondAVChatAttachment() {
        super(CustomAttachmentType.RESPOND_AVCHAT);
    }

    public RespondAVChatAttachment(RespondAVChat respondAVChat, IMMerchant imMerchant) {
        super(CustomAttachmentType.RESPOND_AVCHAT);
        this.respondAVChat = respondAVChat;
        this.imMerchant = imMerchant;
    }

    @Override
    protected void parseData(JsonObject object) {
        // super runs first so imMerchant is filled. A message without the data key makes get
        // return null, and getAsJsonObject then throws a NullPointerException.
        super.parseData(object);
        respondAVChat = GsonManager.getInstance().fromJson(object.get(Constants.KEY_DATA).getAsJsonObject(), RespondAVChat.class);
    }

    @Override
    protected String packData() {
        return GsonManager.getInstance().toJson(this);
    }
}
