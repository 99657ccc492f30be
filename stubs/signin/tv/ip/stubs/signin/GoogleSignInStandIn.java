// Stand-in for the Google sign-in service: answers the app's sign-in intent with an account for a given mail.
package tv.ip.stubs.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The sign-in service is not rebuilt: given the intent the app started and a mail, this gives the
 * result data the service would send back, an account for that mail with an id token, in the
 * extras that GoogleSignIn.getSignedInAccountFromIntent reads.
 */
public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    public static Intent answer(Intent signInIntent, String email) {
        if (signInIntent == null || signInIntent.getComponent() == null
                || !signInIntent.getComponent().getClassName().endsWith("SignInHubActivity")) {
            throw new IllegalArgumentException("not a sign-in intent: " + signInIntent);
        }
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        JSONObject json = new JSONObject();
        try {
            // Unlike Google's service, which returns a numeric account id and a signed JWT id
            // token, the id here is a UUID of the mail and the token a random string.
            json.put("id", UUID.nameUUIDFromBytes(email.getBytes()).toString())
                    .put("tokenId", "standin-" + UUID.randomUUID())
                    .put("email", email)
                    .put("displayName", name)
                    .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                    .put("obfuscatedIdentifier", email)
                    .put("grantedScopes", new JSONArray().put("email").put("profile"));
            GoogleSignInAccount account = GoogleSignInAccount.zaa(json.toString());
            return new Intent()
                    .putExtra("googleSignInAccount", account)
                    .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
