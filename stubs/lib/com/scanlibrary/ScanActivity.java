// Stand-in for the document-scanner library (com.scanlibrary), which needs native OpenCV code and
// is not served. Only the members the app calls. Plain: getPoints does no edge detection; it
// gives the picture's own four corners, so the whole picture is taken as the document.
package com.scanlibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends Activity {

    /**
     * The document's corners in the bitmap: top-left, top-right, bottom-left, bottom-right.
     */
    public List<PointF> getPoints(Bitmap bitmap) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        List<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(0, 0));
        points.add(new PointF(w, 0));
        points.add(new PointF(0, h));
        points.add(new PointF(w, h));
        return points;
    }
}
