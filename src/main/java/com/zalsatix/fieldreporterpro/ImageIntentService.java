/*
 * Downloads the file at the "url" extra into the app's private "profile" directory, named after
 * the URL's last path segment, and broadcasts the PROFILE action once the copy is complete.
 * Intents are handled one at a time on the IntentService worker thread. Any failure is swallowed
 * and sends no broadcast.
 */
package com.zalsatix.fieldreporterpro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageIntentService extends IntentService {
    private File profileDir;
    public ImageIntentService() {
        super("ImageIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        profileDir = getFileStreamPath("profile");

        if(!profileDir.exists()){
            profileDir.mkdirs();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String url = extras.getString("url");

        // Keeps the text after the last separator, so ".../img/u7.png" gives "u7.png"; a URL with
        // no separator keeps the whole string.
        String currentImage = url.substring( url.lastIndexOf( File.separator )+1 );
        File imageFile = new File( profileDir.getPath() + File.separator + currentImage );

        try {
            URL imageURL = new URL( url );
            HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
            // Any status other than 200 is turned into an exception and caught below.
            if (connection.getResponseCode() != 200) {
                throw new Exception("Failed to connect");
            }

            InputStream iStream = connection.getInputStream();
            FileOutputStream fOutStream = new FileOutputStream( imageFile );

            int bytesread;
            byte[] buf = new byte[1024];
            // Copies the body in 1 KB chunks until read returns -1.
            while ((bytesread = iStream.read(buf)) != -1) {
                fOutStream.write(buf, 0, bytesread);
            }

            fOutStream.flush();
            fOutStream.close();
            iStream.close();
            // Sent only after both streams are closed, so listeners see the complete file.
            Intent broadcastIntent =  new Intent("com.zalsatix.fieldreporterpro.PROFILE");
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
        }
    }
}
