/*
 * Copies a packaged APK asset into the app's private files directory under a given name, then
 * makes it executable through the native chmod call in VpncService. When not forced, the copy is
 * skipped and false is returned if an executable file exists whose length equals the asset's
 * available() count. Otherwise the bytes are streamed in 16 KB chunks and true is returned. Any
 * copy or chmod failure is logged and rethrown as an IOException.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// extract an asset of the apk into the app Files Dir and mark it executable;
// returns false if an up-to-date executable file already exists
public class AssetExtractor {
    public static boolean extractAsset(Context context, String asset, String filename, boolean force) throws IOException {
        File dest = new File(context.getFilesDir() + "/" + filename);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(asset);
            boolean fileExists = dest.exists() && dest.canExecute();
            // Length is the only freshness test, so an executable file of the same size but
            // different content is kept as it is.
            if (!force && fileExists && dest.length() == in.available()) {
                in.close();
                return false;
            }
            Logger.logInfo("Extracting "+asset+" to "+dest.getAbsolutePath());
            // A private file replaces any existing one.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            in.close();
            out.close();
        } catch (Exception e) {
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (IOException ignored) {}
            String message = "Error: couldn't create file "+dest.getAbsolutePath()+" --> "+e.getMessage()+"\n"+
                             "Possibly no data space left on device\n";
            Logger.logInfo(message);
            // Only the original exception's message goes into the new IOException; its type and
            // stack trace are dropped.
            throw new IOException(message);
        }
        int res;
        try {
            res = VpncService.ChmodExecutable(dest.getAbsolutePath()); // mark vpnc as executable
        } catch (Throwable e) {
            String message = "Error: couldn't chmod file "+dest.getAbsolutePath()+" executable\n";
            Logger.logInfo(message);
            throw new IOException(message);
        }
        // A nonzero native result counts as a failure, the same as a thrown error, and stops the
        // method before it returns true.
        if(res != 0) {
            String message = "Error: couldn't chmod file "+dest.getAbsolutePath()+" executable\n";
            Logger.logInfo(message);
            throw new IOException(message);
        }
        return true;
    }
}
