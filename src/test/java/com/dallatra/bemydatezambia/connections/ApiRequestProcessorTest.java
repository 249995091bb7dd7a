/*
 * Runs ApiRequestProcessor.postRequest against a local PaymentApiServer. The static baseUrl is
 * pointed at the server before each processor is built, and the server is stopped after every
 * test. The tests show the JSON body posted to the named path with content type application/json
 * and a "Token <key>" authorization header, the reply body returned even for an error status, and
 * null when the connection fails.
 */
package com.dallatra.bemydatezambia.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paymentapi.PaymentApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestProcessorTest {

    private PaymentApiServer server;
    private ApiRequestProcessor processor;

    @Before
    public void setUp() throws Exception {
        server = new PaymentApiServer();
        // baseUrl is static, so it must be set before the constructor runs and stays set for later
        // tests in the same process.
        ApiRequestProcessor.baseUrl = server.baseUrl();
        processor = new ApiRequestProcessor(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void postsJsonBodyWithHeadersAndReturnsTheAnswer() throws Exception {
        String answer = processor.postRequest(new JSONObject().put("phonenumber", "260971234567"),
                "generate_passcode_bmd", "secret");

        PaymentApiServer.Request request = server.requests().get(0);
        assertEquals("generate_passcode_bmd", request.path);
        assertEquals("application/json", request.contentType);
        assertEquals("Token secret", request.authorization);
        assertEquals("260971234567", request.body.getString("phonenumber"));
        // The server answers generate_passcode_bmd with status_code "100", which confirms the
        // reply text is returned unchanged.
        assertEquals("100", new JSONObject(answer).getString("status_code"));
    }

    @Test
    public void returnsTheBodyOfAnErrorStatus() throws Exception {
        // An unknown path gets an error status, and its body is still handed back instead of null.
        String answer = processor.postRequest(new JSONObject(), "no_such_path", "secret");

        assertTrue(answer.contains("error"));
    }

    @Test
    public void returnsNullWhenNothingListens() throws Exception {
        // Stopping the server first makes the connection fail, which yields null rather than an
        // exception.
        server.stop();

        assertNull(processor.postRequest(new JSONObject(), "generate_passcode_bmd", "secret"));
    }
}
