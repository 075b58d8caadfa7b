/*
 * Downloads the file at a fixed address on an AsyncTask worker thread while a spinner dialog
 * covers the screen. onPreExecute builds and shows the dialog on the UI thread, doInBackground
 * reads the whole response into memory in 1000-byte chunks, and onPostExecute dismisses the dialog
 * once the result arrives. The dialog field is set before the background work starts and is used
 * again after it ends.
 */
package dordavex.ghostnotification.system;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ダウンローダー
 * NETアクセス部分 非同期で動作する
*/
public class FileDownloader extends AsyncTask<String, Void, Boolean> {

    private String target_url_ = "http://downloads.example/ghost_notification.apk";
    private URLConnection connection_;
    private ProgressDialog dialog_;
    private Context context_;

    public FileDownloader(Context context){
        this.context_ = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try{
            URL url = new URL(target_url_);
            connection_ = url.openConnection();
            // The read timeout is 100000 ms (100 s) and the connect timeout is 10000 ms (10 s). If
            // either expires, an IOException is thrown and the task returns false.
            connection_.setReadTimeout(100000);
            connection_.setConnectTimeout(10000);

            InputStream stream = connection_.getInputStream();
            BufferedInputStream buff_stream = new BufferedInputStream(stream, 1000);
            ByteArrayOutputStream out_stream = new ByteArrayOutputStream();

            connection_.getContentLength();

            byte[] download_data = new byte[1000];
            int current = 0;

            // read returns -1 only at end of stream, and each pass copies just the bytes actually
            // read, up to 1000.
            while((current = buff_stream.read(download_data)) >= 0){

                out_stream.write(download_data, 0, current);
            }
            buff_stream.close();
        }
        catch(IOException e){
            return false;
        }
        // The result is false only when an IOException was caught above.
        return true;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        dialog_ = new ProgressDialog(context_);
        dialog_.setMessage("ダウンロード中");
        dialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog is not cancelable, so the back key cannot close it while the download runs.
        dialog_.setCancelable(false);
        dialog_.show();
    }

    @Override
    protected void onPostExecute(Boolean b){
        super.onPostExecute(b);

        dialog_.dismiss();

    }
}
