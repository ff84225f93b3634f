/*
 * String-only path helpers that split paths or URLs on '/' and '\' and strip "?query" suffixes,
 * with no file system access. getExtension builds on getFileNameWithoutQuery, while getFileName
 * splits only on '/' and keeps any query. Null input gives null, or false for isFileUrl.
 */
package rs.lib.util;

public class PathUtil {

    public static String getParentPath(String filePath) {
        String parentPath = null;
        if (filePath != null) {
            // The query is removed first so that a '/' inside it cannot be taken as a path
            // delimiter.
            int query = filePath.indexOf("?");
            if (query != -1) {
                filePath = filePath.substring(0, query);
            }
            int lastDelimPos = Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\"));
            // A trailing delimiter is dropped and the search repeated, e.g. "a/b/" becomes "a/b"
            // and gives parent "a".
            if (lastDelimPos == filePath.length() - 1) {
                filePath = filePath.substring(0, lastDelimPos);
                lastDelimPos = Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\"));

            }
            // A path with no delimiter has no parent, so null is returned.
            if (lastDelimPos != -1) {
                parentPath = filePath.substring(0, lastDelimPos);
            }
        }
        return parentPath;
    }

    public static String getFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        // Only '/' is searched here, and any query stays attached to the name.
        int lastDelimPos = filePath.lastIndexOf("/");
        if (lastDelimPos != -1) {
            filePath = filePath.substring(lastDelimPos + 1);
        }
        return filePath;
    }

    public static String getFileNameWithoutQuery(String filePath) {
        if (filePath == null) {
            return null;
        }
        int query = filePath.indexOf("?");
        if (query != -1) {
            filePath = filePath.substring(0, query);
        }
        int lastDelimPos = Math.max(filePath.lastIndexOf("/"), filePath.lastIndexOf("\\"));
        if (lastDelimPos != -1) {
            filePath = filePath.substring(lastDelimPos + 1);
        }
        return filePath;
    }

    public static boolean isFileUrl(String path) {
        return path != null && path.startsWith("file:");
    }

    public static String getExtension(String filePath) {
        if (filePath == null) {
            return null;
        }

        filePath = getFileNameWithoutQuery(filePath);

        String extension = null;
        // The extension is taken after the last dot of the bare name, e.g. "dir/x.tar.gz?v=1"
        // gives "gz"; a name with no dot gives null.
        int dotPos = filePath.lastIndexOf(".");
        if (dotPos != -1) {
            extension = filePath.substring(dotPos + 1);
        }

        return extension;
    }
    
}
