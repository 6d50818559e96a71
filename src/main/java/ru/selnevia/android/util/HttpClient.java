package ru.selnevia.android.util;

import java.io.IOException;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

public class HttpClient implements Client.Provider {

    @Override
    public Client get() {
        // Any exception from the request is printed and rethrown, so retrofit reports it as a
        // network error.
        return new UrlConnectionClient() {
            @Override
            public Response execute(Request request) throws IOException {
                Response response = null;
                try {
                    response = super.execute(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }

                return response;
            }
        };
    }
}
