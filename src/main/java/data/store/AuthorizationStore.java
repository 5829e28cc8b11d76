/*
 * Keeps an authorization token and secret in a lazily created singleton and leaves their
 * persistence to PreferenceBase through the readData and writeData hooks, which stream the two
 * strings in a fixed order. The setters only change the fields in memory.
 */
package data.store;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import persistence.PreferenceBase;

public class AuthorizationStore extends PreferenceBase {

    private static AuthorizationStore instance;
    private String token;
    private String secret;

    private AuthorizationStore(Context context) {
        super(context);
    }

    /**
     * Only the first call's context builds the instance; later calls return that instance and
     * ignore their argument.
     */
    public static AuthorizationStore getInstance(Context context) {
        if (instance == null) {
            instance = new AuthorizationStore(context);
        }
        return instance;
    }

    @Override
    protected String getStorageName() {
        // A plain name, unlike the other stores here, which pass theirs through keys.qualify.
        return "authorizationInformation";
    }

    @Override
    protected void readData(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // Reads in the order writeData writes, token then secret; changing the order on only one
        // side would swap the two values.
        token = (String) inputStream.readObject();
        secret = (String) inputStream.readObject();
    }

    @Override
    protected void writeData(ObjectOutputStream outputStream) throws IOException {
        outputStream.writeObject(token);
        outputStream.writeObject(secret);
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }


}
