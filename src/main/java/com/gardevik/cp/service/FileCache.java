/*
 * Builds per-user cache paths of the form root/GCP/{user}/cache/{sub}/, where root is external
 * storage when it is mounted and the app's data directory otherwise. The static getCacheDir serves
 * both download services; an instance manages the image subfolder, creating it in the constructor,
 * mapping each URL to a file named by its hashCode, and deleting the folder recursively on clear.
 */
package com.gardevik.cp.service;

import android.os.Environment;

import com.gardevik.cp.Constants;
import com.gardevik.cp.XieZhuApplication;

import java.io.File;

public class FileCache
{
    /**
     * Image cache path fixed when the object is built; clear deletes this stored path, while
     * getFile recomputes the path on every call.
     */
    private String cacheDir;
    
    public FileCache()
    {
        // 创建缓存目录cacheDir
        cacheDir = getCacheDir("image");
        createDir(cacheDir);
    }
    
    /**
     * 获取当前用户的缓存目录
     */
    public static String getCacheDir(String subDir)
    {
        String userName =
            Constants.currentUsername != null ? Constants.currentUsername
                : "username";
        if (null != Constants.currentUsername)
        {
            userName = Constants.currentUsername;
            
            if (userName.contains("@"))
            {
                userName = userName.replace("@", "");
            }
            if (userName.contains("-"))
            {
                userName = userName.replace("-", "");
            }
            if (userName.contains("."))
            {
                userName = userName.replace(".", "");
            }
        }
        
        // A null subDir returns the user's cache root, still ending in a slash, so callers can
        // append a file name directly.
        return getRootDir() + "GCP/" + userName + "/" + "cache/"
            + (subDir != null ? (subDir + "/") : "");
    }
    
    /**
     * 根缓存目录
     */
    private static String getRootDir()
    {
        // 判断SD卡是否已挂载
        if (hasSDCard())
        {
            // Uses external storage when it is mounted, otherwise the app's own data directory.
            return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/";
        }
        else
        {
            return XieZhuApplication.getInstance().getApplicationInfo().dataDir + "/";
        }
    }
    
    /**
     * 判断SD卡是否已挂载
     */
    private static boolean hasSDCard()
    {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        return false;
    }
    
    /** 创建多级目录 */
    private boolean createDir(String dir)
    {
        // Returns true when the directory already exists or mkdirs creates it; the constructor
        // ignores the result.
        if (dir == null)
            return false;
        File dirFile = new File(dir);
        // 如果文件夹存在就不创建 否则创建多级目录
        return (dirFile.exists() || dirFile.mkdirs());
    }
    
    public File getFile(String imgUrl, String extension)
    {
        String filePath = getFilePath(imgUrl, extension);
        File file = new File(filePath);
        // Only the parent directory is created; the returned File itself is not created on disk.
        if (!file.getParentFile().exists())
        {
            file.getParentFile().mkdirs();
        }
        return file;
    }
    
    private String getFilePath(String imgUrl, String extension)
    {
        // The file name is the decimal hashCode of the URL plus the extension when one is given,
        // e.g. png gives {hash}.png; a negative hash keeps its minus sign.
        return getCacheDir("image") + String.valueOf(imgUrl.hashCode())
            + (extension != null ? ("." + extension) : "");
    }
    
    /**
     * 清空缓存目录
     */
    public void clear()
    {
        // Removes the image directory together with its contents; getFile recreates the directory
        // when it is next needed.
        deleteFile(cacheDir);
    }
    
    /**
     * 按照文件路径删除文件夹里的所有文件
     * 
     * @param delpath 文件路径
     * @return true：文件删除成功, false：文件路径为空或文件不存在
     */
    private boolean deleteFile(String delpath)
    {
        // Recursive delete. It returns true even when single deletes fail; a directory that
        // cannot be listed returns true without being removed.
        if (delpath == null)
        {
            return false;
        }
        File file = new File(delpath);
        if (!file.exists())
        {
            return false;
        }
        
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            if (files != null)
            {
                // An empty directory is deleted and the method returns at once; a non-empty one
                // has each child removed, subdirectories by recursion, and then falls through to
                // delete the directory itself.
                if (files.length > 0)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        if (files[i].isDirectory())
                        {
                            deleteFile(files[i].getAbsolutePath());
                        }
                        else
                        {
                            files[i].delete();
                        }
                    }
                }
                else
                {
                    file.delete();
                    return true;
                }
            }
            else
            {
                return true;
            }
            
        }
        file.delete();
        
        return true;
    }
    
}
