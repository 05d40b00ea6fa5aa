package com.eltato.pacecontrol;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class implements a content provider for a few different purposes. It is used to assist
 * with generating Uris for sharing by another application by maintaining an exported copy of
 * the underlying file on the device.
 */
public class PaceControlContentProvider extends ContentProvider
{
    /**
     * This must match the authority the provider is registered under, or the built Uris will not
     * resolve to it.
     */
    private static final String AUTHORITY = "com.eltato.pacecontrol.contentprovider";

    /**
     * Maximum age (in milliseconds) of temporary files. All older temporary files will be
     * deleted so that the directory they are stored on does not get cluttered.
     */
    private static final long MAX_STALE_TEMPFILE_AGE = 3600 * 1000;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        // The path shape is type/timestamp/display-name: # matches a numeric segment and * matches
        // any one segment. Code 1 is GPX and code 2 is a database export.
        uriMatcher.addURI(AUTHORITY, "gpx/#/*", 1);
        uriMatcher.addURI(AUTHORITY, "export/#/*", 2);
    }

    /**
     * These are the default columns when a query passes no projection: the display name and the
     * size, as expected for openable content.
     */
    private static final String[] DEFAULT_PROJECTION
            = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * List all files in the cache directory and delete those that were exported at least an hour ago.
     */
    private static void deleteStaleTempFiles(final Context context)
    {
        final long timeThreshold = System.currentTimeMillis() - MAX_STALE_TEMPFILE_AGE;

        File[] staleFiles = context.getCacheDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                String fileName = pathname.getName();
                // Only files named by tempFileFor are considered; other cache files are left
                // alone.
                if(!fileName.endsWith(".tmp"))
                    return false;

                boolean isStale = false;
                try
                {
                    // This strips ".tmp" (4 characters): "12345.tmp" gives 12345. Names that are
                    // not numeric are never treated as stale.
                    long timestamp = Long.parseLong(fileName.substring(0, fileName.length() - 4));
                    isStale = timestamp < timeThreshold;
                }
                catch(NumberFormatException e)
                {
                    isStale = false;
                }

                return isStale;
            }
        });

        for(File f: staleFiles)
        {
            f.delete();
        }
    }

    private static File tempFileFor(final Context context, long timestamp)
    {
        File cacheDir = context.getCacheDir();
        // The file name is the millisecond timestamp, which is also the second path segment of the
        // Uri, so openFile and query can find the file again.
        return new File(cacheDir, String.valueOf(timestamp) + ".tmp");
    }

    /**
     * Export the database and generate an Uri pointing to it for sharing.
     * @param context Execution context.
     * @return An Uri usable for sharing the exported database file.
     */
    public static Uri createExportUri(final Context context) throws IOException
    {
        // Each new export first removes exports older than an hour.
        deleteStaleTempFiles(context);

        final SQLiteOpenHelper databaseHelper = new WorkoutDatabaseHelper(context);
        try
        {
            final SQLiteDatabase db = databaseHelper.getReadableDatabase();
            try
            {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

                // One timestamp names both the temp file and the Uri segment, and also sets the
                // time shown in the display name.
                final long timestamp = System.currentTimeMillis();

                WorkoutDatabaseHelper.exportDatabase(
                        db,
                        context,
                        tempFileFor(context, timestamp)
                );

                return new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(AUTHORITY)
                        .appendPath("export")
                        .appendPath(String.valueOf(timestamp))
                        .appendPath("export_" + format.format(new Date(timestamp)) + ".pac")
                        .build();
            }
            finally
            {
                db.close();
            }
        }
        finally
        {
            databaseHelper.close();
        }
    }

    /**
     * Export a workout as a GPX file.
     * @param context Execution context.
     * @param workout Workout to be exported.
     * @return Uri of the exported GPX.
     * @throws IOException Export failed.
     */
    public static Uri createGpxUri(final Context context, final Workout workout) throws IOException
    {
        // GPX exports share the cache directory and the cleanup with database exports.
        deleteStaleTempFiles(context);

        final long timestamp = System.currentTimeMillis();

        GpxExporter.writeToFile(workout, tempFileFor(context, timestamp));

        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("gpx")
                .appendPath(String.valueOf(timestamp))
                .appendPath(workout.getGpxFileName())
                .build();
    }

    /**
     * @return MIME-type of a GPX file.
     */
    public static String getGpxMimeType()
    {
        return "application/gpx+xml";
    }

    /**
     * @return Generic MIME-type for binary data.
     */
    public static String getOctetStreamType()
    {
        return "application/octet-stream";
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Delete not supported");
    }

    @Override
    public String getType(Uri uri)
    {
        // Only GPX Uris report a MIME type; database exports report null.
        if(uriMatcher.match(uri) == 1)
        {
            return getGpxMimeType();
        }

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("Insert not supported");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only the exact mode string "r" is accepted.
        if(!mode.equals("r"))
        {
            throw new FileNotFoundException("Only read mode supported - " + mode + " requested");
        }

        int code = uriMatcher.match(uri);
        if(code == UriMatcher.NO_MATCH)
        {
            throw new FileNotFoundException("Not recognized Uri: " + uri.toString());
        }

        // Segment 1 is the timestamp. The matcher has already required it to be numeric.
        long timestamp = Long.parseLong(uri.getPathSegments().get(1));

        // The file is located by timestamp alone; the last segment is only a display name.
        return ParcelFileDescriptor.open(tempFileFor(getContext(), timestamp), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        if(uriMatcher.match(uri) == UriMatcher.NO_MATCH)
        {
            return null;
        }

        if(projection == null)
        {
            projection = DEFAULT_PROJECTION;
        }

        // A single row describes the one file the Uri points to.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for(String column: projection)
        {
            if(OpenableColumns.DISPLAY_NAME.equals(column))
            {
                // The display name is the last path segment, e.g. export_yyyyMMddHHmmss.pac or the
                // GPX file name.
                row.add(uri.getLastPathSegment());
            }
            else if(OpenableColumns.SIZE.equals(column))
            {
                long timestamp = Long.parseLong(uri.getPathSegments().get(1));
                File tmpFile = tempFileFor(getContext(), timestamp);
                // File.length() gives 0 when the file no longer exists, e.g. after cleanup.
                row.add(tmpFile.length());
            }
            else
            {
                // Unknown columns get null, so the row stays as wide as the projection.
                row.add(null);
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("Update not supported");
    }
}
