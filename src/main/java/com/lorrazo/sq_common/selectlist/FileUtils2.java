/*
 * Static file helpers for a file browser. getMimeType maps a file name's suffix to a coarse type
 * string. filterFiles uses that string to keep only chosen kinds of file, sortFiles orders a File
 * array in place by a named key, and formatSize turns a byte count into short text.
 */
package com.lorrazo.sq_common.selectlist;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils2 {
    /**
     * 根据后缀名判断文件类型
     *
     * @param filename
     * @return 文件类型，未知时为"*&#47;*"
     */
    public static String getMimeType(String filename) {
        // Returned unchanged for null names, names without a dot and suffixes that no branch
        // lists.
        String type = "*/*";
        if (filename != null && filename.contains(".")) {
            // 获取文件的后缀名
            String end = filename.substring(filename.lastIndexOf(".") + 1);

            if ("jpg".equalsIgnoreCase(end) || "png".equalsIgnoreCase(end) || "gif".equalsIgnoreCase(end)
                    || "bmp".equalsIgnoreCase(end) || "jpeg".equalsIgnoreCase(end)) {
                type = "image/*";
            } else if ("mp3".equalsIgnoreCase(end) || "m4a".equalsIgnoreCase(end)
                    || "mid".equalsIgnoreCase(end) || "ogg".equalsIgnoreCase(end)
                    || "wav".equalsIgnoreCase(end) || "aac".equalsIgnoreCase(end)
                    || "wma".equalsIgnoreCase(end)) {
                type = "audio/*";
            } else if ("mp4".equalsIgnoreCase(end) || "3gp".equalsIgnoreCase(end)
                    || "avi".equalsIgnoreCase(end) || "rmvb".equalsIgnoreCase(end)
                    || "rm".equalsIgnoreCase(end) || "asf".equalsIgnoreCase(end)
                    || "wmv".equalsIgnoreCase(end) || "mkv".equalsIgnoreCase(end)
                    || "flv".equalsIgnoreCase(end)) {
                type = "video/*";
            } else if ("txt".equalsIgnoreCase(end)) {
                type = "txt/*";
            } else if ("zip".equalsIgnoreCase(end) || "rar".equalsIgnoreCase(end)) {
                type = "zip/*";
            } else if ("docx".equalsIgnoreCase(end) || "doc".equalsIgnoreCase(end)) {
                type = "docx/*";
            } else if ("ppt".equalsIgnoreCase(end) || "pptx".equalsIgnoreCase(end)) {
                type = "ppt/*";
            } else if ("xls".equalsIgnoreCase(end) || "xlsx".equalsIgnoreCase(end)) {
                type = "xls/*";
            } else if ("pdf".equalsIgnoreCase(end)) {
                type = "pdf/*";
            }
        }
        return type;
    }

    /**
     * Sorts the array in place: size, time and type each choose their own comparator, and any
     * other value, null included, sorts by name.
     */
    public static void sortFiles(File[] files, final String sortType) {
        Comparator comparator = null;
        if ("type".equals(sortType)) {
            comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    return compareFiles(file1, file2);
                }

                public int compareFiles(File lhs, File rhs) {
                    return 1;
                }
            };

        } else if ("size".equals(sortType)) {
            comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    return compareFiles(file1, file2);
                }

                public int compareFiles(File lhs, File rhs) {
                    // Directories sort before files, and two directories are ordered by full path
                    // ignoring case.
                    if (lhs.isDirectory() && rhs.isFile()) {
                        return -1;
                    } else if (rhs.isDirectory() && lhs.isFile()) {
                        return 1;
                    } else if (lhs.isDirectory() && rhs.isDirectory()) {
                        return lhs.getPath().compareToIgnoreCase(rhs.getPath());
                    } else {
                        // Two files sort by length, smaller first: for lengths 10 and 500 the max
                        // is 500, which matches the second length, so the result is -1 and the
                        // 10-byte file comes first.
                        long lastModified1 = lhs.length();
                        long lastModified2 = rhs.length();
                        if (lastModified1 == lastModified2) {
                            return 0;
                        }
                        long max = Math.max(lastModified1, lastModified2);
                        if (lastModified1 == max) {
                            return 1;
                        }
                        if (lastModified2 == max) {
                            return -1;
                        }
                        return 0;
                    }
                }
            };
        } else if ("time".equals(sortType)) {
            comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    return compareFiles(file1, file2);
                }

                public int compareFiles(File lhs, File rhs) {
                    // Orders by modification time, oldest first, with no grouping of directories
                    // before files.
                    long lastModified1 = lhs.lastModified();
                    long lastModified2 = rhs.lastModified();
                    if (lastModified1 == lastModified2) {
                        return 0;
                    }
                    long max = Math.max(lastModified1, lastModified2);
                    if (lastModified1 == max) {
                        return 1;
                    }
                    if (lastModified2 == max) {
                        return -1;
                    }
                    return 0;
                }
            };

        } else {//name
            comparator = new Comparator() {
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    return compareFiles(file1, file2);
                }

                public int compareFiles(File lhs, File rhs) {

                    // Directories come first, then names. When the first letters match ignoring
                    // case, the names are compared case-sensitively; otherwise they are compared
                    // case-insensitively. For abc and Abd the first letters match, and Abd sorts
                    // first because A precedes a; for apple and Banana the first letters differ,
                    // so apple sorts first.
                    if (lhs.isDirectory() && rhs.isFile()) {
                        return -1;
                    } else if (rhs.isDirectory() && lhs.isFile()) {
                        return 1;
                    } else {
                        String lName = lhs.getName();
                        String rName = rhs.getName();
                        if (lName.toLowerCase().charAt(0) == rName.toLowerCase()
                                .charAt(0)) {
                            return lName.compareTo(rName);
                        } else {
                            return lName.toLowerCase().compareTo(rName.toLowerCase());
                        }
                    }
                }
            };

        }
        // Anything thrown while sorting, such as an empty name reaching charAt(0), is printed
        // rather than passed on to the caller.
        try {
            Arrays.sort(files, comparator);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Steps by 1024 and keeps up to two decimals, dropping trailing zeros: 500 gives 500B, 1536
     * gives 1.5K and 1048576 gives 1M. Values below 1024 are cut to an int, and the decimal
     * separator follows the default locale.
     */
    public static String formatSize(float size) {
        DecimalFormat df = new DecimalFormat("#.##");
        String content;
        if (size < 1024) {//单位为B
            content = (int) size + "B";
        } else if (size / 1024f < 1024) {//单位为KB
            content = df.format(size / 1024f) + "K";
        } else if (size / 1024f / 1024f < 1024) {//单位为M
            content = df.format(size / 1024f / 1024f) + "M";
        } else {//单位为G
            content = df.format(size / 1024f / 1024f / 1024f) + "G";
        }
        return content;
    }

    /**
     * 过滤掉非指定类型的文件
     *
     * @param files 待过滤的文件列表
     * @param pass  不会被过滤的文件类型
     * @return 过滤后的文件列表
     */
    public static File[] filterFiles(File[] files, String... pass) {
        List<File> list = new ArrayList<>();
        File file;
        String type;
        for (int i = 0; i < files.length; i++) {
            file = files[i];
            // Directories are kept whatever pass holds.
            if (file.isDirectory()) {
                list.add(file);
            } else {
                type = FileUtils2.getMimeType(file.getName());
                // A file is added once for each matching entry in pass, so a type listed twice
                // adds the file twice, and an empty pass keeps only directories.
                for (int j = 0; j < pass.length; j++) {
                    if (type.equals(pass[j])) {
                        list.add(file);
                    }
                }
            }
        }

        //转为数组
        File[] arr = new File[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i);
        }

        return arr;
    }

}
