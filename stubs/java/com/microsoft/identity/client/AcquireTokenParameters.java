// Stand-in for the sign-in library's token request parameters and their builder, which no registry serves.
package com.microsoft.identity.client;

import android.app.Activity;
import java.util.Collections;
import java.util.List;

public class AcquireTokenParameters {
    private final Builder builder;

    public AcquireTokenParameters(Builder builder) {
        this.builder = builder;
    }

    public Prompt getPrompt() { return builder.prompt; }

    public AuthenticationCallback getCallback() { return builder.callback; }

    public List<String> getScopes() { return builder.scopes; }

    public Activity getActivity() { return builder.activity; }

    public static class Builder {
        private Prompt prompt = Prompt.SELECT_ACCOUNT;
        private AuthenticationCallback callback;
        private List<String> scopes = Collections.emptyList();
        private Activity activity;

        public Builder withPrompt(Prompt prompt) { this.prompt = prompt; return this; }

        public Builder withCallback(AuthenticationCallback callback) { this.callback = callback; return this; }

        public Builder withScopes(List<String> scopes) { this.scopes = scopes; return this; }

        public Builder startAuthorizationFromActivity(Activity activity) { this.activity = activity; return this; }
    }
}
