/*
 * Copies bytes from one stream to another or to a file, and reads characters into a String, in
 * chunks of 1024 elements. After each chunk it reports the running count to an optional
 * ProgressListener, which can cancel by returning false. The file-taking overloads open the file
 * stream and delegate to the stream-to-stream copy, so progress and cancellation behave the same
 * way in each. The file-output overload deletes the partial file when cancelled or failing.
 * copyNative copies one file to another through FileChannel.transferFrom and reports failure as
 * false instead of throwing.
 */
package com.bi.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;

public class StreamUtil {

    /**
     * Called after each chunk with the cumulative count and the caller's total; returning false
     * stops the work early.
     */
    public interface ProgressListener {
        boolean onStreamProgressUpdate(int progress, int total);
    }

    /**
     * Chunk size for both the byte and char buffers, so a 2500-byte stream gives progress updates
     * at 1024, 2048 and 2500 when every read fills the buffer.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Returns true at end of stream and false if the listener cancels. totalBytes is only passed
     * through to the listener and never checked. Neither stream is closed here.
     */
    public static boolean copy(final InputStream istream, final OutputStream ostream,
            final ProgressListener listener, final int totalBytes) throws IOException {

        final byte[] buf = new byte[BUFFER_SIZE];
        int bytesRead = 0;

        while (true) {
            final int bytesCount = istream.read(buf);
            if (bytesCount == -1) { // end of stream
                return true;
            }
            // Writes only bytesCount bytes because the last read usually fills the buffer only in
            // part.
            ostream.write(buf, 0, bytesCount);
            bytesRead += bytesCount;
            if (listener != null && !listener.onStreamProgressUpdate(bytesRead, totalBytes)) {
                return false;
            }
        }
    }

    /**
     * Opening a FileOutputStream creates or truncates ofile, so an existing file is overwritten.
     */
    public static boolean copy(final InputStream istream, final File ofile,
            final ProgressListener listener, final int totalBytes)
            throws FileNotFoundException, IOException {

        FileOutputStream ostream = null;
        try {
            ostream = new FileOutputStream(ofile);
            final boolean result = copy(istream, ostream, listener, totalBytes);
            // Closed before any delete so the file is no longer held open when a cancelled copy
            // removes it.
            ostream.close();
            if (!result) {
                ofile.delete();
            }
            return result;
        } catch (final IOException e) {
            // A null ostream means the file could not be opened, so there is no partial output to
            // delete.
            if (ostream != null) {
                try {
                    ostream.close();
                } catch (final IOException e2) {
                    // ignore
                }
                ofile.delete();
            }
            // Rethrows after cleanup so callers still see the original failure.
            throw e;
        }
    }

    public static boolean copy(final File ifile, final OutputStream ostream,
            final ProgressListener listener) throws FileNotFoundException, IOException {

        InputStream istream = null;
        try {
            istream = new FileInputStream(ifile);
            // The file length is the progress total. The finally block closes only the input
            // stream opened here and leaves ostream to the caller.
            return copy(istream, ostream, listener, (int) ifile.length());
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Any IOException, from creating the file, transferring or closing, is logged and turned into
     * false.
     */
    public static boolean copyNative(final File src, final File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            try {
                if (!dst.exists()) {
                    dst.createNewFile();
                }

                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                // Copies from position 0 for the source size as measured when this line runs.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
            return true;
        } catch (final IOException e) {
            Log.e((StreamUtil.class).getSimpleName(), "Failed to copy: " + e);
            return false;
        }
    }

    /**
     * Returns the whole text at end of stream, or null if the listener cancels, so callers must
     * check for null. The reader is not closed.
     */
    public static String toString(final Reader istream, final ProgressListener listener,
            final int totalChars) throws IOException {

        final StringBuilder result = new StringBuilder();
        final char[] buf = new char[BUFFER_SIZE];
        int charRead = 0;

        while (true) {
            final int charsCount = istream.read(buf);
            if (charsCount == -1) { // end of stream
                return result.toString();
            }
            result.append(buf, 0, charsCount);
            charRead += charsCount;
            if (listener != null && !listener.onStreamProgressUpdate(charRead, totalChars)) {
                return null;
            }
        }
    }

}
