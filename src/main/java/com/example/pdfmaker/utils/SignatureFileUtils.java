/*
 * Collects every regular file under a folder tree and returns them newest first. getAllFiles walks
 * subfolders recursively into one shared list. listFileSortByModifyTime then sorts that list by
 * lastModified and copies it into a new ArrayList.
 */
package com.example.pdfmaker.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SignatureFileUtils {

   
    /**
     * 列出所有文件，并且按时间从新到旧进行排序
     */
    public static ArrayList<File> listFileSortByModifyTime(String dir) {
        List<File> fileList = getAllFiles(dir, new ArrayList<>());
      
        if(fileList!=null&&fileList.size()>0){
            //排序可以直接用工具类Collections.sort(),Collections.sort()默认是从小到大
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    // Returning 1 when file1 is older moves older files later, giving newest-first
                    // order. Files with equal times keep their listing order, because
                    // Collections.sort is stable.
                    if(file1.lastModified() < file2.lastModified()) {
                        return 1;
                    }else if(file1.lastModified() == file2.lastModified()){
                        return 0 ;
                    }else{
                        return -1;
                    }
                }
            });
        }
        return new ArrayList<>(fileList);
    }

    /**
     * 获取文件夹下的所有文件
     */
    private static List<File> getAllFiles(String dir, List<File> fileList) {
        File fileRoot=new File(dir);
        // A path that is not a directory, or does not exist, adds nothing, so the caller gets an
        // empty list.
        if(fileRoot.isDirectory()){
            for(File file:fileRoot.listFiles()){
                if(file.isDirectory()){
                    getAllFiles(file.getAbsolutePath(), fileList);
                }else{
                    fileList.add(file);
                }
            }
        }
        return fileList;
    }
}
