/*
 * Stand-in for api.backend.example's push-token registry: one record per device id holding its
 * latest token and email. Nothing is pushed from here (there is no messaging service to push
 * through); the registry only keeps what a sender would need.
 */
package standin;

import org.json.JSONObject;

public final class PushSite {

    private PushSite() {}

    static void addTo() {
        Actions.add("registerFcmToken", args -> {
            String device = args.optString("deviceId");
            if (device.isEmpty() || args.optString("token").isEmpty()) {
                throw new Actions.Refusal("A device id and a token are needed.");
            }
            StandInServer.records().put("/push-tokens/" + Checkout.key(device), new JSONObject()
                    .put("token", args.optString("token")).put("email", args.opt("email"))
                    .put("updatedAt", System.currentTimeMillis()));
            return new JSONObject().put("ok", true);
        });
    }
}
