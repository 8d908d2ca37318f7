// Stand-in for the document-scanner library (com.scanlibrary), which needs native OpenCV code and
// is not served. Only the members the app calls. Callbacks of a screen that picks and scans a
// picture.
package com.scanlibrary;

import android.net.Uri;

public interface IScanner {

    void onBitmapSelect(Uri uri);

    void onScanFinish(Uri uri);
}
