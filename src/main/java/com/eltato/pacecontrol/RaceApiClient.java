/*
 * Sends JSON POST requests to three race server routes, enter, opponents and progress, and turns
 * the replies into typed response objects. The route URLs are static and shared by every instance,
 * while each instance keeps its own last error and its own timing settings. Each public call turns
 * its request object into JSON, posts it with that route's timeout and parses the reply; on any
 * failure it returns null and leaves an error code for getError(). A reply may carry a "protocol"
 * object that changes the intervals and timeouts used afterwards by the same instance.
 */
package com.eltato.pacecontrol;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RaceApiClient {
	/**
	 * These three URLs are static, so setBaseUrl changes the routes for every client, including
	 * ones already created.
	 */
	private static URL enterUrl;
	private static URL opponentsUrl;
	private static URL progressUrl;
	/**
	 * Overwritten on each failure and not cleared by a successful call, so read it only after a
	 * call has returned null.
	 */
	private ApiError lastError;
	/** How many millis until next getOpponents call */
	private long waitForOpponentsInterval = 7500;
	/** Min number of millis between progress updates */
	private long waitForProgressMinInterval = 7500;
	/** Max random additional number of millis between progress updates */
	private long waitForProgressVarInterval = 5000;
	/** Timeout value in millis for enter */
	private int enterTimeout = 30000;
	/** Timeout value in millis for getOpponents */
	private int getOpponentsTimeout = 5000;
	/** Timeout value in millis for reportProgress */
	private int progressTimeout = 5000;

	/** The race server's routes, unless the setting pref_key_race_server_url names another base. */
	static final String DEFAULT_BASE_URL = "https://api.example/api/v1/remoterace/";

	static {
		// Runs at class load, so the URLs are set before any instance can post.
		setBaseUrl(DEFAULT_BASE_URL);
	}

	/**
	 * Route names are appended with no separator, so the base must end in "/": base
	 * ".../remoterace/" gives ".../remoterace/enter". If the base is malformed the exception is
	 * swallowed and any URL not yet reassigned keeps its previous value.
	 */
	static void setBaseUrl(String baseUrl) {
		try {
			enterUrl = new URL(
					baseUrl + "enter");
			opponentsUrl = new URL(
					baseUrl + "opponents");
			progressUrl = new URL(
					baseUrl + "progress");
		} catch (MalformedURLException ignore) {
			// Surely it won't happen
		}
	}

	public RaceApiClient() {
		super();
	}

	/**
	 * Sends JSON POST request and attempts to parse JSON response.
	 * 
	 * @param timeout
	 *            Timeout value in millis
	 * @return JSON response if received a JSON document without an error
	 *         object or null otherwise. Any errors are recorded as errors for
	 *         getError() method.
	 * @throws JSONException
	 *             if the response can't be parsed as JSON
	 */
	private JSONObject post(URL url, JSONObject requestJson, int timeout)
			throws JSONException {
		// Failures become error codes here: an IOException while connecting, writing or reading
		// gives ERR9002, and a non-200 status gives ERR9001. A JSONException is passed up, and
		// each public caller records it as ERR9003.
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				// The same value bounds connecting and each read separately, so a whole call can
				// last longer than the timeout.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setRequestMethod("POST");
				conn.addRequestProperty("Content-Type", "application/json");
				conn.setDoOutput(true);
				// A chunk length of 0 selects the default chunk size, so the body is streamed
				// without a Content-Length header.
				conn.setChunkedStreamingMode(0);
				OutputStreamWriter wr = new OutputStreamWriter(
						conn.getOutputStream(), "UTF-8");
				try {
					wr.write(requestJson.toString());
				} finally {
					// Closing the writer sends the whole body; this must finish before
					// getResponseCode, which waits for the server's reply.
					wr.close();
				}
				int httpResult = conn.getResponseCode();
				if (httpResult == HttpURLConnection.HTTP_OK) {
					InputStreamReader reader = new InputStreamReader(
							conn.getInputStream(), "UTF-8");
					try {
						StringBuilder sb = new StringBuilder();
						char[] b = new char[1024];
						// Each read fills at most 1024 chars and returns -1 at end of stream, so a
						// 2500-char body takes at least three reads.
						while (true) {
							int cntRead = reader.read(b);
							if (cntRead == -1) {
								break;
							}
							sb.append(b, 0, cntRead);
						}
						JSONObject responseJson = new JSONObject(sb.toString());
						// Protocol settings are applied before the error check, so a reply that
						// carries an error can still change timing.
						applyProtocol(responseJson);
						// A 200 reply that holds an "error" object counts as a failure and keeps
						// the server's own code.
						ApiError error = ApiError.parse(responseJson);
						if (error != null) {
							setLastError(error);
							return null;
						}
						return responseJson;
					} finally {
						reader.close();
					}
				} else {
					// For example, status 503 records ERR9001 with param "503".
					recordError("ERR9001", String.valueOf(httpResult));
				}
			} finally {
				// Runs on every path, including early returns and exceptions.
				conn.disconnect();
			}
		} catch (IOException e) {
			recordError("ERR9002", null);
		}
		// Reached only after a non-200 status or an IOException.
		return null;
	}

	private void setLastError(ApiError error) {
		this.lastError = error;
	}

	private void recordError(String code, String param) {
		this.lastError = new ApiError(code, param);
	}

	private void applyProtocol(JSONObject responseJson) {
		// Every key is optional; a missing key keeps the current value because it is passed as the
		// opt default. Changes last for the life of this instance.
		JSONObject protocol = responseJson.optJSONObject("protocol");
		if (protocol == null) {
			return;
		}
		waitForOpponentsInterval = protocol.optLong("waitForOpponentsInterval",
				waitForOpponentsInterval);
		waitForProgressMinInterval = protocol.optLong(
				"waitForProgressMinInterval", waitForProgressMinInterval);
		waitForProgressVarInterval = protocol.optLong(
				"waitForProgressVarInterval", waitForProgressVarInterval);
		enterTimeout = protocol.optInt("enterTimeout", enterTimeout);
		getOpponentsTimeout = protocol.optInt("getOpponentsTimeout",
				getOpponentsTimeout);
		progressTimeout = protocol.optInt("progressTimeout", progressTimeout);
	}

	static class EnterRequest {
		private final String raceName;
		private final float distance;
		private final String distanceUnits;
		private final String contestantUUID;
		private final String contestantName;

		public EnterRequest(String raceName, float distance,
				String distanceUnits, String contestantUUID,
				String contestantName) {
			this.raceName = raceName;
			this.distance = distance;
			this.distanceUnits = distanceUnits;
			this.contestantUUID = contestantUUID;
			this.contestantName = contestantName;
		}

		/**
		 * Builds the body for the enter route; the distance float becomes a JSON number.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("raceName", raceName);
			json.put("distance", distance);
			json.put("distanceUnits", distanceUnits);
			json.put("contestantUUID", contestantUUID);
			json.put("contestantName", contestantName);
			return json;
		}
	}

	static class EnterResponse {
		private final String key;
		private final int opponentCount;
		private final float distance;
		private final String distanceUnits;

		/**
		 * Two reply shapes are accepted. With a "key", only opponentCount is required and distance
		 * is 0 with null units. Without a key, opponentCount defaults to 0, but distance and
		 * distanceUnits are required, and their absence throws, which enter records as ERR9003.
		 */
		public EnterResponse(JSONObject responseJson) throws JSONException {
			super();
			this.key = responseJson.optString("key", null);
			if (this.key == null) {
				this.opponentCount = responseJson.optInt("opponentCount");
				this.distance = (float) responseJson.getDouble("distance");
				this.distanceUnits = responseJson.getString("distanceUnits");
			} else {
				this.opponentCount = responseJson.getInt("opponentCount");
				this.distance = 0;
				this.distanceUnits = null;
			}
		}

		public float getDistance() {
			return distance;
		}

		public String getDistanceUnits() {
			return distanceUnits;
		}

		public String getKey() {
			return key;
		}

		public int getOpponentCount() {
			return opponentCount;
		}
	}

	static class ReadyRequest {
		private final String key;
		private final boolean ready;

		public ReadyRequest(String key, boolean ready) {
			this.key = key;
			this.ready = ready;
		}

		/**
		 * Body for the opponents route.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("key", key);
			json.put("ready", ready);
			return json;
		}
	}

	static class OpponentsResponse {
		private final List<OpponentStatus> opponents;
		private final boolean hasMillisToStart;
		private final long millisToStart;

		/**
		 * "opponents" is required, and every entry must parse. "millisToStart" is optional, and
		 * its presence is kept in a separate flag because 0 is a valid value.
		 */
		public OpponentsResponse(JSONObject responseJson) throws JSONException {
			super();
			JSONArray array = responseJson.getJSONArray("opponents");
			int cnt = array.length();
			this.opponents = new ArrayList<OpponentStatus>(cnt);
			for (int i = 0; i < cnt; i++) {
				this.opponents
						.add(new OpponentStatus(array.getJSONObject(i)));
			}
			this.hasMillisToStart = responseJson.has("millisToStart");
			this.millisToStart = hasMillisToStart ? responseJson
					.getLong("millisToStart") : 0;
		}

		/**
		 * Throws rather than return a value that was never sent, so check hasMillisToStart()
		 * first.
		 */
		public long getMillisToStart() {
			if (!hasMillisToStart) {
				throw new IllegalStateException("millisToStart not available");
			}
			return millisToStart;
		}

		public List<OpponentStatus> getOpponents() {
			return opponents;
		}

		public boolean hasMillisToStart() {
			return hasMillisToStart;
		}

		static class OpponentStatus {
			private final String key;
			private final String name;
			private final String status;

			/**
			 * All three fields are required strings; one missing field fails the whole
			 * OpponentsResponse.
			 */
			public OpponentStatus(JSONObject json) throws JSONException {
				super();
				key = json.getString("key");
				name = json.getString("name");
				status = json.getString("status");
			}

			public String getKey() {
				return key;
			}

			public String getName() {
				return name;
			}

			public String getStatus() {
				return status;
			}
		}
	}

	static class ProgressRequest {
		static class OpponentRequest {
			private final String key;
			private final long lastKnownProgress;

			public OpponentRequest(String key, long lastKnownProgress) {
				this.key = key;
				this.lastKnownProgress = lastKnownProgress;
			}

			/**
			 * One entry of the "opponents" array in a progress request.
			 */
			public JSONObject toJson() throws JSONException {
				JSONObject json = new JSONObject();
				json.put("key", key);
				json.put("lastKnownProgress", lastKnownProgress);
				return json;
			}
		}

		static class ProgressSample {
			private final long time;
			private final float distance;

			public ProgressSample(long time, float distance) {
				this.time = time;
				this.distance = distance;
			}

			/**
			 * One entry of the "progress" array.
			 */
			public JSONObject toJson() throws JSONException {
				JSONObject json = new JSONObject();
				json.put("time", time);
				json.put("distance", distance);
				return json;
			}
		}

		private final String key;
		private final List<ProgressSample> progress;
		private final List<OpponentRequest> opponents;

		public ProgressRequest(String key, List<ProgressSample> progress,
				List<OpponentRequest> opponents) {
			this.key = key;
			this.progress = progress;
			this.opponents = opponents;
		}

		/**
		 * Both lists must be non-null, because iterating a null list throws. Empty lists produce
		 * empty JSON arrays.
		 */
		public JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("key", key);
			JSONArray progressJson = new JSONArray();
			for (ProgressSample p : progress) {
				progressJson.put(p.toJson());
			}
			json.put("progress", progressJson);
			JSONArray opponentsJson = new JSONArray();
			for (OpponentRequest o : opponents) {
				opponentsJson.put(o.toJson());
			}
			json.put("opponents", opponentsJson);
			return json;
		}
	}

	static class ProgressResponse {
		static class OpponentProgress {
			static class ProgressPoint {
				private final long time;
				private final float distance;

				/**
				 * time and distance are required; distance is read as a double and narrowed to
				 * float.
				 */
				public ProgressPoint(JSONObject json) throws JSONException {
					super();
					this.time = json.getLong("time");
					this.distance = (float) json.getDouble("distance");
				}

				public float getDistance() {
					return distance;
				}

				public long getTime() {
					return time;
				}
			}

			private final String key;
			/** Progress points reported for this opponent. */
			private final List<ProgressPoint> progress;

			/**
			 * key and the progress array are required, and each point inside it must parse.
			 */
			public OpponentProgress(JSONObject json) throws JSONException {
				super();
				key = json.getString("key");
				JSONArray progressArray = json.getJSONArray("progress");
				int cnt = progressArray.length();
				progress = new ArrayList<ProgressPoint>(cnt);
				for (int i = 0; i < cnt; i++) {
					progress.add(new ProgressPoint(progressArray
							.getJSONObject(i)));
				}
			}

			public String getKey() {
				return key;
			}

			public List<ProgressPoint> getProgress() {
				return progress;
			}
		}

		private final List<OpponentProgress> opponents;

		/**
		 * Parsing is all or nothing: one bad opponent or point throws, and reportProgress then
		 * records ERR9003 and returns null.
		 */
		public ProgressResponse(JSONObject json) throws JSONException {
			JSONArray opponentsArray = json.getJSONArray("opponents");
			int cnt = opponentsArray.length();
			opponents = new ArrayList<OpponentProgress>(cnt);
			for (int i = 0; i < cnt; i++) {
				opponents.add(new OpponentProgress(opponentsArray
						.getJSONObject(i)));
			}
		}

		public List<OpponentProgress> getOpponents() {
			return opponents;
		}
	}

	static class ApiError {
		private final String code;

		public ApiError(String code, String param) {
			this.code = code;
		}

		/**
		 * Returns null when there is no "error" object, which post takes as success.
		 */
		public static ApiError parse(JSONObject json) throws JSONException {
			JSONObject error = json.optJSONObject("error");
			if (error == null) {
				return null;
			}
			return new ApiError(error);
		}

		public String getCode() {
			return code;
		}

		/**
		 * The "code" string is required.
		 */
		public ApiError(JSONObject json) throws JSONException {
			this.code = json.getString("code");
			json.optString("param");
		}
	}

	/**
	 * Last recorded failure: a server code, or ERR9001, ERR9002 or ERR9003 from this client.
	 */
	public ApiError getError() {
		return lastError;
	}

	/**
	 * A null from post is passed through with its error already recorded. A JSONException, from
	 * building the request or parsing the reply, becomes ERR9003.
	 */
	public EnterResponse enter(EnterRequest request) {
		try {
			JSONObject response = post(enterUrl, request.toJson(), enterTimeout);
			return response != null ? new EnterResponse(response) : null;
		} catch (JSONException e) {
			recordError("ERR9003", null);
			return null;
		}
	}

	/**
	 * Same pattern as enter, using the opponents route and its timeout.
	 */
	public OpponentsResponse fetchOpponents(ReadyRequest request) {
		try {
			JSONObject response = post(opponentsUrl, request.toJson(),
					getOpponentsTimeout);
			return response != null ? new OpponentsResponse(response) : null;
		} catch (JSONException e) {
			recordError("ERR9003", null);
			return null;
		}
	}

	/**
	 * May change after any reply that carries protocol values.
	 */
	public long getWaitForOpponentsInterval() {
		return waitForOpponentsInterval;
	}

	public long getWaitForProgressMinInterval() {
		return waitForProgressMinInterval;
	}

	/**
	 * With the defaults, the range documented by the two progress fields is 7500 to 12500 ms
	 * between updates.
	 */
	public long getWaitForProgressVarInterval() {
		return waitForProgressVarInterval;
	}

	/**
	 * Same pattern as enter, using the progress route and its timeout.
	 */
	public ProgressResponse reportProgress(ProgressRequest request) {
		try {
			JSONObject response = post(progressUrl, request.toJson(),
					progressTimeout);
			return response != null ? new ProgressResponse(response) : null;
		} catch (JSONException e) {
			recordError("ERR9003", null);
			return null;
		}
	}
}
