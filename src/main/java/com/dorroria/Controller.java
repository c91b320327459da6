/*
 * Wraps one Context for the screens: it builds and shows the loading and session dialogs, and
 * reads and writes text in the app's private file store and its bundled assets. All text travels
 * as UTF-8 bytes, and readFile and readAssets share one stream-draining helper. Every I/O failure
 * is printed and swallowed, so a failed read returns "" and a failed write gives the caller no
 * signal.
 */
package com.dorroria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dorroria.eduinfo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers shared by the screens: the loading dialog, the session alert, the app's private
 * files and the assets.
 */
public class Controller {

    /**
     * Used for every dialog, file and asset call; the dialogs are shown on it at once.
     */
    private Context context;

    public Controller(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows the loading dialog. Its text view is R.id.message.
     */
    public Dialog createLoadDialog() {
        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, because a window rejects
        // feature requests once content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_load);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is already showing when it is returned, so the caller only has to dismiss it.
        dialog.show();
        return dialog;
    }

    /**
     * Tells the user that the session is no longer valid.
     */
    public void createAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.session_invalid)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Replaces the private file name with content, as UTF-8.
     */
    public void writeFile(String content, String name) {
        // MODE_PRIVATE truncates an existing file first, so a shorter write leaves none of the old
        // content behind.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text of the private file name, or "" if it cannot be read.
     */
    public String readFile(String name) {
        // A missing file throws FileNotFoundException, which is an IOException, so it also yields
        // "".
        try (InputStream in = context.openFileInput(name)) {
            return read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The text of the asset name, or "" if it cannot be read.
     */
    public String readAssets(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 4 KB chunks; n is how many bytes a read filled, which can be fewer than 4096.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        // Decodes only after every byte is collected, so a multi-byte UTF-8 character split across
        // two chunks still decodes whole.
        return bytes.toString("UTF-8");
    }
}
