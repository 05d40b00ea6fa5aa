/*
 * Writes a workout as a GPX 1.1 XML document to a file or a stream. writeDocument emits the header
 * and opens a single track, writes one trkseg element for each workout segment with a trkpt
 * element for each point, then closes the track and document. Every method is static, and each
 * document gets a fresh date format.
 */
package com.eltato.pacecontrol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class GpxExporter extends FileLogger
{
	protected GpxExporter()
	{
		super(null, null, null);
	}

	private static DateFormat createDateFormat()
	{
		// Timestamps come out in UTC with a literal Z, so a fix time of 0 becomes
		// "1970-01-01T00:00:00Z".
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat;
	}

	/**
	 * Latitude, longitude and altitude are written with String.valueOf, and time uses the given
	 * formatter.
	 */
	private static String formatTrackPoint(RaceProgress point, DateFormat dateFormat)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\t\t\t<trkpt lat=\"").
				append(String.valueOf(point.getLatitude())).
				append("\" lon=\"").
				append(String.valueOf(point.getLongitude())).
				append("\">\n");
		stringBuilder.append("\t\t\t\t<ele>").append(String.valueOf(point.getAltitude())).append("</ele>\n");
		stringBuilder.append("\t\t\t\t<time>").append(dateFormat.format(new Date(point.getFixTime()))).append("</time>\n");
		stringBuilder.append("\t\t\t</trkpt>\n");
		return stringBuilder.toString();
	}

	private static String gpxFooter() {
		return "\t</trk>\n</gpx>\n";
	}

	private static String gpxHeader() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		stringBuilder.append("<gpx version=\"1.1\" creator=\"Pace Control\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
		stringBuilder.append("\t<trk>\n");
		return stringBuilder.toString();
	}

	private static String segmentEnd() {
		return "\t\t</trkseg>\n";
	}

	private static String segmentStart() {
		return "\t\t<trkseg>\n";
	}

	public static void writeToFile(Workout workout, File file)
			throws IOException
	{
		// The file stream is closed in finally, so it is released even when writing throws.
		OutputStream stream = new FileOutputStream(file);
		try
		{
			writeToStream(workout, stream);
		}
		finally
		{
			stream.close();
		}
	}

	public static void writeToStream(Workout workout, OutputStream stream)
			throws IOException
	{
		// close() flushes the encoder's buffered characters, which must happen for the output to
		// be complete, and it also closes the stream that was passed in.
		Writer writer = new OutputStreamWriter(stream, "UTF-8");
		writeDocument(workout, writer);
		writer.close();
	}

	private static void writeDocument(Workout workout, Writer writer)
			throws IOException
	{
		DateFormat dateFormat = createDateFormat();
		writer.write(gpxHeader());
		// A segment with no points still produces an empty trkseg, and a workout with no segments
		// produces a track with no segments.
		for (RoutePointList segment : workout.getSegments()) {
			writer.write(segmentStart());
			for (RaceProgress point : segment) {
				writer.write(formatTrackPoint(point, dateFormat));
			}
			writer.write(segmentEnd());
		}
		writer.write(gpxFooter());
	}
}
