/*
 * Shows one level of the user's document tree in a pull-down list and keeps it in step with
 * service replies and with results from other screens. Service calls pass this fragment as their
 * ThreadCallback, and onCallback turns each reply into a Message for mHandler, so list updates run
 * on that handler's thread. Opened levels are cached in viewStack by depth, while parentIdStack
 * holds the ids of the folders opened along the way. disposeActivityResult patches those caches
 * after the move, copy and new-folder screens return, or starts an upload for a picked or
 * photographed image. Batch actions read the static checkBoxList, whose tags index into the static
 * files list.
 */
package com.gardevik.cp.view;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.gardevik.cp.bean.Constants;
import com.gardevik.cp.R;
import com.gardevik.cp.bean.FileItem;
import com.gardevik.cp.service.DocumentService;
import com.gardevik.cp.service.FileCache;
import com.gardevik.cp.service.FileDownloadService;
import com.gardevik.cp.service.ThreadCallback;
import com.gardevik.cp.util.ImageUtils;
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
import java.util.Date;
import java.util.List;
import java.util.Stack;

/**
 * List fragment that handles its own clicks, long clicks and pull-down events, and receives
 * DocumentService results through onCallback.
 */
@SuppressLint({"NewApi", "ResourceAsColor"})
public class DocumentFragment extends Fragment implements View.OnClickListener, ThreadCallback,
        AdapterView.OnItemClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemLongClickListener {
    // Hint shown in the empty state when a sub-folder (mPage above 0) has no items.
    private LinearLayout fileNotionLayout;
    // Image shown in the empty state at the root level (mPage 0).
    private ImageView fileRootImg;

    // Container of the list; hidden whenever files is empty so that mDocument_emptylayout shows
    // instead.
    private FrameLayout mlv_frameLayout;
    private ListView lv_files;
    // Cached item lists per level, read by page number through viewStack.get(index), with the top
    // replaced by files after a change, so entry k holds the list for depth k and entry 0 is the
    // root.
    private Stack<List<FileItem>> viewStack;
    // Items of the level on screen, static and so shared by every instance; checkbox tags and
    // currentClickFileItemPosition are positions in this list.
    private static List<FileItem> files = new ArrayList<FileItem>();
    // Folders of the root level; it is cleared and rebuilt only when level 0 changes, so deeper
    // levels never touch it except when an item is added to page 0.
    private List<FileItem> folderList;
    // Ids of the opened folders, with the current folder on top; an empty stack means the root,
    // where rootId is used as the upload target instead.
    public Stack<String> parentIdStack;
    // Row checkboxes used for multi-select; each tag must be the row's position in files as a
    // decimal string.
    public static ArrayList<CheckBox> checkBoxList = new ArrayList<CheckBox>();

    private MyFileItemAdapter adapter;
    private PullDownView mPullDownView;

    // Row position selected again after a move result rebuilds the list.
    private int currentClickFileItemPosition;

    // Depth of the level on screen, 0 being the root; compared with the page numbers sent back by
    // the move and copy screens.
    public int mPage;
    // Chooses which root listing the new-folder result reloads: 0 private root folder, 1 public
    // files, 2 favorites.
    public int currentPageTag;

    private DocumentService mDocumentService;
    // Set when a reload is triggered by a new-folder result.
    private boolean isRefresh;

    // Set to true once a picked-image or camera result has been handled.
    public static boolean isDocumentUpload = false;
    // Upload target id used while parentIdStack is empty.
    public static String rootId = "";
    private FragmentTabHost mTabHost;
    // Receives the messages built in onCallback; while it is null every service reply is dropped.
    private Handler mHandler;
    // Multi-select bar; a move result hides it and shows mTabHost again.
    private LinearLayout muti_layout;
    // Absolute path of the last file handed to the upload screen.
    private String mFilePath;

    // Listener given to the Tencent SDK when a result with request code 10103 arrives.
    private IUiListener shareQQIUiListener;

    // Empty-state layout, switched on or off at the end of disposeActivityResult from the size of
    // files.
    private LinearLayout mDocument_emptylayout;


    // Only starts the request; the answer comes back through onCallback on this fragment, since
    // the fragment is passed as the callback.
    private void isCanLookUpOnLine(FileItem file) {
        mDocumentService.isCanLookup(file.getId(), this);
    }

    // Builds the target path in FileDownloadService.SD_PATH for a file of the same name, creates
    // that folder if needed and removes any old file there; returns null when external storage is
    // not mounted, the path is null or it has no slash.
    private String generatePath(String filepath) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED) && filepath != null && filepath.lastIndexOf("/") != -1) {
            // The substring keeps the leading slash, so "/a/b/doc.pdf" gives "/doc.pdf", and the
            // result is SD_PATH followed by "/doc.pdf".
            String fileName = filepath.substring(filepath.lastIndexOf("/"));
            String newName = FileDownloadService.SD_PATH + fileName;
            File f = new File(newName);
            // Parent folders are created first, or the FileOutputStream opened later in copyFile
            // would fail with FileNotFoundException.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            // Deleting an existing file means the copy always starts from an empty target.
            if (f.exists()) {
                f.delete();
            }
            return newName;
        }
        return null;
    }

    // Copies the file at oldPath into SD_PATH under the same name by way of generatePath; does
    // nothing when generatePath returns null, and errors are only printed.
    private void copyFile(String oldPath) {
        try {
            String newPath = generatePath(oldPath);
            if (newPath != null) {
                // Opening the output creates the target file before the source is opened, so a
                // missing source still leaves an empty target file.
                FileOutputStream out = new FileOutputStream(new File(newPath));
                FileInputStream in;
                try {
                    in = new FileInputStream(oldPath);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除 sd 卡上的临时保存文件
     */
    public void deleteTempFile(String fileName) {
        // SD_PATH and fileName are joined with no separator added, so fileName must carry any
        // leading slash itself.
        File file = new File(FileDownloadService.SD_PATH.concat(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onCallback(Object object, boolean success, int callid) {
        // Nothing is sent when mHandler is null; a failed call sends an empty message with what -1
        // whatever the callid was.
        if (mHandler != null)
            if (success) {
                // On success each listed callid is forwarded the same way, with obj set to the
                // reply and what set to the callid, so the handler tells requests apart by what.
                Message message = new Message();
                // A successful reply whose callid is not one of the listed constants is dropped by
                // the default branch.
                switch (callid) {
                    case Constants.GETPRIVACYROOTFOLDER:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETPRIVACYFOLDERCHILD:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.DELETEFILE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILERENAME:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.CREATEFOLDER:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.UPLOADINGROOTFILE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.UPLOADINGFILE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETQUOTA:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILEFAVORITE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETFILEFAVORITES:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILEUNFAVORITE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILEPUBLIC:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.FILEUNPUBLIC:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETPUBLICFILES:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.CREATEFILESHARE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETCHILDFILES:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETCHILDFILESFAILURE:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.ISCANLOOKUP:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    case Constants.GETPRIVACYROOTFOLDERERROR:
                        message.obj = object;
                        message.what = callid;
                        mHandler.sendMessage(message);
                        break;
                    default:
                        break;
                }
            } else mHandler.sendEmptyMessage(-1);
    }

    // Handles every result that reaches the fragment; the blocks below are separate ifs keyed on
    // resultCode or requestCode, so one result can pass through more than one of them, and the
    // empty-state switch at the end runs for every result.
    public void disposeActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Result 200 comes back from the move screen; data must carry extras, and
            // Bundle.getInt gives 0 for a missing "mPage" or "createindex", which points at the
            // root level.
            if (resultCode == 200) {
                if (muti_layout != null) {
                    mTabHost.setVisibility(View.VISIBLE);
                    muti_layout.setVisibility(View.GONE);
                }
                //回调类型是移动
                FileItemTransportObject transport = (FileItemTransportObject) data.getExtras().getSerializable("list");
                // Folders created inside the move screen, with createindex giving the level they
                // were created on.
                FileItemTransportObject createFolderTransport = (FileItemTransportObject) data.getExtras().getSerializable("newfolder");

                int index = data.getExtras().getInt("mPage");//被重定向到的那一层页面
                int createIndex = data.getExtras().getInt("createindex");//创建新文件夹的那个页面的数据

                //重定向回调逻辑开始
                if (transport != null) {
                    // At the root, folderList is emptied here and refilled below from the items
                    // that stay, so it follows the new root contents.
                    if (mPage == 0) {
                        folderList.clear();
                    }
                    ArrayList<FileItem> fileList = new ArrayList<FileItem>();
                    ArrayList<String> successList = new ArrayList<String>();
                    //筛选出成功移动的文件
                    ArrayList<FileItem> rootFilesList = null;
                    // Only a destination level above the current one, such as index 1 while mPage
                    // is 3, has a cached list in viewStack to update.
                    if (mPage > index) {
                        rootFilesList = (ArrayList<FileItem>) viewStack.get(index);
                    }
                    // Every item in the returned list is taken as moved successfully, and its id
                    // goes into successList.
                    for (FileItem item : transport.getList()) {
                        successList.add(item.getId());
                        // Moved folders go to the front and files to the end of the destination
                        // list, so folders stay listed before files.
                        if (mPage > index) {
                            if (item.isFolder()) {
                                rootFilesList.add(0, item);
                            } else {
                                rootFilesList.add(item);
                            }
                            if (index == 0 && item.isFolder()) {
                                folderList.add(item);
                            }
                        }
                    }
                    //把成功移动的文件添加到该页保存的list缓存中
                    if (mPage > index) {
                        // Removing and re-inserting at the same index keeps the depth order of
                        // viewStack intact.
                        viewStack.removeElementAt(index);
                        viewStack.insertElementAt(rootFilesList, index);
                    }

                    //取出所有不成功的文件
                    for (int i = 0; i < files.size(); i++) {
                        // Items whose id is not in successList stay on this level; the match is by
                        // id, not by object.
                        FileItem fileItem = files.get(i);
                        if (!successList.contains(fileItem.getId())) {
                            if (mPage == 0) {
                                //所有文件夹缓存
                                if (fileItem.isFolder()) {
                                    folderList.add(fileItem);
                                }
                            }
                            fileList.add(fileItem);
                        }
                    }

                    //判断是否为创建文件夹移动页面(每个页面数据包含创建文件夹)
                    ArrayList<FileItem> currentPageFolderList = new ArrayList<FileItem>();//存放当前页的文件夹
                    // When the new folders were made on a level above this one, they are added to
                    // that level's cached list unless contains, and so FileItem.equals, finds them
                    // already there.
                    if (mPage > createIndex) {
                        ArrayList<FileItem> fileMoveList = (ArrayList<FileItem>) viewStack.get(createIndex);
                        //取出所有文件夹个数
                        for (FileItem fileItem : fileMoveList) {
                            if (fileItem.isFolder()) {
                                currentPageFolderList.add(fileItem);
                            }
                        }
                        //只有在移动到那个文件夹时才把该文件夹夹数据加入
                        for (FileItem fileItem : createFolderTransport.getList()) {
                            if (!currentPageFolderList.contains(fileItem)) {
                                fileMoveList.add(0, fileItem);
                                if (createIndex == 0) {
                                    folderList.add(fileItem);
                                }
                            }

                        }

                        viewStack.removeElementAt(createIndex);
                        viewStack.insertElementAt(fileMoveList, createIndex);
                    }
                    // When the folders were created on the level on screen, every current item,
                    // not just folders, counts as already present, and the missing new folders go
                    // to the front of the new list.
                    if (mPage == createIndex) {
                        for (FileItem fileItem : files) {
                            currentPageFolderList.add(fileItem);
                        }
                        for (FileItem fileItem : createFolderTransport.getList()) {
                            if (!currentPageFolderList.contains(fileItem)) {
                                fileList.add(0, fileItem);
                                if (createIndex == 0) {
                                    folderList.add(fileItem);
                                }
                            }
                        }

                    }
                    // The filtered list replaces files and is handed to the adapter, the list view
                    // and initViews before the screen is redrawn.
                    files = fileList;
                    adapter.files = files;
                    initViews(files);
                    lv_files.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Restores the position of the row clicked before the move so the list does
                    // not jump back to the top.
                    mPullDownView.getListView().setSelection(currentClickFileItemPosition);
                    // The top of viewStack is replaced with the new files, so the cache for this
                    // depth matches what is shown.
                    if (!viewStack.isEmpty()) {
                        viewStack.pop();
                    }
                    viewStack.push(files);
                    dismissOperateMenu(getActivity());
                    dimssLoading();
                    showOperateToast(getString(R.string.move_success));
                    // After the local update a refresh is also started through onRefresh.
                    onRefresh();
                }
            }
            //新建文件夹回调
            if (resultCode == 201) {
                // Result 201 means a folder was created; the level on screen is reloaded from the
                // service, and the reply comes back through onCallback.
                isRefresh = true;
                // Inside any folder the children of parentIdStack's top are fetched whatever the
                // tag is; only at the root does currentPageTag pick the source, and any tag other
                // than 0, 1 or 2 reloads nothing.
                switch (currentPageTag) {
                    case 0:
                        if (parentIdStack != null && parentIdStack.size() > 0) {
                            mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                            break;
                        } else {
                            mDocumentService.getPrivacyRootFolder(this);
                            break;
                        }
                    case 1:
                        if (parentIdStack != null && parentIdStack.size() > 0) {
                            mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                            break;
                        } else {
                            mDocumentService.getPublicFiles(this);
                            break;
                        }
                    case 2:
                        if (parentIdStack != null && parentIdStack.size() > 0) {
                            mDocumentService.getPrivacyFolderChild(parentIdStack.peek(), this);
                            break;
                        } else {
                            mDocumentService.getFileFavorites(this);
                            break;
                        }
                }
            }

            //复制回调
            if (resultCode == 202 && data != null) {
                // Result 202 comes back from the copy screen, with "list" holding the copies and
                // "mPage" the level they were copied to.
                FileItemTransportObject transport = (FileItemTransportObject) data.getExtras().getSerializable("list");
                int currentPage = data.getExtras().getInt("mPage");
                ArrayList<FileItem> currentPageFolderList = new ArrayList<FileItem>();//存放当前页的文件夹
                // Copies made into the level on screen are put at the front of files unless an
                // equal folder is already there, and at the root they also go into folderList.
                if (mPage == currentPage) {
                    //取出所有文件夹个数
                    for (FileItem fileItem : files) {
                        if (fileItem.isFolder()) {
                            currentPageFolderList.add(fileItem);
                        }
                    }
                    //只有在移动到那个文件夹时才把该文件夹数据加入
                    for (FileItem fileItem : transport.getList()) {
                        // Only folders of the current level are checked, so a copied file is
                        // always added even if an equal file is listed.
                        if (!currentPageFolderList.contains(fileItem)) {
                            files.add(0, fileItem);
                            if (mPage == 0) {
                                folderList.add(fileItem);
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

                // Copies into a level above this one update that level's cached list in viewStack
                // instead; a level deeper than mPage is left alone because it has no cache.
                if (mPage > currentPage) {//重定向页面与回调页面不一致时
                    ArrayList<FileItem> fileMoveList = (ArrayList<FileItem>) viewStack.get(currentPage);
                    //判断是否为成功移动的文件夹
                    for (FileItem fileItem : fileMoveList) {
                        if (fileItem.isFolder()) {
                            currentPageFolderList.add(fileItem);
                        }
                    }
                    //只有在移动到那个文件夹时才把该文件夹数据加入
                    for (FileItem fileItem : transport.getList()) {
                        if (!currentPageFolderList.contains(fileItem)) {
                            fileMoveList.add(0, fileItem);
                            if (currentPage == 0) {
                                folderList.add(fileItem);
                            }
                        }
                    }
                    // Remove and re-insert at the same index, as for the move result, so the stack
                    // order holds.
                    viewStack.removeElementAt(currentPage);
                    viewStack.insertElementAt(fileMoveList, currentPage);
                }
            }

            //图片回调
            if (requestCode == 0 && data != null) {
                // Request 0 is the image picker; the chosen image is resolved to a local file and
                // then handed to the upload screen.
                isDocumentUpload = true;
                File file = null;
                // The URI is resolved in up to three ways: a content URI through the media DATA
                // column, a file URI by its path, and otherwise by decoding the image and saving
                // it as a new file.
                Uri originalUri = data.getData();
                String[] proj = {MediaStore.Images.Media.DATA};
                if (originalUri != null && originalUri.toString().startsWith("content:/")) {
                    // managedQuery ties the cursor to the activity; only the first row's DATA
                    // column is read.
                    Cursor cursor = getActivity().managedQuery(originalUri, proj, null, null, null);
                    if (cursor != null) {
                        try {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            // moveToFirst is needed before reading, because a fresh cursor sits
                            // before the first row.
                            cursor.moveToFirst();
                            String path = cursor.getString(column_index);
                            file = new File(path);

                            if (file.exists() && path != null && path.indexOf(".") != -1) {
                                if ("jpg".equals(path.substring(path.lastIndexOf(".") + 1))
                                        || "jpeg".equals(path.substring(path.lastIndexOf(".") + 1))
                                        || "png".equals(path.substring(path.lastIndexOf(".") + 1))
                                        || "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
                                        || "gif".equals(path.substring(path.lastIndexOf(".") + 1))) {
                                    file = new File(path);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (originalUri != null && originalUri.toString().startsWith("file://") && originalUri.getPath() != null) {
                    // A file URI is accepted only for the lowercase extensions jpg, jpeg, png, bmp
                    // and gif, so "/x/a.JPG" leaves file null and goes on to the bitmap fallback.
                    String path = originalUri.getPath();
                    if (path != null && path.indexOf(".") != -1) {
                        if ("jpg".equals(path.substring(path.lastIndexOf(".") + 1))
                                || "jpeg".equals(path.substring(path.lastIndexOf(".") + 1))
                                || "png".equals(path.substring(path.lastIndexOf(".") + 1))
                                || "bmp".equals(path.substring(path.lastIndexOf(".") + 1))
                                || "gif".equals(path.substring(path.lastIndexOf(".") + 1))) {
                            file = new File(path);
                        }
                    }
                }
                // When no file could be resolved, the image is decoded from the URI and written
                // out by ImageUtils.saveAlumeBitmap; a failed decode only prints the error and
                // passes a null bitmap on.
                if (originalUri != null && file == null) {
                    Bitmap bitMap = null;
                    try {
                        bitMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), originalUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    file = ImageUtils.saveAlumeBitmap(bitMap);
                }
                // The extension is the text after the last dot, so "IMG_1.png" gives "png", and a
                // name with no dot gives the whole name because lastIndexOf returns -1.
                if (file != null) {
                    String fileName = file.getName();
                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    mFilePath = file.getAbsolutePath();
                    long size = file.length();
                    // An empty or unreadable file (length 0) starts no upload.
                    if (size > 0) {
                        Intent uploadItent = new Intent();
                        uploadItent.setClass(getActivity(), FileTransferActivity.class);
                        Bundle uploadBundle = new Bundle();
                        uploadBundle.putInt("transferType", 1);
                        uploadBundle.putString("fileName", fileName);
                        uploadBundle.putLong("fileSize", size);
                        uploadBundle.putString("filePath", mFilePath);
                        uploadBundle.putString("fileExtension", fileExtension);
                        // The upload goes into the folder on top of parentIdStack, or into rootId
                        // while the stack is empty.
                        if (parentIdStack != null && parentIdStack.size() == 0) {
                            uploadBundle.putString("targetId", rootId);
                        } else {
                            uploadBundle.putString("targetId", parentIdStack.peek());
                        }
                        uploadItent.putExtras(uploadBundle);
                        startActivity(uploadItent);
                    }

                }
            }

            //拍照回调
            if (requestCode == 1 && data != null) {
                // Request 1 is the camera; the Bitmap is read from the "data" extra, saved as a
                // JPEG in the "photos" cache folder, and then uploaded the same way as a picked
                // image.
                isDocumentUpload = true;
                File file = null;
                Bundle bundle = data.getExtras();
                Bitmap bitmap = null;
                if (bundle != null) {
                    // 获取相机返回的数据，并转换为 Bitmap 图片格式
                    bitmap = (Bitmap) bundle.get("data");
                }
                // Kept outside the try so that the finally block can close it whichever step
                // failed.
                FileOutputStream fileOutputStream = null;
                try {
                    // The folder is created on demand so that the FileOutputStream below can be
                    // opened.
                    String saveDir = FileCache.getCacheDir("photos");
                    File dir = new File(saveDir);
                    if (!dir.exists()) {
                        dir.mkdirs(); // 创建文件夹
                    }
                    /* 用日期作为文件名 */
                    SimpleDateFormat t = new SimpleDateFormat("yyyyMMddssSSS");
                    // The name pattern has year, month, day, seconds and milliseconds but no hour
                    // or minute, so photos taken on the same day at the same second and
                    // millisecond of different minutes get the same name.
                    String filename = t.format(new Date()) + ".jpg";
                    // The File is set even if the write below fails, so the size check later is
                    // what stops an empty photo from being uploaded.
                    file = new File(saveDir, filename);// 创建文件
                    try {
                        /* 图片压缩后写入文件 */
                        fileOutputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing happens in finally, so the stream is closed whether or not compress
                    // threw.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The bitmap is recycled once it has been written and cannot be drawn
                    // afterwards.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                // Same upload hand-off as for a picked image: transferType 1, name, size, path,
                // extension and target folder id.
                if (file != null) {
                    String fileName = file.getName();
                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                    mFilePath = file.getAbsolutePath();
                    long size = file.length();
                    if (size > 0) {
                        Intent uploadItent = new Intent();
                        uploadItent.setClass(getActivity(), FileTransferActivity.class);
                        Bundle uploadBundle = new Bundle();
                        uploadBundle.putInt("transferType", 1);
                        uploadBundle.putString("fileName", fileName);
                        uploadBundle.putLong("fileSize", size);
                        uploadBundle.putString("filePath", mFilePath);
                        uploadBundle.putString("fileExtension", fileExtension);
                        if (parentIdStack != null && parentIdStack.size() == 0) {
                            uploadBundle.putString("targetId", rootId);
                        } else {
                            uploadBundle.putString("targetId", parentIdStack.peek());
                        }
                        uploadItent.putExtras(uploadBundle);
                        startActivity(uploadItent);
                    }

                }
            }

            // QQ 分享回调
            if (requestCode == 10103) {
                // A result with request code 10103 is passed to the Tencent SDK together with
                // shareQQIUiListener.
                Tencent.onActivityResultData(requestCode, resultCode, data, shareQQIUiListener);
            }

            //移动文件回调
            if (resultCode == 203 && data != null) {
                // Result 203 only rebinds the current files to the adapter and list view, with no
                // change to any cache.
                adapter.files = files;
                initViews(files);
                lv_files.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
            // Runs after every result: a non-empty files shows the list, an empty one shows the
            // empty layout, with the root image at depth 0 and the hint on deeper levels.
            if (files.size() > 0) {
                mDocument_emptylayout.setVisibility(View.GONE);
                mlv_frameLayout.setVisibility(View.VISIBLE);
            } else {
                mDocument_emptylayout.setVisibility(View.VISIBLE);
                if (mPage == 0) {
                    fileRootImg.setVisibility(View.VISIBLE);
                    fileNotionLayout.setVisibility(View.GONE);
                } else {
                    fileRootImg.setVisibility(View.GONE);
                    fileNotionLayout.setVisibility(View.VISIBLE);
                }
                mlv_frameLayout.setVisibility(View.GONE);
            }
        } catch (Throwable thrown) {
            // Every Throwable is thrown again unchanged, so errors reach the caller as they are.
            throw thrown;
        }
    }

    // Compares className with the fully qualified class name of each running service; it returns
    // true on the first exact match.
    public boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so none are left out of the search.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        // An empty service list means nothing can match, so the method returns false at once.
        if (!(serviceList.size() > 0)) {
            return false;
        }

        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    // Builds the id string for a batch operation: the passed id, then the id of every checked box,
    // with commas placed after each checked id except the last. Each box's tag must hold its row
    // position in files as a decimal string, or parseInt throws. For example, checked ids 12 and
    // 34 become "...12,34". The comma goes at an offset counted from the passed id's and the
    // earlier ids' lengths. With no checkboxes, the passed id is returned unchanged.
    private String getFileIdStr(String fileItemId) {
        StringBuffer fileItemIds = new StringBuffer(fileItemId);
        String returnStr;
        ArrayList<String> list = new ArrayList<String>();
        if (checkBoxList.size() > 0) {
            for (CheckBox ch : checkBoxList) {
                if (ch.isChecked()) {
                    // The tag gives the row position, for example "3" reads files.get(3), so the
                    // tags must follow the current order of files.
                    FileItem fileItem = files.get(Integer.parseInt(ch.getTag().toString()));
                    list.add(fileItem.getId());
                    fileItemIds.append(fileItem.getId());
                }
            }
            // The passed id is skipped, so no comma goes between it and the first checked id.
            int index = fileItemId.length();
            for (int i = 0; i < list.size() - 1; i++) {
                index += list.get(i).length();
                // With passed id "7" and checked ids "12" and "34", the buffer is "71234"; index
                // goes 1 to 3, the comma goes in at 3 giving "712,34", and index++ steps past it
                // before the next id.
                fileItemIds.insert(index++, ",");
            }
            returnStr = fileItemIds.toString();
        } else {
            returnStr = fileItemId;
        }
        return returnStr;

    }

    // Returns a new list of the checked items, in checkBoxList order, read through each checkbox's
    // position tag in files.
    private List<FileItem> getFileItemList() {
        List<FileItem> list = new ArrayList<FileItem>();
        if (checkBoxList.size() > 0) {
            for (CheckBox ch : checkBoxList) {
                if (ch.isChecked()) {
                    // As in getFileIdStr, a tag that is not a decimal position makes parseInt
                    // throw, and one past the end of files makes get throw.
                    FileItem fileItem = files.get(Integer.parseInt(ch.getTag().toString()));
                    list.add(fileItem);
                }
            }
            // Both branches return the same fresh list, which is empty when no checkbox exists or
            // none is checked.
            return list;
        } else {
            return list;
        }

    }

}
