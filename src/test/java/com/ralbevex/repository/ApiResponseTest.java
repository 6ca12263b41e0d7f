/*
 * Checks how the repository ApiResponse reads an OkHttp response. The answer helper builds a
 * response with a chosen HTTP status and JSON body and wraps it with the Merchant type token. Each
 * test then checks isSuccessful, body and errorMessage for one case.
 */
package com.ralbevex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.ralbevex.bean.Merchant;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;

/** The envelope rule every call rests on: success only with ret 200 and data.code 0. */
public class ApiResponseTest {

    /**
     * An anonymous subclass keeps the generic Merchant type past erasure, so it can be handed to
     * both ApiResponse types below.
     */
    private static final TypeToken<Merchant> MERCHANT = new TypeToken<Merchant>() {
    };

    private static ApiResponse<Merchant> answer(int httpCode, String json) {
        // The request URL and protocol are set because Response.Builder refuses to build without
        // them. The message is Server Error for any code but 200, and the HTTP error case reads it
        // back as errorMessage.
        Response response = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1/shopV2/?service=User.UserLogin").build())
                .protocol(Protocol.HTTP_1_1).code(httpCode).message(httpCode == 200 ? "OK" : "Server Error")
                .body(ResponseBody.create(MediaType.get("application/json"), json)).build();
        return new ApiResponse<>(response, MERCHANT);
    }

    @Test
    public void successCarriesThePayload() {
        ApiResponse<Merchant> ok = answer(200, "{\"ret\":200,\"data\":{\"code\":0,\"msg\":\"\",\"info\":{\"pid\":\"1\",\"phone\":\"13800000001\"}},\"msg\":\"\"}");
        assertTrue(ok.isSuccessful());
        assertEquals("13800000001", ok.body.getData().getInfo().getPhone());
    }

    @Test
    public void everyFailureGivesItsMessage() {
        // The ret is 400 and data.msg is empty, so the expected message is the top-level msg.
        ApiResponse<Merchant> badRet = answer(200, "{\"ret\":400,\"data\":{\"code\":1,\"msg\":\"\"},\"msg\":\"参数错误\"}");
        assertFalse(badRet.isSuccessful());
        assertEquals("参数错误", badRet.errorMessage);
        // The ret is 200 but data.code is 1, so here the expected message comes from data.msg.
        ApiResponse<Merchant> badCode = answer(200, "{\"ret\":200,\"data\":{\"code\":1,\"msg\":\"密码错误\"},\"msg\":\"\"}");
        assertFalse(badCode.isSuccessful());
        assertEquals("密码错误", badCode.errorMessage);
        // A body that is not JSON gives the fixed parse-error message and leaves body null.
        ApiResponse<Merchant> notJson = answer(200, "<html>502</html>");
        assertEquals("数据解析异常", notJson.errorMessage);
        assertNull(notJson.body);
        // HTTP 500 with an empty body gives the HTTP status message set by answer.
        ApiResponse<Merchant> httpError = answer(500, "");
        assertFalse(httpError.isSuccessful());
        assertEquals("Server Error", httpError.errorMessage);
        // the api path never hands its callers a null answer
        assertEquals(-1, com.ralbevex.api.ApiResponse.parse("<html>502</html>", MERCHANT).getRet());
    }
}
