/*
 * buildRequest must run before sendRequest, which stays silent until a request exists; fields left
 * null are dropped from the query.
 */
package unnamed;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Omniture (site catalyst) measurement library, which no registry serves. It
 * builds the request from its fields as the library would, and sendRequest logs the last one
 * built under the tag "Omniture" instead of sending it over the network.
 */
public class OmnitureTracker
{
	private static final String TAG = "Omniture";

	public String account, visitor, currencyCode, trackingServer, secureTrackingServer;
	public boolean ssl;
	public String pageEvent, pageName, section, contentPath;
	public String deviceManufacturer, deviceModel, deviceId, appType;
	public String category, categoryPath, pageNameVar, channelVar;
	public String c5Var, c6Var, c17Var, c18Var, c22Var, eventString;
	public String linkName, linkType, linkUrl;

	private String mRequest = null;

	/**
	 * The stand-in needs nothing from the application.
	 */
	public OmnitureTracker(Application application) {
	}

	public void buildRequest() {
		StringBuilder r = new StringBuilder(ssl ? "https://" + secureTrackingServer : "http://" + trackingServer);
		r.append("/b/ss/").append(account).append("/0?");
		String[][] fields = {
			{"vid", visitor}, {"cc", currencyCode}, {"events", pageEvent}, {"pageName", pageName},
			{"ch", section}, {"c1", contentPath}, {"c2", deviceManufacturer}, {"c3", deviceModel},
			{"c4", deviceId}, {"c5", appType}, {"c6", category}, {"c7", categoryPath},
			{"v1", pageNameVar}, {"v2", channelVar}, {"v5", c5Var}, {"v6", c6Var}, {"v17", c17Var},
			{"v18", c18Var}, {"v22", c22Var}, {"v50", eventString}, {"pev1", linkUrl},
			{"pev2", linkName}, {"pe", linkType},
		};
		for (String[] field : fields) {
			if (field[1] != null) {
				r.append(field[0]).append('=').append(android.net.Uri.encode(field[1])).append('&');
			}
		}
		mRequest = r.toString();
	}

	public void sendRequest() {
		if (mRequest != null) {
			Log.i(TAG, "send " + mRequest);
		}
	}
}
