/*
 * Static helpers for reading, writing, copying, comparing and listing files, and for fetching text
 * or bytes from URLs. Most readers wrap the given source in a buffered reader and gather the whole
 * content in 64 KB chunks, then close it in a finally block, so callers get a StringBuilder, a
 * list of lines or a byte array rather than a live stream. Path-or-URL entry points such as
 * openStream2 pick a local file stream or a URL stream from the string's prefix. Boolean results
 * report ordinary outcomes such as a missing file, while I/O failures are rethrown; the
 * try-prefixed variants turn them into false or null.
 */
package midavia.rfnutil;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FileUtil {

    /**
     * Connect timeout in milliseconds (30 s), used only by the URL text and line readers through
     * openStreamWithTimeout.
     */
    private static final int connectTimeout = 30000;
    /**
     * Chunk size of 65536 shared by every char and byte buffer here, so streamsEqual compares 64
     * KB blocks at a time.
     */
    private static final int bufferSize = 1024 * 64;

    /**
     * Only the connect timeout is set, so the timeout covers opening the connection and not the
     * later reads from the returned stream, which the caller must close.
     */
    public static InputStream openUrl(String url, int timeout) throws Exception {
        try {
            URL My_Url;
            URLConnection uc;
            My_Url = new URL(url);
            uc = My_Url.openConnection();
            uc.setConnectTimeout(timeout);
            uc.connect();
            return uc.getInputStream();
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Closes the reader it is given, so a caller's own close afterwards is a repeat; an empty
     * source gives an empty builder, not null.
     */
    private static StringBuilder readAll(Reader reader) throws Exception {
        BufferedReader br = null;
        StringBuilder res;
        try {
            br = new BufferedReader(reader);
            res = new StringBuilder();
            char[] buf = new char[bufferSize];
            for (; ; ) {
                int n = br.read(buf);
                if (n == -1) {
                    break;
                }
                res.append(buf, 0, n);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return res;
    }

    /**
     * Line numbers are 1-based and both bounds inclusive, e.g. min 2 and max 3 over lines a, b, c,
     * d gives [b, c]; a range past the end gives only the lines that exist, possibly none.
     */
    public static ArrayList readLinesRange(Reader reader, int minLineNum, int maxLineNum) throws Exception {
        BufferedReader br = null;
        ArrayList res;
        // An invalid range returns null before the reader is wrapped, so in that case this method
        // does not close the reader.
        if (minLineNum <= 0 || minLineNum > maxLineNum) {
            return null;
        }
        try {
            br = new BufferedReader(reader);
            res = new ArrayList();
            for (int lineNum = 0; ; ) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // Counted only after a line is read, so the first line is number 1.
                lineNum++;
                if (lineNum < minLineNum) {
                    continue;
                }
                res.add(line);
                // Stops reading as soon as the last wanted line is taken, so lines after
                // maxLineNum are never pulled from the reader.
                if (lineNum >= maxLineNum) {
                    break;
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return res;
    }

    public static ArrayList readFileLinesRange(String fileName, int minLineNum, int maxLineNum) throws Exception {
        FileReader fr = null;
        try {
            fr = new FileReader(fileName);
            return readLinesRange(fr, minLineNum, maxLineNum);
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    public static void closeStream(InputStream inputStream) throws Exception {
        if (inputStream != null) {
            inputStream.close();
        }
    }

    public static void closeReader(InputStreamReader readerIn) throws Exception {
        if (readerIn != null) {
            readerIn.close();
        }
    }

    /**
     * A null stream counts as empty. When either stream is null, the other is checked with a single
     * read and neither is closed. Otherwise both are read to the end in full chunks and closed.
     */
    public static boolean streamsEqual(InputStream iStream1, InputStream iStream2) throws Exception {
        // With both streams null the result is true, since two empty sources are equal.
        if (iStream1 == null || iStream2 == null) {
            InputStream other = iStream1 == null ? iStream2 : iStream1;
            return other == null || other.read() == -1;
        }
        try {
            byte[] buf1 = new byte[bufferSize];
            byte[] buf2 = new byte[bufferSize];
            for (; ; ) {
                // readFully fills each buffer completely unless the stream ends, so two streams
                // holding the same bytes but returning them in differently sized reads still line
                // up block by block.
                int n1 = readFully(iStream1, buf1);
                int n2 = readFully(iStream2, buf2);
                // A length mismatch in any block means one stream ended earlier, e.g. 70000 bytes
                // against 65536 gives blocks of 65536 then 4464 against -1.
                if (n1 != n2) {
                    return false;
                }
                // Both sides returned -1, meaning both streams ran out at the same block boundary.
                if (n1 <= 0) {
                    return true;
                }
                // Both buffers have length bufferSize, so bytesEqual passes its length check and
                // compares only the first n1 bytes of this block.
                if (bytesEqual(buf1, buf2, n1)) {
                    continue;
                }
                return false;
            }
        } finally {
            if (iStream1 != null) {
                try {
                    iStream1.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (iStream2 != null) {
                try {
                    iStream2.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked; returns the byte count, or -1
     * when nothing could be read, so a stream already at its end looks the same as an empty one.
     */
    private static int readFully(InputStream in, byte[] buf) throws IOException {
        int total = 0;
        while (total < buf.length) {
            int n = in.read(buf, total, buf.length - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total == 0 ? -1 : total;
    }

    /**
     * srcStream may be a path string or an InputStream; any other type returns false without
     * opening the destination. A passed-in stream is closed here as well.
     */
    public static boolean copyToFile(Object srcStream, String destFile) throws Exception {
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            InputStream iStream;
            if (srcStream instanceof String) {
                iStream = new FileInputStream((String) srcStream);
                in = iStream;
            } else if (srcStream instanceof InputStream) {
                iStream = (InputStream) srcStream;
                in = iStream;
            } else {
                return false;
            }
            // Creating the FileOutputStream truncates an existing destination file before any
            // bytes are copied.
            fos = new FileOutputStream(destFile);
            byte[] data = new byte[bufferSize];
            for (; ; ) {
                int count = iStream.read(data);
                if (count == -1) {
                    break;
                }
                fos.write(data, 0, count);
            }
            return true;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The destination is closed first so the written file is complete before the source is
            // released; close failures are printed, not thrown.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false both for a path that does not exist and for one that File.delete could not
     * remove.
     */
    public static boolean deleteFile(String fileName) throws Exception {
        File file = getExistingFile(fileName);
        if (file == null) {
            return false;
        }
        return file.delete();
    }

    /**
     * Opens the URL with its default settings, so no connect timeout from this class applies. The
     * data streams add nothing beyond raw byte copying here.
     */
    public static boolean downloadFile(String inFileName, String outFileName) throws Exception {
        InputStream iStream = null;
        DataInputStream input = null;
        DataOutputStream output = null;
        try {
            iStream = new URL(inFileName).openStream();
            input = new DataInputStream(iStream);
            output = new DataOutputStream(new FileOutputStream(outFileName));
            byte[] data = new byte[bufferSize];
            for (; ; ) {
                int count = input.read(data);
                if (count == -1) {
                    break;
                }
                output.write(data, 0, count);
            }
            return true;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Closes in reverse order of opening; closing input also closes iStream, so the last
            // close is a repeat that the stream should ignore.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites destFile with the whole array in one write; failures to open or write are
     * rethrown, not reported as false.
     */
    public static boolean writeBytesToFile(byte[] src, String destFile) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
            fos.write(src);
            return true;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A null array counts as length 0, so two nulls, or a null and an empty array, are equal. Full
     * lengths must match even when maxLength limits the compared prefix.
     */
    public static boolean bytesEqual(byte[] byteArr1, byte[] byteArr2, Integer maxLength) {
        int len1 = byteArr1 == null ? 0 : byteArr1.length;
        int len2 = byteArr2 == null ? 0 : byteArr2.length;
        if (len1 != len2) {
            return false;
        }
        // Only a positive maxLength below the array length shortens the comparison, e.g. two
        // 10-byte arrays with maxLength 4 compare bytes 0 to 3; 0 or a value of 10 or more
        // compares all 10.
        int ml = GeneralUtil.toIntOrZero(maxLength);
        if (ml > 0 && ml < len1) {
            len1 = ml;
        }
        for (int i = 0; i < len1; i++) {
            if (byteArr1[i] != byteArr2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * A maxLength of zero or less means no size limit. The stream is closed here whatever the
     * outcome.
     */
    public static byte[] readAllBytes(InputStream fileStream, Integer maxLength) throws Exception {
        ByteArrayOutputStream baos = null;
        if (fileStream == null) {
            return null;
        }
        int maxLen = GeneralUtil.toIntOrZero(maxLength);
        int totalLen = 0;
        try {
            baos = new ByteArrayOutputStream();

            byte[] buf = new byte[bufferSize];
            for (; ; ) {
                int n = fileStream.read(buf);
                if (n == -1) {
                    break;
                }
                baos.write(buf, 0, n);
                totalLen = baos.size();
                // The check runs after each chunk is buffered, so up to one extra chunk beyond the
                // limit is read before the exception.
                if (maxLen > 0 && totalLen > maxLen) {
                    throw new IOException("InputStream is too big! Maximum size can be " + maxLength + " bytes!");
                }
            }
            return baos.toByteArray();
        } catch (OutOfMemoryError ex) {
            // Reports how much had been buffered when memory ran out, e.g. a totalLen of 3145728
            // bytes gives 3.0 MB.
            double mbSize = totalLen / 1048576.0;
            throw new Exception(GeneralUtil.localizedOrKey("OutOfMemoryError") + "(AppInputStreamAsBytes):" + GeneralUtil.nullToEmpty(ex.getMessage()) + ", MemoryCrashSize:" + GeneralUtil.roundTo2(mbSize) + "MBytes");
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (baos != null) {
                baos.close();
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The name may be a local path or an http, https or file URL; a missing local file throws from
     * openFileStream.
     */
    public static byte[] readBytes(String fileName, Integer maxLength) throws Exception {
        InputStream iStream = openStream2(fileName);
        return readAllBytes(iStream, maxLength);
    }

    /**
     * Decodes with InputStreamReader's default charset. Closing that reader also closes
     * sourceStream.
     */
    public static StringBuilder readStreamText(InputStream sourceStream) throws Exception {
        InputStreamReader ir = null;
        try {
            ir = newReader(sourceStream);
            return readAll(ir);
        } finally {
            closeReader(ir);
        }
    }

    public static ArrayList readLines(Reader reader) throws Exception {
        BufferedReader br = null;
        try {
            br = new BufferedReader(reader);
            String line;
            ArrayList res = new ArrayList();
            for (; ; ) {
                line = br.readLine();
                if (line == null) {
                    break;
                }
                res.add(line);
            }
            return res;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Returns null for a blank path or one that is not a directory, and an empty list when nothing
     * matches. Only plain files are listed, by name without the directory part.
     */
    public static ArrayList listFileNames(String dirPath, String extension) {
        if (GeneralUtil.isBlank(dirPath)) {
            return null;
        }
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            return null;
        }
        ArrayList resList = new ArrayList();
        File[] fileList;
        File fle;
        String fileName;
        int i;
        int fileCount = 0;
        fileList = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which is treated as an empty
        // listing.
        if (fileList != null) {
            fileCount = fileList.length;
        }
        for (i = 0; i < fileCount; i++) {
            fle = fileList[i];
            if (fle.isFile()) {
                fileName = fle.getName();
                if (GeneralUtil.endsWithExtension(fileName, extension)) {
                    resList.add(fileName);
                }
            }
        }
        return resList;
    }

    public static boolean tryDeleteFile(String fileName) {
        try {
            return deleteFile(fileName);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Any failure, including a missing file, a size over maxLength or running out of memory, comes
     * back as null.
     */
    public static byte[] readBytesSafely(String fileName, Integer maxLength) {
        try {
            return readBytes(fileName, maxLength);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The catch rethrows unchanged, so this behaves like the constructor; a null stream fails
     * inside the constructor and is thrown to the caller.
     */
    public static InputStreamReader newReader(InputStream inputStream) throws Exception {
        try {
            return new InputStreamReader(inputStream);
        } catch (Exception ex) {
            throw ex;
        }
    }

    public static StringBuilder readFileText(String fileName) throws Exception {
        FileReader fr = null;
        try {
            fr = new FileReader(fileName);
            return readAll(fr);
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * Refuses to overwrite: returns false if the source is missing or the target already exists;
     * otherwise the result of File.renameTo.
     */
    public static boolean renameFile(String oldFileName, String newFileName) throws Exception {
        File oldFile = new File(oldFileName);
        if (!oldFile.exists()) {
            return false;
        }
        File newFile = new File(newFileName);
        if (newFile.exists()) {
            return false;
        }
        return oldFile.renameTo(newFile);
    }

    public static ArrayList readFileLines(String fileName) throws Exception {
        FileReader fr = null;
        try {
            fr = new FileReader(fileName);
            return readLines(fr);
        } finally {
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * Replaces any existing content rather than appending, using the default charset.
     */
    public static boolean writeTextFile(String fileName, String str) throws Exception {
        FileWriter fw = null;
        try {
            fw = new FileWriter(fileName);
            fw.write(str);
            return true;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static File getExistingFile(String fileName) {
        File fl = new File(fileName);
        if (fl.exists()) {
            return fl;
        } else {
            return null;
        }
    }

    /**
     * Returns -1 for a missing file, otherwise File.lastModified in epoch milliseconds.
     */
    public static long getLastModified(String fileName) {
        File file = getExistingFile(fileName);
        if (file == null) {
            return -1;
        } else {
            return file.lastModified();
        }
    }

    /**
     * Returns -1 for a missing file, so an empty file (0) can be told apart from an absent one.
     */
    public static long getFileSize(String fileName) {
        File file = getExistingFile(fileName);
        if (file == null) {
            return -1;
        } else {
            return file.length();
        }
    }

    /**
     * Same null and empty-list rules as listFileNames, keeping only directory entries by name.
     */
    public static ArrayList listSubdirectories(String parentDir) {
        if (GeneralUtil.isBlank(parentDir)) {
            return null;
        }
        File dir = new File(parentDir);
        if (!dir.isDirectory()) {
            return null;
        }
        ArrayList resList = new ArrayList();
        File[] fileList;
        File fle;
        int i;
        int fileCount = 0;
        fileList = dir.listFiles();
        if (fileList != null) {
            fileCount = fileList.length;
        }
        for (i = 0; i < fileCount; i++) {
            fle = fileList[i];
            if (fle.isDirectory()) {
                resList.add(fle.getName());
            }
        }
        return resList;
    }

    public static ArrayList readLinesFromString(String str) throws Exception {
        StringReader sReader = null;
        try {
            sReader = new StringReader(str);
            return readLines(sReader);
        } finally {
            if (sReader != null) {
                sReader.close();
            }
        }
    }

    private static InputStream openStreamWithTimeout(String url) throws Exception {
        return FileUtil.openUrl(url, connectTimeout);
    }

    /**
     * readStreamText already closes the stream through its reader, so the close in finally also
     * covers the case where opening the reader fails.
     */
    public static StringBuilder readUrlText(String url) throws Exception {
        InputStream iStream = null;
        try {
            iStream = openStreamWithTimeout(url);
            return readStreamText(iStream);
        } finally {
            closeStream(iStream);
        }
    }

    /**
     * The reader is closed first, then the stream, each skipped when null.
     */
    public static ArrayList readUrlLines(String url) throws Exception {
        InputStream iStream = null;
        InputStreamReader ir = null;
        try {
            iStream = openStreamWithTimeout(url);
            ir = newReader(iStream);
            return readLines(ir);
        } finally {
            closeReader(ir);
            closeStream(iStream);
        }
    }

    public static boolean fileExists(String fileName) {
        return getExistingFile(fileName) != null;
    }

    /**
     * Prefix checks are case sensitive, so "HTTP:" is treated as a local path; "file:" names are
     * routed through URL handling as well.
     */
    public static boolean isUrl(String fileName) {
        if (GeneralUtil.isBlank(fileName)) {
            return false;
        }
        return fileName.startsWith("http:") || fileName.startsWith("https:") || fileName.startsWith("file:");
    }

    /**
     * Returns true for any existing path, whether a file or a directory; otherwise creates the
     * full chain of missing parent directories.
     */
    public static boolean makeDirs(String path) throws Exception {
        File dir = new File(path);
        if (dir.exists()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }

    public static InputStream openFileStream(String fileName) throws Exception {
        File file = getExistingFile(fileName);
        if (file == null) {
            throw new Exception("FileName:" + fileName + " is not exists!");
        }
        return new FileInputStream(file);
    }

    /**
     * Chooses URL or local opening from isUrl; a URL is opened without this class's connect
     * timeout.
     */
    public static InputStream openStream2(String fileName) throws Exception {
        if (isUrl(fileName)) {
            return openRemoteStream(fileName);
        } else {
            return openFileStream(fileName);
        }
    }

    /**
     * A blank URL yields null instead of an exception, and readAllBytes in turn returns null for a
     * null stream.
     */
    public static InputStream openRemoteStream(String url) throws Exception {
        if (GeneralUtil.isBlank(url)) {
            return null;
        }
        return new URL(url).openStream();
    }

}
