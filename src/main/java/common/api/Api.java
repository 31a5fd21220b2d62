/*
 * Describes one client API: a fixed display name plus the builder that creates its client, with
 * the nested contracts for builders, keys, account-bearing options and the client itself. A caller
 * builds a Client through ClientBuilder.buildClient, handing it the connection and result
 * callbacks from CallbackRegistry, and then drives it through the Client methods.
 */
package common.api;

import android.accounts.Account;
import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Set;

import s2.n_2;

public final class Api<O extends Api.ApiOptions> {
    public final String apiName;
    public final ClientBuilder<?, O> clientBuilder;

    /**
     * The name is fixed whatever arguments are passed. The raw cast to ClientBuilder throws
     * ClassCastException here if the builder object is not one; the generic part of the cast is
     * unchecked.
     */
    public Api(c3.f_2 builder, ClientKey clientKey) {
        this.apiName = "OssLicensesService.API";
        this.clientBuilder = (ClientBuilder<?, O>) (ClientBuilder) builder;
    }

    public static class BaseClientBuilder<T, O> {
    }

    public static abstract class ClientBuilder<T extends Client, O> extends BaseClientBuilder<T, O> {
        public abstract Client buildClient(Context context, Looper looper, t2.c clientSettings, ApiOptions apiOptions, CallbackRegistry.ConnectionCallbacks connectionCallbacks, CallbackRegistry.ResultCallback resultCallback);
    }

    public static class BaseClientKey<C> {
    }

    public static final class ClientKey<C extends Client> extends BaseClientKey<C> {
    }

    public interface ApiOptions {

        public interface AccountOptions extends ApiOptions {
            Account getAccount();
        }

        public interface GoogleAccountOptions extends ApiOptions {
            GoogleSignInAccount getGoogleSignInAccount();
        }
    }

    public interface Client {
        void attachService(n_2 serviceAttachment);

        void setStateListener(t2.b_2.c listener);

        boolean isConnecting();

        void authorize(t2.j_2 authorizationRequest, Set<Scope> scopes);

        void clearState();

        int getMinApkVersion();

        boolean isSignedIn();

        void disconnect();

        void reset();

        boolean requiresSignIn();
    }
}
