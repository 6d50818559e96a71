package ru.selnevia.android.util;

import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.client.UrlConnectionClient;

public class HttpClient implements Client.Provider {

    @Override
    public Client get() {
        // Any exception from the request is printed and swallowed, and execute then returns null
        // instead of throwing.
        return new UrlConnectionClient() {
            @Override
            public Response execute(Request request) {
                Response execute = null;
                try {
                    execute = super.execute(request);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return execute;
            }
        };
    }
}
