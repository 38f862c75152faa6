/*
 * Runs two request handlers from this package against SuccessResult maps built around a receipt
 * JSON string, collecting every PurchaseResponse they emit through the listener that request()
 * installs. Each test checks the boolean return, the responses gathered in emission order, and for
 * consumables the receipt text kept under its receipt id.
 */
package com.amazon.device.iap.internal.b.a;

import static org.junit.Assert.*;

import com.amazon.device.iap.internal.b.e_2;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.venezia.command.SuccessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseResponseTest {
    /**
     * JUnit makes a fresh instance per test method, so this list starts empty in each test and
     * holds responses in the order they were emitted.
     */
    private final List<PurchaseResponse> responses = new ArrayList<>();

    private e_2 request(String id) {
        return new e_2(new RequestId(id), responses::add);
    }

    /**
     * The map carries userId, marketplace and receipt, with the receipt as raw text, so a test can
     * pass blank or partial JSON through the same path as a full receipt.
     */
    private static SuccessResult result(String receipt) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", "user-1");
        data.put("marketplace", "US");
        data.put("receipt", receipt);
        return new SuccessResult(data);
    }

    private static String receipt(String receiptId, String productType) {
        return "{\"orderStatus\":\"SUCCESSFUL\",\"receiptId\":\"" + receiptId + "\",\"sku\":\"gems\",\"productType\":\"" + productType + "\"}";
    }

    @Test
    public void successfulReceiptBecomesASuccessfulResponse() throws Exception {
        // Expects a true return and exactly one SUCCESSFUL response whose request id, user data,
        // receipt id and product type all come from the fixtures above.
        assertTrue(new a(request("r1")).a(result(receipt("receipt-1", "ENTITLED"))));

        PurchaseResponse response = responses.get(0);
        assertEquals("r1", response.getRequestId().toString());
        assertEquals(PurchaseResponse.RequestStatus.SUCCESSFUL, response.getRequestStatus());
        assertEquals("user-1", response.getUserData().getUserId());
        assertEquals("US", response.getUserData().getMarketplace());
        assertEquals("receipt-1", response.getReceipt().getReceiptId());
        assertEquals(ProductType.ENTITLED, response.getReceipt().getProductType());
    }

    @Test
    public void emptyOrBrokenReceiptFails() throws Exception {
        // Both a blank receipt and an object without receiptId give false, yet each still produces
        // a response, which is why two FAILED responses without a receipt are expected.
        assertFalse(new a(request("r2")).a(result(" ")));
        assertFalse(new a(request("r3")).a(result("{\"orderStatus\":\"SUCCESSFUL\"}")));

        assertEquals(2, responses.size());
        for (PurchaseResponse response : responses) {
            assertEquals(PurchaseResponse.RequestStatus.FAILED, response.getRequestStatus());
            assertNull(response.getReceipt());
        }
    }

    @Test
    public void consumableReceiptIsKeptAsPending() throws Exception {
        // The request id "r4" is added to that static collection before the call; the last test
        // leaves its id out and expects no response at all.
        com.amazon.device.iap.internal.c.b.a().add("r4");
        String receipt = receipt("receipt-4", "CONSUMABLE");

        assertTrue(new b(request("r4")).a(result(receipt)));

        assertEquals(PurchaseResponse.RequestStatus.SUCCESSFUL, responses.get(0).getRequestStatus());
        // The exact receipt text is expected back when looked up by its receipt id "receipt-4".
        assertEquals(receipt, com.amazon.device.iap.internal.c.a.a().get("receipt-4"));
    }

    @Test
    public void unknownRequestIsNotAnswered() throws Exception {
        // The call still returns true, but with "never-made" never added nothing is answered and
        // nothing is kept under "receipt-5".
        assertTrue(new b(request("never-made")).a(result(receipt("receipt-5", "CONSUMABLE"))));

        assertTrue(responses.isEmpty());
        assertNull(com.amazon.device.iap.internal.c.a.a().get("receipt-5"));
    }
}
