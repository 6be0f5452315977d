/*
 * Runs handleCommand on a worker thread through ThreadCommand. Without a filename the body is
 * decoded into responseText. With a filename the body is written to filename.tmp, passed to
 * checkTempFile, and renamed over the target only while errorCode stays 0, so a failed transfer
 * never replaces the existing file. processReceivedData always runs at the end, after a failure as
 * well.
 */
package com.admixer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET of one URL, either into a file (reused when allowed) or into responseText.
 */
class HttpCommand extends ThreadCommand
{
    /**
     * An errorCode of -1 marks an exception or a failed rename. Any other non-zero value is the
     * HTTP status of a non-200 reply.
     */
    static final int ERR_HTTP_CONNECTION = -1;

    String url;
    String filename;
    boolean reuseCachedFile = false;
    boolean isCacheHit = false;
    String responseText;

    public HttpCommand()
    {
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setReuseCachedFile(boolean reuse)
    {
        reuseCachedFile = reuse;
    }

    public String getResponseText()
    {
        return responseText;
    }

    /** Called with the downloaded file before it takes the place of filename. */
    protected void checkTempFile(File tempFile)
    {
    }

    /** Called on the worker thread once the transfer ended, successful or not. */
    protected void processReceivedData()
    {
    }

    @Override
    public void handleCommand()
    {
        // Reset on each run so a reused command doesn't report a stale cache hit.
        isCacheHit = false;
        try
        {
            if (filename == null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                download(out);
                responseText = new String(out.toByteArray(), "UTF-8");
            }
            else
            {
                File file = new File(filename);
                if (reuseCachedFile && file.exists())
                {
                    // No request is made in this case, and processReceivedData can read the file
                    // that is already there.
                    isCacheHit = true;
                }
                else
                {
                    file.getParentFile().mkdirs();
                    File tempFile = new File(filename + ".tmp");
                    OutputStream out = new FileOutputStream(tempFile);
                    try
                    {
                        download(out);
                    }
                    finally
                    {
                        out.close();
                    }
                    // checkTempFile may set errorCode itself to reject the file, and the second
                    // test then sees that.
                    if (errorCode == 0)
                        checkTempFile(tempFile);
                    if (errorCode == 0)
                    {
                        // The old file is removed first because File.renameTo may fail when the
                        // target already exists.
                        file.delete();
                        if (!tempFile.renameTo(file))
                            errorCode = ERR_HTTP_CONNECTION;
                    }
                    // Removes the temp file when it wasn't renamed. After a successful rename the
                    // temp path no longer exists, so this does nothing.
                    tempFile.delete();
                }
            }
        }
        catch (Throwable e)
        {
            Logger.writeLog(Logger.LogLevel.Debug, "HttpCommand failed : " + url + " " + e);
            errorCode = ERR_HTTP_CONNECTION;
        }
        processReceivedData();
    }

    void download(OutputStream out) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try
        {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                // A non-200 status ends the download with nothing written. For example, a 404
                // becomes errorCode 404, and a file target keeps its old content.
                errorCode = status;
                return;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
        }
        finally
        {
            connection.disconnect();
        }
    }
}
