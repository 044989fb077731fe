/*
 * Stand-in for store.example's sign-in hand-off: createPlaylistHandoff issues a random token bound
 * to the email for 10 minutes. The store's web page, which is not served here, would redeem it
 * once (deleting the record) to sign the browser in.
 */
package standin;

import org.json.JSONObject;

public final class StoreSite {

    private static final long LIFETIME_MS = 10 * 60 * 1000L;

    private StoreSite() {}

    static void addTo() {
        Actions.add("createPlaylistHandoff", args -> {
            String email = args.optString("email").trim();
            if (!email.contains("@")) throw new Actions.Refusal("A valid email is needed to open the store.");
            String token = Checkout.token(32);
            StandInServer.records().put("/store-handoffs/" + token, new JSONObject().put("email", email)
                    .put("expiresAt", System.currentTimeMillis() + LIFETIME_MS));
            return new JSONObject().put("handoffToken", token);
        });
    }
}
