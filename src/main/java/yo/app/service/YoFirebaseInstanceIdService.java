/*
 * Firebase instance-ID service that only logs the new registration token each time Firebase
 * reports a token refresh.
 */
package yo.app.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rs.lib.Log2;

public class YoFirebaseInstanceIdService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String s = "YoFirebaseInstanceIdService.onTokenRefresh(), token=" + FirebaseInstanceId.getInstance().getToken();
		Log2.log(s);
	}
}
