/*
 * Copies a stream, or downloads a URL into a file, while a horizontal ProgressDialog on the UI
 * thread shows the byte count. bgDownloadWithProgress opens the connection, writes through
 * bgStreamingWithProgress, and syncs the file only when the copy completes. The streaming method
 * must run off the UI thread. It posts dialog creation to the UI thread and polls until show() has
 * been attempted, then copies in buffer-sized chunks and posts a progress update per chunk.
 * Cancelling the dialog sets a shared flag that the copy loop checks.
 */
package udk.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import udk.android.code.KeepName;

@KeepName
public class AndroidIOUtil
{
    /**
     * Read when each dialog is built; it controls both back-button and touch-outside cancellation.
     */
    public static boolean STREAMING_PROGRESS_CANCELABLE = true;

    /**
     * A buffer of 512 KiB is allocated on each streaming call.
     */
    public static final int STREAM_BUFFER_SIZE = 512 * 1024;

    @KeepName
    public static boolean bgDownloadWithProgress (Context context, String URL, String savePath)
    {
        boolean success = false;

        URLConnection urlConnection = null;
        FileOutputStream fileOutputStream = null;

        try
        {
            urlConnection = IOUtil.openURLConnection(new URL (URL), null);

            fileOutputStream = new FileOutputStream(savePath);
            // The content length becomes the dialog's maximum even when the server reports it as
            // unknown.
            success = bgStreamingWithProgress(context, urlConnection.getContentLength(), urlConnection.getInputStream(), fileOutputStream);
            if (success) AndroidFileUtil.sync(savePath);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
        finally
        {
            // The connection and output file are closed on every path.
            CloseUtil.close(urlConnection, fileOutputStream);
        }

        return success;
    }

    /**
     * In background thread.<br>
     * 
     * @return  boolean Completed.
     */
    @KeepName
    public static boolean bgStreamingWithProgress (final Context context, final int contentLengthHint, InputStream inputStream, OutputStream outpuStream) throws IOException
    {
        // Refuses the UI thread, because the polling loop below would block the thread that has to
        // show the dialog.
        if (ThreadUtil.isUiThread()) throw new IllegalAccessError();

        final StateObject<ProgressDialog> dialog = new StateObject<ProgressDialog>(null);
        final StateObject<Boolean> canceled = new StateObject<Boolean>(false);
        final StateObject<Boolean> showAttempted = new StateObject<Boolean>(false);

        Runnable dialogRunnable = new Runnable ()
        {
            @Override
            public void run()
            {
                dialog.value = new ProgressDialog(context);
                dialog.value.setCancelable(STREAMING_PROGRESS_CANCELABLE);
                dialog.value.setCanceledOnTouchOutside(STREAMING_PROGRESS_CANCELABLE);
                dialog.value.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.value.setMax(contentLengthHint);
                dialog.value.setProgress (0);
                dialog.value.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog1)
                    {
                        canceled.value = true;
                    }
                });
                try
                {
                    dialog.value.show ();
                }
                finally
                {
                    // Set in finally so the polling loop ends even if show() throws.
                    showAttempted.value = true;
                }
            }
        };
        ThreadUtil.checkAndRunOnUiThread(dialogRunnable);

        while (!showAttempted.value)
        {
            ThreadUtil.sleepQuietly(100);
        }
        
        try
        {
            byte byteBuffer [] = new byte [STREAM_BUFFER_SIZE];

            int byteCount = 0;
            final StateObject<Integer> progress = new StateObject<Integer>(0);

            while ((byteCount = inputStream.read (byteBuffer)) >= 0)
            {
                // The flag is checked after a read but before the write, so the chunk just read is
                // discarded and the method returns false.
                if (canceled.value) return false;
                
                outpuStream.write (byteBuffer, 0, byteCount);
                outpuStream.flush ();
                // Running total; after two full reads it is 1048576.
                progress.value += byteCount;

                Runnable progressRunnable = new Runnable ()
                {
                    @Override
                    public void run()
                    {
                        // Reads the shared total when the post runs, which can be later than the
                        // chunk it was posted for.
                        dialog.value.setProgress (progress.value);
                    }
                };
                ThreadUtil.checkAndRunOnUiThread(progressRunnable);
            }

            return true;
        }
        finally
        {
            // The dialog is dismissed on completion, cancel and exception alike.
            dialog.value.dismiss ();
        }
    }
}
