package com.amazon.device.iap.internal.b.a;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.venezia.command.SuccessResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Amazon IAP SDK's base purchase command, which a and b extend: it gives them the
 * command data (the request id and the command version) and sends a failed response for them.
 */
public abstract class c {
    private final e_2 context;
    private final String version;

    protected c(e_2 context, String version) {
        this.context = context;
        this.version = version;
    }

    /**
     * Turns the Appstore's result into a response; false when the command failed.
     */
    protected abstract boolean a(SuccessResult result) throws Exception;

    protected e_2 b() {
        return context;
    }

    protected Map<String, Object> getCommandData() {
        Map<String, Object> data = new HashMap<>();
        data.put("requestId", context.c().toString());
        data.put("version", version);
        return data;
    }

    protected void a(String userId, String marketplace, String requestId, PurchaseResponse.RequestStatus status) {
        UserData user = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
        PurchaseResponse response = new PurchaseResponseBuilder().setRequestId(new RequestId(requestId))
                .setRequestStatus(status).setUserData(user).build();
        context.d().a(response);
    }
}
