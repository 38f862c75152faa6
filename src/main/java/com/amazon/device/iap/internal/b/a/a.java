package com.amazon.device.iap.internal.b.a;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.venezia.command.SuccessResult;

import java.util.Map;

import org.json.JSONObject;

public final class a extends c {
    private static final String a_4 = "a";

    public a(e_2 context) {
        super(context, "2.0");
    }

    @Override // com.amazon.device.iap.internal.b.a.c
    protected boolean a(SuccessResult result) throws Exception {
        PurchaseResponse.RequestStatus status;
        Receipt purchaseReceipt;
        Map<String, Object> data = result.getData();
        com.amazon.device.iap.internal.util.e.a(a_4, "data: " + data);
        Map commandData = getCommandData();
        String requestId = (String) commandData.get("requestId");
        String userId = (String) data.get("userId");
        String marketplace = (String) data.get("marketplace");
        String recStr = (String) data.get("receipt");
        if (com.amazon.device.iap.internal.util.d.a(recStr)) {
            a(userId, marketplace, requestId, PurchaseResponse.RequestStatus.FAILED);
            return false;
        }
        JSONObject jsonReceipt = new JSONObject(recStr);
        PurchaseResponse.RequestStatus requestStatus = PurchaseResponse.RequestStatus.safeValueOf(jsonReceipt.getString("orderStatus"));
        if (requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            try {
                purchaseReceipt = com.amazon.device.iap.internal.util.a.a(jsonReceipt, userId, requestId);
                status = requestStatus;
            } catch (Throwable e) {
                status = PurchaseResponse.RequestStatus.FAILED;
                a(userId, marketplace, requestId, status);
                return false;
            }
        } else {
            status = requestStatus;
            purchaseReceipt = null;
        }
        e_2 context = b();
        UserData user = new UserDataBuilder().setUserId(userId).setMarketplace(marketplace).build();
        PurchaseResponse response = new PurchaseResponseBuilder().setRequestId(context.c()).setRequestStatus(status).setUserData(user).setReceipt(purchaseReceipt).build();
        context.d().a(response);
        return true;
    }
}
