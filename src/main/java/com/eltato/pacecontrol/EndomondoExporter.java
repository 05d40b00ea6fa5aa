/*
 * Exports a workout to a remote tracking service over HTTP. exportWorkout checks connectivity,
 * then login() posts the stored credentials and a device id to the /auth endpoint and keeps the
 * returned token in authToken, then uploadWorkout posts the track, gzip-compressed, to /track with
 * that token. testConnection runs only the first two steps. State flows through fields: login
 * writes authToken and uploadWorkout reads it, while uploadWorkout writes workoutId for
 * getExternalId. The base URL comes from a preference, with a built-in default.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Sends a workout as a track in three steps (network check, login, upload), each stopping at the
 * first failure. The failure is kept as a string resource id in errorCode with optional format
 * args in errorArgs, and getErrorResId and getFormatArgs return them.
 */
public final class EndomondoExporter implements WorkoutExporter {
	private final Context context;
	/**
	 * One instance is reused for every track point, so timestamps written by writeTrackPoint all
	 * share the pattern and zone set in the constructor.
	 */
	private final DateFormat dateFormat;
	private final SharedPreferences preferences;

	/**
	 * Set only by a login whose response carries an authToken attribute; uploadWorkout puts it
	 * into its URL.
	 */
	private String authToken = null;
	/**
	 * Stays -1 until the first failure and is never reset on success, so after a successful call
	 * it can still hold an earlier failure.
	 */
	private int errorCode = -1;
	private Object[] errorArgs = null;
	/**
	 * Null until the first upload; it is assigned before the request is sent, so it holds the id
	 * even when that upload fails.
	 */
	private String workoutId = null;

	public EndomondoExporter(Context context)
	{
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The zone is forced to UTC and the suffix is literal, so a fix time of 0 prints as
		// "1970-01-01 00:00:00 UTC" whatever the device zone is.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network and a network that is present but not connected both count as
		// unavailable.
		boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		if (!isAvailable)
		{
			errorCode = R.string.error_no_network;
			errorArgs = null;
		}
		return isAvailable;
	}

	private boolean uploadWorkout(Workout workout)
	{
		HttpURLConnection connection = null;
		boolean ok = false;
		// The id is the device id, a dash and the workout id (its start time in ms).
		// The same workout always gets the same id. login() runs first in exportWorkout(), so the device
		// id is already stored here.
		workoutId = preferences.getString("pref_key_endomondo_device_id", "") + "-" + String.valueOf(workout.getId());

		try
		{
			// Duration uses integer division, so 125999 gives 125, while distance uses floating
			// division, so 5230 gives 5.23. The token and id are concatenated into the query
			// without encoding.
			String url = preferences.getString("pref_key_endomondo_url", "https://api.mobile.endomondo.com/mobile") + "/track?authToken=" + authToken +
					"&workoutId=" + workoutId +
					"&duration=" + String.valueOf(workout.getElapsedTime() / 1000) +
					"&distance=" + String.valueOf(workout.getDistance() / 1000.0) +
					"&sport=0&gzip=true&extendedResponse=true";

			URL urlObject = new URL(url);
			connection = (HttpURLConnection)urlObject.openConnection();
			connection.addRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// Characters pass through UTF-8 encoding, gzip and a buffer before reaching the
			// connection. Closing the writer writes the gzip trailer and flushes it, which must
			// happen before getResponseCode reads the reply.
			Writer writer = new OutputStreamWriter(new GZIPOutputStream(new BufferedOutputStream(connection.getOutputStream())), "UTF-8");
			try
			{
				writeWorkout(writer, workout);
				writer.close();
			}
			catch (Exception e) {
				// The writer is closed on failure too, and the exception is rethrown so the outer
				// catch records the error.
				try
				{
					writer.close();
				}
				catch (Exception e2)
				{
					//ignore
				}
				throw e;
			}

			int responseCode = connection.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				errorCode = R.string.error_export_bad_response;
				errorArgs = new Object[]{responseCode};
			}
			else
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try
				{
					// The body's first line is a status, and only the exact text "OK" counts as
					// success; any other status line becomes the format argument.
					String status = reader.readLine();
					if ("OK".equals(status))
					{
						HashMap<String, String> attributes = new HashMap<String, String>();
						String line;
						int i;
						while ((line = reader.readLine()) != null)
						{
							i = line.indexOf("=");
							if (i != -1)
							{
								attributes.put(line.substring(0, i), line.substring(i + 1));
							}
						}
						ok = true;
					}
					else
					{
						errorCode = R.string.error_login;
						errorArgs = new Object[]{status};
					}
					reader.close();
				}
				catch (Exception e)
				{
					try
					{
						reader.close();
					}
					catch (Exception e2)
					{
						//ignore
					}
					throw e;
				}
			}
		}
		catch (Exception e)
		{
			// IOExceptions, such as a failed connect or read, map to a network error with no
			// arguments; any other exception maps to a generic export error carrying its message.
			if (e instanceof IOException)
			{
				errorCode = R.string.error_network;
				errorArgs = null;
			}
			else
			{
				errorCode = R.string.error_export;
				errorArgs = new Object[]{e.getMessage()};
			}
		}
		finally
		{
			// Runs on every path, success or failure, so the connection is released after each
			// attempt.
			if (connection != null)
			{
				try
				{
					connection.disconnect();
				}
				catch (Exception e)
				{
					//ignore
				}
			}
		}
		return ok;
	}

	/**
	 * Static, so callers can check settings without building an exporter.
	 */
	public static boolean isAutomaticExportEnabled(SharedPreferences preferences)
	{
		return preferences.getBoolean("pref_key_export_endomondo_automatic", false);
	}

	public static boolean hasCredentials(SharedPreferences preferences)
	{
		// Both the login and the password must be non-empty; a missing key reads as empty.
		return !preferences.getString("pref_key_export_endomondo_login", "").isEmpty() &&
				!preferences.getString("pref_key_export_endomondo_password", "").isEmpty();
	}

	private boolean login()
	{
		// Cleared first, so a failed login never leaves an earlier token for uploadWorkout to use.
		authToken = null;

		String login = preferences.getString("pref_key_export_endomondo_login", "");
		String password = preferences.getString("pref_key_export_endomondo_password", "");
		String deviceId = preferences.getString("pref_key_endomondo_device_id", "");
		// The first login creates a random UUID and persists it with apply(). Later logins and
		// uploads reuse it, so the same workout keeps the same upload id.
		if (deviceId.isEmpty())
		{
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString("pref_key_endomondo_device_id", deviceId).apply();
		}

		boolean ok = false;
		HttpURLConnection connection = null;

		try
		{
			URL url = new URL(preferences.getString("pref_key_endomondo_url", "https://api.mobile.endomondo.com/mobile") + "/auth");
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);

			// User-supplied values are URL-encoded; the fixed parameters are already in encoded
			// form and are appended as they are.
			String parameters = "email=" + URLEncoder.encode(login, "UTF-8") +
					"&password=" + URLEncoder.encode(password, "UTF-8") +
					"&deviceId=" + URLEncoder.encode(deviceId, "UTF-8") +
					"&v=2.4&action=pair&country=N%2FA";
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					connection.getOutputStream(), "UTF-8"));
			try
			{
				writer.write(parameters);
				writer.close();
			}
			catch (Exception e)
			{
				try
				{
					writer.close();
				}
				catch (Exception e2)
				{
					//ignore
				}
				throw e;
			}

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				errorCode = R.string.error_login_bad_response;
				errorArgs = new Object[]{responseCode};
			}
			else
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try
				{
					String status = reader.readLine();
					if ("OK".equals(status))
					{
						HashMap<String, String> attributes = new HashMap<String, String>();
						String line;
						int i;
						while ((line = reader.readLine()) != null)
						{
							// Each line is split at its first '=', so "a=b=c" stores key "a" with
							// value "b=c"; lines without '=' are skipped.
							i = line.indexOf("=");
							if (i != -1)
							{
								attributes.put(line.substring(0, i), line.substring(i + 1));
							}
						}
						authToken = attributes.get("authToken");
						// An "OK" status without an authToken line still counts as a failed login,
						// with a fixed message as its argument.
						if (authToken == null)
						{
							errorCode = R.string.error_login;
							errorArgs = new Object[]{"authtoken = null"};
						}
						else
						{
							ok = true;
						}
					}
					else
					{
						errorCode = R.string.error_login;
						errorArgs = new Object[]{status};
					}
					reader.close();
				}
				catch (Exception e)
				{
					try
					{
						reader.close();
					}
					catch (Exception e2)
					{
						//ignore
					}
					throw e;
				}
			}
		}
		catch (Exception e)
		{
			if (e instanceof IOException)
			{
				errorCode = R.string.error_network;
				errorArgs = null;
			}
			else
			{
				errorCode = R.string.error_login;
				errorArgs = new Object[]{e.getMessage()};
			}
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.disconnect();
				}
				catch (Exception e)
				{
					//ignore
				}
			}
		}
		return ok;
	}

	/**
	 * Writes one line: time;event;lat;lon;distance in km;;altitude;; An event of -1 leaves the
	 * event field empty.
	 */
	private void writeTrackPoint(Writer writer, RaceProgress point, int lapEvent)
			throws IOException
	{
		// The caller passes -1 for points in the middle of a segment.
		String lapEventId = lapEvent == -1 ? "" : String.valueOf(lapEvent);
		// Distance is divided by 1000.0, so 1500 is written as 1.5; the empty fields between the
		// doubled semicolons are kept.
		String output = dateFormat.format(new Date(point.getFixTime())) + ";" +
				lapEventId + ";" +
				String.valueOf(point.getLatitude()) + ";" +
				String.valueOf(point.getLongitude()) + ";" +
				String.valueOf(point.getDistance() / 1000.0) + ";;" +
				String.valueOf(point.getAltitude()) + ";;\n";
		writer.write(output);
		Log.i("PaceControl_Endomondo", output);
	}

	/**
	 * Each point is written one step late, once the next point is seen, so its event code depends
	 * on what follows. For segments [A,B] and [C,D] the output is A with 2, B with 0, C with 1 and
	 * D with 3. A segment with one point in the middle of a segment gets an empty event.
	 */
	private void writeWorkout(Writer writer, Workout workout)
			throws IOException
	{
		RaceProgress previousPoint = null;
		boolean firstSegment = true;
		for (RoutePointList segment: workout.getSegments())
		{
			// Segments with fewer than two points are dropped entirely, so a workout made only of
			// such segments writes an empty body.
			if (segment.size() < 2)
			{
				continue;
			}
			if (previousPoint != null)
			{
				// The last point of the previous segment is flushed with event 0 before the new
				// segment starts.
				writeTrackPoint(writer, previousPoint, 0);
				previousPoint = null;
			}
			boolean first = true;
			for (RaceProgress point: segment)
			{
				if (previousPoint != null)
				{
					if (first)
					{
						// The first point of a segment gets 2 in the first segment that is kept
						// and 1 in later ones.
						writeTrackPoint(writer, previousPoint, firstSegment ? 2 : 1);
						first = false;
					}
					else
					{
						writeTrackPoint(writer, previousPoint, -1);
					}
				}
				previousPoint = point;
			}
			firstSegment = false;
		}
		if (previousPoint != null)
		{
			// The final point of the whole workout is written with event 3.
			writeTrackPoint(writer, previousPoint, 3);
		}
	}

	@Override
	public boolean exportWorkout(Workout workout, String externalId)
	{
		// Stops at the first failing step, leaving that step's error in errorCode and errorArgs.
		if (!isNetworkAvailable())
		{
			return false;
		}
		if (!login())
		{
			return false;
		}
		return uploadWorkout(workout);
	}

	@Override
	public int getErrorResId()
	{
		return errorCode;
	}

	@Override
	public boolean testConnection()
	{
		if (!isNetworkAvailable())
		{
			return false;
		}
		return login();
	}

	@Override
	public String getExternalId()
	{
		return workoutId;
	}

	@Override
	public boolean isConfigured()
	{
		return hasCredentials(preferences);
	}

	@Override
	public Object[] getFormatArgs()
	{
		return errorArgs;
	}

	@Override
	public int getServiceId()
	{
		return 1;
	}
}
