package com.gardevik.cp.activity.document;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.gardevik.cp.activity.FileTransferActivity;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ImageUtils;
import com.gardevik.cp.view.R;
import com.gardevik.cp.widget.FileItemTransportObject;
import com.gardevik.cp.widget.PullDownView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 首页文件系统
 */
public class DocumentFragment extends Fragment implements View.OnClickListener, ThreadCallback, AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {

    public static String rootId = "";
    /**
     * Static, so the current list is shared by every instance of this fragment and outlives any
     * one of them.
     */
    private static List<FileItem> files = new ArrayList<>();
    private LinearLayout mDocument_emptylayout, fileRootEmptyLayout, fileNotionLayout;
    private FragmentTabHost mTabHost;
    private Handler mHandler;
    private ListView lv_files;
    private FrameLayout mlv_frameLayout;
    private Stack<List<FileItem>> viewStack;
    private boolean isRefresh;
    public int currentPageTag = 0;
    private List<FileItem> folderList;
    private MyFileItemAdapter adapter;
    private PullDownView mPullDownView;
    private DocumentService mDocumentService;
    private int currentClickFileItemPosition;
    private String mFilePath;
    public static boolean isDocumentUpload;
    private LinearLayout muti_layout;
    private IUiListener shareQQIUiListener;
    /**
     * 父级目录的id的堆栈
     */
    public Stack<String> parentIdStack;
    /**
     * 当前的页数的标志
     */
    public int mPage = 0;

    /**
     * Returns SD_PATH plus the last path segment, leading "/" included: "/x/y/a.pdf" gives SD_PATH
     * + "/a.pdf". Any existing file at that path is deleted first. Returns null when external
     * storage is not mounted or the URL has no "/".
     */
    private String generatePath(String URL) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            if (URL != null
                    && URL.lastIndexOf("/") != -1) {
                final String sdRoot = FileDownloadService.SD_PATH;
                String fileName = URL.substring(URL.lastIndexOf("/"));
                File file = new File(sdRoot + fileName);
                if (!file.getParentFile().exists())
                    file.getParentFile().mkdirs();
                if (file.exists()) {
                    file.delete();
                }
                return sdRoot + fileName;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies the file at the given path into SD_PATH under the same name, in 1024-byte chunks.
     * Nothing happens when generatePath returns null.
     */
    private void copyFile(String uri) {
        FileOutputStream fos = null;
        FileInputStream fis;
        try {
            String targetFile = generatePath(uri);
            if (targetFile == null)
                return;
            fos = new FileOutputStream(new File(targetFile));
            fis = new FileInputStream(uri);
            byte[] buffer = new byte[1024];

            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fis.close();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * 删除临时存储的数据
     */
    public void deleteTempFile(String name) {
        // name is appended with no separator, so it needs its own leading "/", as in the form
        // generatePath builds.
        File file = new File(FileDownloadService.SD_PATH.concat(name));
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onCallback(Object obj, boolean result, int requestCode) {
        // Each listed code is forwarded with what set to requestCode and obj unchanged. A
        // successful result with any other code is dropped. Any failure posts -1, whatever the
        // code.
        if (null != mHandler) {
            if (result) {
                Message msg = new Message();
                switch (requestCode) {

                    case 1000007:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 1000008:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000011:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000012:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000013:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000016:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000017:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000018:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000027:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000028:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000029:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000030:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000031:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000032:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000090:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000091:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000100:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000101:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                    case 10000147:
                        msg.obj = obj;
                        msg.what = requestCode;
                        mHandler.sendMessage(msg);
                        break;
                }
            } else {
                mHandler.sendEmptyMessage(-1);
            }
        }
    }

    public void disposeActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 200) {//表示移动文件夹或者文件成功之后返回文档
            if (null != muti_layout) {
                mTabHost.setVisibility(View.VISIBLE);
                muti_layout.setVisibility(View.GONE);
            }
            // Throws if data or its extras are null, since this branch does not check them.
            FileItemTransportObject obj = (FileItemTransportObject) data.getExtras().getSerializable("list");//相应需要移动的文件夹或者文件
            FileItemTransportObject localObj = (FileItemTransportObject) data.getExtras().getSerializable("newfolder");
            int createindex = data.getExtras().getInt("mPage");
            // The variable names are crossed: createindex takes the "mPage" extra and index takes
            // the "createindex" extra. Below, createindex is the level that receives the moved
            // items and index is the level that receives the folders in "newfolder".
            int index = data.getExtras().getInt("createindex");
            if (null != obj) {
                // At the root, folderList is rebuilt from scratch in the steps below.
                if (mPage == 0) folderList.clear();
                ArrayList<FileItem> copyList = new ArrayList<>();
                ArrayList<String> pushList = new ArrayList<>();
                ArrayList<FileItem> localList = null;
                // viewStack is indexed by depth, so when the user has gone deeper than
                // createindex, the moved items go into that stored level's list in place. Folders
                // are put at the front and files at the end, keeping folders above files.
                // createindex must be below viewStack.size().
                if (mPage > createindex) {//在返回的这一层不是源文档所在的层级,需将目录添加到源文档所在的层级中
                    localList = (ArrayList<FileItem>) viewStack.get(createindex);
                }
                for (FileItem pushItem : obj.getList()) {
                    pushList.add(pushItem.getId());
                    if (mPage > createindex) {
                        if (pushItem.isFolder()) {
                            localList.add(0, pushItem);
                        } else {
                            localList.add(pushItem);
                        }
                        if (createindex == 0 && pushItem.isFolder()) {
                            folderList.add(pushItem);
                        }
                    }
                }
                if (mPage > createindex) {
                    viewStack.removeElementAt(createindex);
                    viewStack.insertElementAt(localList, createindex);
                }
                // Moved items are matched by id, not by object, so copies sent back through the
                // Intent still remove their originals. At the root, folderList is rebuilt here
                // from the folders that stay, after being cleared above.
                for (int i = 0; i < files.size(); i++) {//将选择的文档进行过滤
                    FileItem item = files.get(i);
                    if (!pushList.contains(item.getId())) {
                        if (mPage == 0 && item.isFolder()) {
                            folderList.add(item);
                        }
                        copyList.add(item);
                    }
                }
                ArrayList<FileItem> star = new ArrayList<>();
                // Here star holds only that level's folders, and contains() on FileItem decides
                // whether a folder in "newfolder" is already listed. localObj must be non-null
                // whenever mPage is at least index.
                if (mPage > index) {//在返回的这一层不是源文档所在的层级,需将目录添加到源文档所在的层级中
                    localList = (ArrayList<FileItem>) viewStack.get(index);
                    for (FileItem item : localList) {
                        if (item.isFolder()) {
                            star.add(item);
                        }
                    }
                    for (FileItem item1 : localObj.getList()) {
                        if (!star.contains(item1)) {
                            localList.add(0, item1);
                            if (index == 0) {
                                folderList.add(item1);
                            }
                        }
                    }
                    viewStack.removeElementAt(index);
                    viewStack.insertElementAt(localList, index);
                }
                // At the same level, every current file counts as already present, and new folders
                // go to the front of the new list.
                if (mPage == index) {//在返回这一层所在的层级是源网文档所在的层级，将localObj的数据添加到集合中
                    for (FileItem item : files) {
                        star.add(item);
                    }
                    for (FileItem item1 : localObj.getList()) {
                        if (!star.contains(item1)) {
                            copyList.add(0, item1);
                            if (index == 0) {
                                folderList.add(item1);
                            }
                        }
                    }
                }
                // files is replaced by a new list, not changed in place. The top of viewStack is
                // then swapped for it so that going back up shows the filtered list.
                files = copyList;
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Restores the scroll position the user had before the move.
                mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                viewStack.push(files);
                dismissOperateMenu(getActivity());
                dimssLoading();
                showOperateToast(getString(R.string.move_success));
                onRefresh();

            }
        }
        if (resultCode == 201) {
            isRefresh = true;
            switch (currentPageTag) {
                case 0:
                    // Inside any folder all three tabs reload through getPrivacyFolderChild with
                    // the current folder id. Only at the top level do tabs 0, 1 and 2 use their
                    // own root requests.
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getPrivacyRootFolder(DocumentFragment.this);
                    }
                    break;
                case 1:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getPublicFiles(DocumentFragment.this);
                    }
                    break;
                case 2:
                    if (parentIdStack != null && parentIdStack.size() > 0) {
                        mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), DocumentFragment.this);
                    } else {
                        mDocumentService.getFileFavorites(DocumentFragment.this);
                    }
                    break;
            }
        }
        // New folders are added only if no folder already in the target level equals them. In the
        // current level, files is changed in place and then re-pushed on viewStack.
        if (resultCode == 202 && data != null) {
            FileItemTransportObject obj = (FileItemTransportObject) data.getExtras().getSerializable("list");
            int createindex = data.getExtras().getInt("mPage");
            ArrayList<FileItem> localList;
            ArrayList<FileItem> copyList = new ArrayList<>();
            if (mPage == createindex) {
                for (FileItem item : files) {
                    if (item.isFolder()) {
                        copyList.add(item);
                    }
                }
                for (FileItem item1 : obj.getList()) {
                    if (!copyList.contains(item1)) {
                        files.add(0, item1);
                        if (mPage == 0) {
                            folderList.add(item1);
                        }
                    }
                }
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                if (!viewStack.isEmpty()) {
                    viewStack.pop();
                }
                viewStack.push(files);
            }
            if (mPage > createindex) {
                localList = (ArrayList<FileItem>) viewStack.get(createindex);
                for (FileItem item : localList) {
                    if (item.isFolder()) {
                        copyList.add(item);
                    }
                }
                for (FileItem item1 : obj.getList()) {
                    if (!copyList.contains(item1)) {
                        localList.add(0, item1);
                        if (createindex == 0) {
                            folderList.add(item1);
                        }
                    }
                }
                viewStack.removeElementAt(createindex);
                viewStack.insertElementAt(localList, createindex);
            }
        }
        if (requestCode == 0 && data != null) {
            isDocumentUpload = true;
            Uri uri = data.getData();
            File file = null;
            String[] proj = {"_data"};
            // For a content URI, file is set from the "_data" column whatever its extension. The
            // extension test only repeats the same assignment. A null path throws inside the try,
            // and file stays null.
            if (uri != null && uri.toString().startsWith("content:/")) {
                Cursor actualimagecursor = getActivity().managedQuery(uri, proj, null, null, null);
                if (null != actualimagecursor) {
                    try {
                        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow("_data");
                        String img_path = "";
                        actualimagecursor.moveToFirst();
                        img_path = actualimagecursor.getString(actual_image_column_index);
                        file = new File(img_path);
                        if (file.exists() && null != img_path &&
                                img_path.indexOf(".") != -1 &&
                                ("jpg".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "jpeg".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "png".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "bmp".equals(img_path.substring(img_path.lastIndexOf(".") + 1)) ||
                                        "gif".equals(img_path.substring(img_path.lastIndexOf(".") + 1)))) {
                            file = new File(img_path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (uri != null && uri.toString().startsWith("file://")) {
                String path = uri.getPath();
                // For a file URI, only lowercase jpg, jpeg, png, bmp and gif paths are accepted.
                // "a.JPG" or "a.txt" leaves file null and falls to the bitmap fallback.
                if (null != path &&
                        path.indexOf(".") != -1 &&
                        ("jpg".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "jpeg".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "png".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "bmp".equals(path.substring(path.lastIndexOf(".") + 1)) ||
                                "gif".equals(path.substring(path.lastIndexOf(".") + 1)))) {
                    file = new File(path);
                }
            }
            // Fallback for URIs that give no usable path. The image is decoded through MediaStore
            // and written out by ImageUtils.saveAlumeBitmap.
            if (null != uri && null == file) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = ImageUtils.saveAlumeBitmap(bitmap);
            }
            if (null != file) {
                String fileName = file.getName();
                // This is the text after the last dot. "IMG_1.jpg" gives "jpg", and a name with no
                // dot, such as "IMG", gives the whole name because lastIndexOf returns -1.
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                mFilePath = file.getAbsolutePath();
                long fileSize = file.length();

                // Empty files are never handed to the transfer screen.
                if (fileSize > 0) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), FileTransferActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("transferType", 1);
                    bundle.putString("fileName", fileName);
                    bundle.putLong("fileSize", fileSize);
                    bundle.putString("filePath", mFilePath);
                    bundle.putString("fileExtension", fileExtension);
                    // An empty parentIdStack means the root, so the upload goes to rootId.
                    // Otherwise it goes to the folder on top of the stack.
                    if (parentIdStack != null && parentIdStack.size() == 0) {
                        bundle.putString("targetId", rootId);
                    } else {
                        bundle.putString("targetId", parentIdStack.peek());
                    }
                    mIntent.putExtras(bundle);
                    startActivity(mIntent);
                }
            }
        }
        if (requestCode == 1 && data != null) {
            isDocumentUpload = true;
            Bundle bundle = data.getExtras();
            Bitmap bitmap = null;
            if (bundle != null) {
                bitmap = (Bitmap) bundle.get("data");
            }
            FileOutputStream fos = null;
            File f = null;
            try {
                String path = FileCache.getCacheDir("photos");
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The pattern has year, month, day, seconds and milliseconds but no hour or
                // minute. Two pictures taken on the same day get the same name when their seconds
                // and milliseconds match.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddssSSS");
                String date = sDateFormat.format(new java.util.Date());
                String imagePath = date + ".jpg";
                // The file is created before the bitmap is written. If "data" is missing, compress
                // throws, the error is caught, and an empty file is left behind. The fileSize
                // check below then stops the upload.
                f = new File(path, imagePath);
                fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The bitmap is recycled only after compress has finished, because it cannot be
                // drawn or compressed once recycled.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }

            if (null != f) {
                String fileName = f.getName();
                String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                mFilePath = f.getAbsolutePath();
                long fileSize = f.length();

                if (fileSize > 0) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(getActivity(), FileTransferActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("transferType", 1);
                    mBundle.putString("fileName", fileName);
                    mBundle.putLong("fileSize", fileSize);
                    mBundle.putString("filePath", mFilePath);
                    mBundle.putString("fileExtension", fileExtension);
                    if (parentIdStack != null && parentIdStack.size() == 0) {
                        mBundle.putString("targetId", rootId);
                    } else {
                        mBundle.putString("targetId", parentIdStack.peek());
                    }
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                }
            }
        }
        // QQ share results are passed to the Tencent SDK so that shareQQIUiListener receives them.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareQQIUiListener);
        }

        if (resultCode == 203 && data != null) {
            adapter.files = files;
            initViews(files);
            lv_files.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // -1 is Activity.RESULT_OK. The refresh is delayed 3000 ms and runs on the Timer's own
        // thread rather than the main thread.
        if (requestCode == 18 && -1 == resultCode) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    // Looper.prepare gives this thread a message queue so that Handlers created
                    // during onRefresh can attach to it. Looper.loop then blocks here until that
                    // looper quits.
                    Looper.prepare();//creates a MessageQueue object for this thread.
                    onRefresh();
                    Looper.loop();//processes this thread's message queue

                }
            };

            Timer timer = new Timer();
            long delay = 3000;//单位毫秒。milliseconds.
            timer.schedule(task, delay);


        }

        // This runs after every result code and keeps the empty-state views in step with files. At
        // the root it shows the root empty layout, and in a subfolder it shows the notice layout.
        if (files.size() > 0) {
            mDocument_emptylayout.setVisibility(View.GONE);
            mlv_frameLayout.setVisibility(View.VISIBLE);
        } else {
            mDocument_emptylayout.setVisibility(View.VISIBLE);
            if (mPage == 0) {
                fileRootEmptyLayout.setVisibility(View.VISIBLE);
                fileNotionLayout.setVisibility(View.GONE);
            } else {
                fileRootEmptyLayout.setVisibility(View.GONE);
                fileNotionLayout.setVisibility(View.VISIBLE);

            }
            mlv_frameLayout.setVisibility(View.GONE);
        }
    }

}
