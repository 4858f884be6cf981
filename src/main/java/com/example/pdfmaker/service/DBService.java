/*
 * Wraps one xUtils DbManager over the SQLite database pdf.db and exposes the app's reads and
 * writes on the pdf_file, image_file and td_system_param tables, plus two helpers over the "pdf"
 * SharedPreferences file. The manager is opened once in the private constructor and reached
 * through getInstance, so every database method shares that one connection. Typed lookups go
 * through xUtils selectors and WhereBuilder. The pdf_file searches build raw SQL whose text values
 * are quoted with escapeSql, and turn each row into a PdfFile through cursorToPdf. A DbException
 * is printed and swallowed, and the caller sees false, null, zero, an empty string, an empty list,
 * or nothing for void methods.
 */
package com.example.pdfmaker.service;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.example.pdfmaker.vo.SystemParamModel;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * @className：DBService
 * @description：数据操作类
 */
public class DBService {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile DBService instance;
    private DbManager db;
    //发生了变动，需要更新这个版本号
    private int DbVersion = 5;
    /**
     * 是否调试模式
     */
    private final boolean IS_DEBUG = false;


    private DBService() {
        initDb();
    }

    /**
     * The unsynchronized null test skips locking once the instance exists. The second test inside
     * the lock stops two threads that both saw null from each building a DBService.
     */
    public static DBService getInstance() {
        if (instance == null) {
            synchronized (DBService.class) {
                if (instance == null) {
                    instance = new DBService();
                }
            }
        }
        return instance;
    }

    private void initDb() {
        // xUtils compares this version with the one stored in the database and calls the upgrade
        // listener below when they differ.
        db = x.getDb(new DbManager.DaoConfig().setDbName("pdf.db").setDbVersion(DbVersion).setDbOpenListener(new DbManager.DbOpenListener() {
            @Override
            public void onDbOpened(DbManager db) {
                // Write-ahead logging lets reads proceed while a write is in progress; it is
                // switched on each time the database is opened.
                db.getDatabase().enableWriteAheadLogging();
            }
        }).setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                // The listener ignores oldVersion and newVersion and replays every column
                // addition. Each helper catches its own DbException, so a column that already
                // exists (SQLite rejects adding it twice) fails alone and the following additions
                // still run.
                try {
                    SystemParamModel systemParamModel = new SystemParamModel();
                    systemParamModel.param_name = "test";
                    db.saveOrUpdate(systemParamModel);
                    //针对pdfFile添加字段
                    addColumn(db, "createTime", "integer");
                    addColumn(db, "fileNamePinyin", "text");
                    addColumn(db, "type", "text");
                    addColumn(db, "pid", "text");
                    addColumn(db, "fileCount", "integer");
                    addColumn(db, "pdfConfig", "text");
                    //针对imageFile添加字段
                    addImageFileColumn(db, "sort", "integer", "DEFAULT(0)");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }));
    }

    /**
     * 添加字段
     *
     * @param db         数据库
     * @param columnName 字段名称
     * @param columnType 字段类型
     */
    private void addColumn(DbManager db, String columnName, String columnType) {
        // Produces, for example, "alter table pdf_file add column pdfConfig text". The names are
        // inserted unquoted, so they must be plain identifiers.
        String sql = String.format("alter table pdf_file add column %s %s", columnName, columnType);
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加字段
     *
     * @param db         数据库
     * @param columnName 字段名称
     * @param columnType 字段类型
     */
    private void addImageFileColumn(DbManager db, String columnName, String columnType,String defaultSentence) {
        // The third argument is appended as-is, so ("sort", "integer", "DEFAULT(0)") yields "alter
        // table image_file add column sort integer DEFAULT(0)", which gives existing rows 0 in the
        // new column.
        String sql = String.format("alter table image_file add column %s %s %s", columnName, columnType,defaultSentence);
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 转义单引号字符串中的值
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside '...' in SQL text: it's becomes
        // it''s. Null passes through unchanged, and String.format then writes it as the word null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 转义双引号字符串中的值
     */
    private static String escapeDoubleQuoted(String value) {
        // Same rule for values wrapped in double quotes: a"b becomes a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * 保存值到本地
     *
     * @param context      上下文
     * @param sharedPrefId 键
     * @param sharedDataId 值
     */
    public void setSharedPreferences(Application context, final String sharedPrefId,
                                     final String sharedDataId) {
        // Mode 0 is Context.MODE_PRIVATE. commit writes to storage before returning.
        SharedPreferences.Editor shared = context.getSharedPreferences("pdf", 0).edit();
        shared.putString(sharedPrefId, sharedDataId);
        shared.commit();
    }

    /**
     * 获取本地保存值
     *
     * @param context      上下文
     * @param sharedPrefId 键
     */
    public String getSharedPreferences(Application context, final String sharedPrefId) {
        //读取本地
        SharedPreferences shared = context.getSharedPreferences("pdf", 0);
        // Returns null when the key was never stored.
        return shared.getString(sharedPrefId, null);
    }

    public List<ImageFile> getImageFileLists(final String pdfId) {
        // Images belonging to one PDF, ordered by the sort column ascending; null when the query
        // fails.
        return (List<ImageFile>) getInstance().getListByRef(ImageFile.class, "pdfId", pdfId, "sort", false);
    }

    public void updatePwd(String pwd, String id) {
        // Updates every pdf_file row with that id. Errors are printed, and the caller gets no
        // result either way.
        String sql = String.format("update pdf_file set password='%s' where id='%s'", escapeSql(pwd), escapeSql(id));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updatePdfConfig(String pdfConfig, String id) {
        String sql = String.format("update pdf_file set pdfConfig='%s' where id='%s'", escapeSql(pdfConfig), escapeSql(id));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updatePdfName(String pdfName, String pdfId) {
        String sql = String.format("update pdf_file set fileName='%s' where id='%s'", escapeSql(pdfName), escapeSql(pdfId));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /*************************以下封装db的方法*************************/
    public boolean saveOrUpdate(Object vo) {
        // Starts true and flips to false only on DbException, so true means xUtils raised no
        // error.
        boolean success = true;
        try {
            db.saveOrUpdate(vo);
        } catch (DbException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    public boolean save(Object vo) {
        boolean success = true;
        try {
            db.save(vo);
        } catch (DbException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /** * 根据id删除指定对象 */
    public void deleteImageFile(int id) {
        // The id is an int, so it is concatenated without quotes or escaping.
        String sql = "delete from image_file where id=" + id;
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public boolean deleteEmptyPdf(String fileName) {
        boolean success = true;
        // Removes only rows with exactly this name whose thumbPath is 'add' or null. The method
        // returns true even when no row matched, since only an exception yields false.
        String sql = String.format("delete from pdf_file where fileName='%s' and (thumbPath='add' or thumbPath is null)", escapeSql(fileName));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * 删除指定id
     */
    public void deletePdfFile(String id) {
        String sql = "delete from pdf_file where id='" + escapeSql(id) + "'";
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteById(Class<?> cl, String id) {
        boolean success = true;
        try {
            db.deleteById(cl, id);
        } catch (DbException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    public boolean delete(Class<?> cl) {
        boolean success = true;
        try {
            // Deletes every row of the entity's table.
            db.delete(cl);
        } catch (DbException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    public Object getEntityById(Class<?> cl, int id) {
        // Stays null when findById throws.
        Object entity = null;
        try {
            entity = db.findById(cl, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public Object getFirstEntity(Class<?> cl) {
        Object entity = null;
        try {
            entity = db.findFirst(cl);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public List<?> getList(Class<?> cl, String colName, boolean desc) {
        List<?> list = null;
        try {
            // Whole table ordered by colName, descending when desc is true; null on failure.
            list = db.selector(cl).orderBy(colName, desc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 查看所有的pdf文件
     */
    public List<PdfFile> searchPdfFile(String fileName) {
        // Defaults: folders included, newest lastModified first, root level only (empty pid).
        return searchPdfFile(fileName, true, "lastModified desc", "");
    }

    /**
     * 查看所有的pdf文件
     *
     * @param fileName         名字
     * @param isContainsFolder 是否包含文件夹
     */
    public List<PdfFile> searchPdfFile(String fileName, boolean isContainsFolder) {
        return searchPdfFile(fileName, isContainsFolder, "lastModified desc", "");
    }

    /**
     * 查看所有的pdf文件
     *
     * @param fileName         名字
     * @param isContainsFolder 是否包含文件夹
     * @param orderBy          排序字段
     * @param pid              父文件夹
     */
    public List<PdfFile> searchPdfFile(String fileName, boolean isContainsFolder, String orderBy, String pid) {
        List<PdfFile> list = new ArrayList<>();
        PdfFile pdfFile;
        Cursor cursor;
        try {
            String sql;
            // "where 1=1" lets every later condition start with "and", whether or not the name
            // filter is present. The name is matched as a substring, so "rep" matches "Q1 report".
            if (fileName != null && fileName.length() > 0) {
                sql = "select * from pdf_file where 1=1 and fileName like '%" + escapeSql(fileName) + "%' ";
            } else {
                sql = "select * from pdf_file where 1=1 ";
            }
            //排除type=folder的文件夹
            sql += " and (type is null or type <> 'folder')";
            //如果需要查找指定文件夹下的，需要加pid条件
            if (!Utility.isNullOrEmpty(pid)) {
                sql += " and pid='" + escapeSql(pid) + "' ";
            } else {
                // A null or empty pid selects root-level rows, where pid is null or the empty
                // string.
                sql += " and (pid is null or pid='') ";
            }
            //排序规则可能是类似于:"fileName desc"
            sql += " order by " + orderBy;
            // orderBy is appended as raw SQL after the filters. For name "a" at root level the
            // text ends "like '%a%'  and (type is null or type <> 'folder') and (pid is null or
            // pid='')  order by lastModified desc".
            cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
                list.add(pdfFile);
            }
            cursor.close();
            // Folders matching the same name and pid are inserted at index 0. The result therefore
            // lists every folder first, newest first, followed by the files in orderBy order. On
            // DbException the list built so far is returned.
            if (isContainsFolder) {
                List<PdfFile> pdfFiles = searchPdfFolder(fileName, pid);
                //需要加在开头,在指定位置添加一个元素（文件夹）
                list.addAll(0, pdfFiles);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 查找是否有加密的
     *
     * @param keyWord
     * @param isContainsFolder 未使用
     * @param isContainsPwd    是否包含密码（True代表包含密码，false代表排除密码）
     */
    public List<PdfFile> searchPasswordPdfFile(String keyWord, boolean isContainsFolder, boolean isContainsPwd) {
        // Searches across every parent folder, since no pid condition is added, and returns files
        // only, never folders.
        List<PdfFile> list = new ArrayList<>();
        PdfFile pdfFile;
        Cursor cursor;
        try {
            String sql;
            if (keyWord != null && keyWord.length() > 0) {
                sql = "select * from pdf_file where 1=1 and fileName like '%" + escapeSql(keyWord) + "%' ";
            } else {
                sql = "select * from pdf_file where 1=1 ";
            }
            //排除type=folder的文件夹
            sql += " and (type is null or type <> 'folder')";
            //按是否有密码过滤
            if (isContainsPwd) {
                // true keeps rows with a non-empty password; false keeps rows whose password is
                // empty or null. The two conditions are complementary, so each file falls into
                // exactly one of the two results.
                sql += " and password <> '' and password is not null ";
            } else {
                sql += " and (password == '' or password is null) ";
            }
            sql += " order by lastModified desc ";
            cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
                list.add(pdfFile);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;

    }

    /**
     * 查看所有的pdf文件（文件夹）
     */
    public List<PdfFile> searchPdfFolder(String fileName, String pid) {
        // Applies the same name and pid filters as searchPdfFile but keeps only type = 'folder'
        // rows, and always orders them by lastModified descending.
        List<PdfFile> list = new ArrayList<>();
        PdfFile pdfFile;
        Cursor cursor;
        try {
            String sql;
            if (fileName != null && fileName.length() > 0) {
                sql = "select * from pdf_file where 1=1 and fileName like '%" + escapeSql(fileName) + "%' ";
            } else {
                sql = "select * from pdf_file where 1=1 ";
            }
            //type=folder
            sql += " and type = 'folder'";
            //如果需要查找指定文件夹下的，需要加pid条件
            if (!Utility.isNullOrEmpty(pid)) {
                sql += " and pid='" + escapeSql(pid) + "' ";
            } else {
                sql += " and (pid is null or pid='') ";
            }
            sql += " order by lastModified desc ";
            cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
                list.add(pdfFile);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }

    public int queryPdfCount(String fileName) {
        Cursor cursor;
        String sql;
        int queryResult = 0;
        try {
            // Counts non-folder rows whose name contains fileName, across all parents; 0 when the
            // query fails.
            if (fileName != null && fileName.length() > 0) {
                sql = "select count(*) from pdf_file where 1=1 and fileName like '%" + escapeSql(fileName) + "%' ";
            } else {
                sql = "select count(*) from pdf_file where 1=1 ";
            }
            //排除type=folder的文件夹
            sql += " and (type is null or type <> 'folder')";
            cursor = db.execQuery(sql);
            // count(*) yields a single row, so the loop reads it once.
            while (cursor.moveToNext()) {
                queryResult = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return queryResult;
    }

    public boolean queryExistFileName(String fileName, boolean isFolder) {
        Cursor cursor;
        String sql;
        //记录同名的数据条数
        int queryResult = 0;
        try {
            // Exact name match (= rather than like), checked across all parents. Folders and files
            // are tested separately, so a folder and a file may share a name.
            sql = "select count(*) from pdf_file where 1=1 and fileName = '" + escapeSql(fileName) + "' ";
            if (isFolder) {
                //文件夹
                sql += " and type = 'folder'";
            } else {
                //排除type=folder的文件夹
                sql += " and (type is null or type <> 'folder')";
            }
            cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                queryResult = cursor.getInt(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return queryResult > 0;
    }

    public String getMaxNum(String fileName, boolean isFolder) {
        Cursor cursor;
        String sql;
        String maxFileName = "";
        try {
            // The filter is an exact match on fileName. The value returned is therefore either the
            // input name itself, taken from the oldest matching row, or "" when no row matches or
            // the query fails.
            sql = "select fileName from pdf_file where 1=1 and fileName = '" + escapeSql(fileName) + "' ";
            if (isFolder) {
                //文件夹
                sql += " and type = 'folder'";
            } else {
                //排除type=folder的文件夹
                sql += " and (type is null or type <> 'folder')";
            }
            sql += " order by lastModified asc ";
            cursor = db.execQuery(sql);
            if (cursor.moveToNext()) {
                maxFileName = cursor.getString(0);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return maxFileName;
    }


    /**
     * 根据id查找对应的pdf
     *
     * @param id pdfId
     */
    public PdfFile queryPdfById(String id) {
        PdfFile pdfFile = null;
        Cursor cursor;
        //对一些数字、字符进行转义，防止查询语句异常的问题
        String sql = String.format("select * from pdf_file where id=\"%s\" ",
                escapeDoubleQuoted(id));
        try {
            cursor = db.execQuery(sql);
            // Keeps the last matching row; null when none matches.
            while (cursor.moveToNext()) {
                pdfFile = cursorToPdf(cursor);
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return pdfFile;
    }

    public void updatePdfThumbPath(String pdfId, String thumbPath) {
        String sql = String.format("update pdf_file set thumbPath='%s' where id='%s'", escapeSql(thumbPath), escapeSql(pdfId));
        try {
            db.execNonQuery(sql);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    private PdfFile cursorToPdf(Cursor cursor) {
        PdfFile pdfFile = new PdfFile();
        // Columns are looked up by name, so table column order does not matter. Each named column
        // must exist in the cursor, including those added by the upgrade listener.
        pdfFile.id = cursor.getString(cursor.getColumnIndex("id"));
        pdfFile.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        pdfFile.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
        pdfFile.lastModified = cursor.getLong(cursor.getColumnIndex("lastModified"));
        pdfFile.thumbPath = cursor.getString(cursor.getColumnIndex("thumbPath"));
        pdfFile.length = cursor.getLong(cursor.getColumnIndex("length"));
        pdfFile.pageNum = cursor.getInt(cursor.getColumnIndex("pageNum"));
        pdfFile.password = cursor.getString(cursor.getColumnIndex("password"));
        pdfFile.type = cursor.getString(cursor.getColumnIndex("type"));
        pdfFile.pid = cursor.getString(cursor.getColumnIndex("pid"));
        pdfFile.fileCount = cursor.getLong(cursor.getColumnIndex("fileCount"));
        pdfFile.fileRelPath = cursor.getString(cursor.getColumnIndex("fileRelPath"));
        pdfFile.pdfConfig = cursor.getString(cursor.getColumnIndex("pdfConfig"));
        return pdfFile;
    }

    /***
     * 根据条件删除记录
     * @param cl       实体类
     * @param refField 条件字段
     * @param refValue 条件值
     */
    public boolean deleteByRef(Class<?> cl, String refField, Object refValue) {
        boolean success = true;
        try {
            // WhereBuilder.b(refField, "=", refValue) builds the condition refField = refValue,
            // and every matching row is removed.
            WhereBuilder b = WhereBuilder.b(refField, "=", refValue);
            db.delete(cl, b);
        } catch (DbException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * 通过外键查询列表
     */
    public List<?> getListByRef(Class<?> cl, String refField, Object refValue, String colName, boolean desc) {
        List<?> list = null;
        try {
            WhereBuilder b = WhereBuilder.b(refField, "=", refValue);
            // Same condition as deleteByRef, sorted by colName; null on failure.
            list = db.selector(cl).where(b).orderBy(colName, desc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getSystemParamByKey(String paramName) {
        String paramValue = "";
        // The key is wrapped in double quotes after any double quotes inside it are doubled.
        String sql = "select * from td_system_param where param_name = \"" + escapeDoubleQuoted(paramName) + "\"";
        try {
            Cursor cursor = db.execQuery(sql);
            while (cursor.moveToNext()) {
                // Reads column index 1 of the first matching row only, so the result depends on
                // that table's column order; "" when nothing matches or the query fails.
                paramValue = cursor.getString(1);
                break;
            }
            cursor.close();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return paramValue;
    }

}
