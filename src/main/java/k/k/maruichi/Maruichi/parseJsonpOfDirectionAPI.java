/*
 * Flattens a Directions API response. For each route, it decodes the polyline of every step across
 * all legs and appends the points, in order, to one list. Each point is stored as lat and lng
 * strings.
 */
package k.k.maruichi.Maruichi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Directions API の JSON から、経路ごとの地点の列 ({"lat", "lng"}) を作る
 */
public class parseJsonpOfDirectionAPI {

	public List<List<HashMap<String, String>>> parse(JSONObject json) throws JSONException {
		List<List<HashMap<String, String>>> routes = new ArrayList<List<HashMap<String, String>>>();
		JSONArray jRoutes = json.getJSONArray("routes");
		for (int i = 0; i < jRoutes.length(); i++) {
			List<HashMap<String, String>> path = new ArrayList<HashMap<String, String>>();
			JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < jLegs.length(); j++) {
				JSONArray jSteps = jLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < jSteps.length(); k++) {
					String polyline = jSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					for (double[] point : decodePoly(polyline)) {
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("lat", Double.toString(point[0]));
						hm.put("lng", Double.toString(point[1]));
						path.add(hm);
					}
				}
			}
			routes.add(path);
		}
		return routes;
	}

	/**
	 * エンコードされたポリライン (緯度経度の差分を 1e5 倍して 5 ビットずつ並べたもの) を地点の列に
	 */
	private List<double[]> decodePoly(String encoded) {
		List<double[]> poly = new ArrayList<double[]>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int n = 0; n < 2; n++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					// Each character minus 63 is a 6-bit chunk. Its low 5 bits add to the value,
					// least significant first, and bit 0x20 means another chunk follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit holds the sign: 'A' gives 2, which becomes 1, while '@' gives 1,
				// which becomes ~0 = -1.
				delta[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Points accumulate the deltas and are scaled back by 1e5, so "AA" decodes to one
			// point, (0.00001, 0.00001).
			poly.add(new double[] { lat / 1E5, lng / 1E5 });
		}
		return poly;
	}
}
