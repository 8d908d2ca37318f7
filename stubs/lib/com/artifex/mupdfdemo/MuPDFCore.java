// Stand-in for MuPDF's core (com.artifex.mupdfdemo.MuPDFCore), the PDF renderer of the MuPDF
// viewer, which needs its native library and is not served. Only the members the app calls.
// Plain: it opens the file and checks that it is a PDF (as MuPDF refuses what it can't open), and
// draws each page as a blank white patch of the size asked for; page content is not rendered.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MuPDFCore {

    private String path;

    public MuPDFCore(Context context, String filename) throws Exception {
        byte[] header = new byte[5];
        int n;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(filename));
            n = in.read(header);
        } catch (IOException e) {
            throw new Exception("Cannot open document: " + filename, e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        if (n < header.length || !"%PDF-".equals(new String(header, "US-ASCII"))) {
            throw new Exception("Cannot open document: " + filename);
        }
        path = filename;
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH: a
     * blank white bitmap of patchW x patchH, whatever the page.
     */
    public synchronized Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        if (path == null) {
            throw new IllegalStateException("MuPDFCore has been destroyed");
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, patchW), Math.max(1, patchH), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public synchronized void onDestroy() {
        path = null;
    }
}
