/*
 * Static helpers that read text lines and byte arrays from local files, URLs and streams, write
 * text files, and rename, delete, list and create files and directories. Text reads end in
 * readLines. Byte reads end in readStreamBytes or readFileBytes, and readUrlBytes chooses between
 * URL and file by the prefix test in isUrl. Byte reads accept a size limit that is switched off
 * when toIntOrZero gives zero or less. They also turn an OutOfMemoryError into an Exception that
 * reports the megabytes read so far.
 */
package midavia.common;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * SSQL dosya/stream işlemleri.
 */
public class FileUtils {

    private static final int CONNECT_TIMEOUT_MS = 30000;
    /**
     * Read chunk of 65,536 bytes. readStreamBytes checks its limit only after each chunk, so it
     * can buffer up to this many bytes past the limit before it throws.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    // ========== DOSYA/STREAM OKUMA/YAZMA ==========

    @SneakyThrows
    private static ArrayList readLines(Reader reader) {
        // Returns a new list of lines without their terminators, and an empty list for an empty
        // source. Closing the BufferedReader in finally also closes the reader passed in.
        BufferedReader bufferedReader = null;
        String currentLine;
        ArrayList lines;
        try {
            bufferedReader = new BufferedReader(reader);
            lines = new ArrayList();
            while ((currentLine = bufferedReader.readLine()) != null) {
                lines.add(currentLine);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
        }
        return lines;
    }

    /**
     * Reads with the platform default charset. A missing file throws FileNotFoundException without
     * it being declared, because SneakyThrows lifts the checked-exception rule.
     */
    @SneakyThrows
    protected static ArrayList readFileLines(String path) {
        ArrayList result = null;
        FileReader reader = null;
        try {
            reader = new FileReader(path);
            result = readLines(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * The path goes to java.net.URL, so it needs a scheme such as file: or http:. Opening uses the
     * 30 second connect timeout, and reading uses the default charset. The finally block also
     * frees the stream when createReader fails.
     */
    protected static ArrayList readResourceLines(String path) {
        InputStream stream = openUrl(path);
        InputStreamReader reader = null;
        try {
            reader = createReader(stream);
            return readLines(reader);
        } finally {
            closeReader(reader);
            closeStream(stream);
        }
    }

    private static InputStream openUrl(String urlText) {
        return openUrlConnection(urlText, CONNECT_TIMEOUT_MS);
    }

    /**
     * Only the connect phase is bounded by timeoutMs. No read timeout is set, so a server that
     * stalls after connecting leaves reads blocked indefinitely.
     */
    @SneakyThrows
    private static InputStream openUrlConnection(String urlText, int timeoutMs) {
        InputStream result = null;
        try {
            URL url = new URL(urlText);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.connect();
            result = connection.getInputStream();
        } catch (Exception ex) {
            throw ex;
        }
        return result;
    }

    /**
     * Opens with URL.openStream, so no connect timeout applies here. readStreamBytes enforces the
     * limit on the bytes actually received and closes the stream.
     */
    private static byte[] downloadBytes(String urlText, Integer maxSizeBytes) throws Exception {
        byte[] result;
        URL url = new URL(urlText);
        InputStream stream = url.openStream();
        result = readStreamBytes(stream, maxSizeBytes);
        return result;
    }

    private static InputStreamReader createReader(InputStream stream) {
        try {
            return new InputStreamReader(stream);
        } catch (Exception ex) {
            throw ex;
        }
    }

    protected static boolean isUrl(String path) {
        boolean result;
        if (CommonUtils.isNullOrEmpty(path)) {
            result = false;
        } else if (path.startsWith("http:")
                || path.startsWith("https:")
                || path.startsWith("file:")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Always closes a non-null inputStream, so the caller must not reuse it; a null stream returns
     * null. Take maxSizeBytes 100,000 with full 65,536-byte reads: the second read raises the
     * total to 131,072 and throws IOException. The out-of-memory message uses the byte count after
     * the last completed chunk, so 10,485,760 bytes is 10.0 MB before roundMoney.
     */
    public static byte[] readStreamBytes(InputStream inputStream, Integer maxSizeBytes) throws Exception {
        byte[] result = null;
        ByteArrayOutputStream outputStream = null;
        int totalBytes = 0;
        if (inputStream != null) {
            int maxSize = CommonUtils.toIntOrZero(maxSizeBytes);
            try {
                outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes = outputStream.size();
                    if (maxSize > 0 && totalBytes > maxSize) {
                        throw new IOException(
                                "InputStream is too big! Maximum size can be " + maxSizeBytes + " bytes!");
                    }
                }
                result = outputStream.toByteArray();
            } catch (OutOfMemoryError ex) {
                double memoryCrashSizeMB = totalBytes / (1024.0 * 1024.0);
                throw new Exception(
                        CommonUtils.resourceText("OutOfMemoryError")
                                + "(DrvInputStreamAsBytes):"
                                + CommonUtils.nullToEmpty(ex.getMessage())
                                + ", MemoryCrashSize:"
                                + CommonUtils.roundMoney(memoryCrashSizeMB)
                                + "MBytes");
            } catch (Exception ex) {
                throw ex;
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Text that is not a URL is read as a local file, which throws if nothing exists there. Both
     * branches apply maxSizeBytes.
     */
    public static byte[] readUrlBytes(String pathOrUrl, Integer maxSizeBytes) throws Exception {
        byte[] result;
        if (isUrl(pathOrUrl)) {
            result = downloadBytes(pathOrUrl, maxSizeBytes);
        } else {
            result = readFileBytes(pathOrUrl, maxSizeBytes);
        }
        return result;
    }

    // ========== UYGULAMA STORAGE ==========

    public static String getAppStorageDir() {
        // A set appStorageRootDir system property, even an empty one, takes precedence over the
        // Android external storage directory.
        String appStorageRootDir = System.getProperty("appStorageRootDir");
        String result;
        if (appStorageRootDir != null) {
            result = appStorageRootDir;
        } else {
            result = Environment.getExternalStorageDirectory().getPath();
        }
        return result;
    }

    // ========== DOSYA SİSTEMİ / YARDIMCI ==========

    public static boolean writeFile(String fileName, String text) throws IOException {
        // Overwrites any existing content using the default charset. Every exception is rethrown,
        // so the method returns true or throws, never false.
        boolean success = false;
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(fileName);
            fileWriter.write(text);
            success = true;
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fileWriter != null) {
                fileWriter.close();
            }
        }
        return success;
    }

    public static boolean renameFile(String fileName, String newName) {
        // Never overwrites. It returns false without any change when the source is missing or the
        // target exists; otherwise it returns the result of File.renameTo.
        boolean success = false;
        File file = getExistingFile(fileName);
        if (file != null) {
            File newFile = new File(newName);
            if (!newFile.exists()) {
                success = file.renameTo(newFile);
            }
        }
        return success;
    }

    /**
     * Checks the file length against the limit before opening the file. It then fills an array of
     * exactly that length in reads of at most 64 KB, so a 150,000-byte file asks for 65,536,
     * 65,536 and 18,928 bytes. A read that returns nothing ends the loop early and leaves the rest
     * of the array zero.
     */
    private static byte[] readFileBytes(String fileName, Integer maxSizeBytes) throws Exception {
        byte[] result = null;
        FileInputStream fileInputStream = null;
        int totalBytes = 0;
        File file = getExistingFile(fileName);
        if (file == null) {
            throw new Exception("FileName:" + fileName + " is not exists!");
        }
        int maxSize = CommonUtils.toIntOrZero(maxSizeBytes);
        long fileLength = file.length();
        if (maxSize > 0 && fileLength > maxSize) {
            throw new Exception(
                    "FileName:" + fileName + " is too big! Maximum size can be " + maxSize + " bytes!");
        }
        try {
            fileInputStream = new FileInputStream(file);
            int len = (int) fileLength;
            result = new byte[len];
            int offset = 0;
            while (offset < len) {
                int want = len - offset;
                if (want > BUFFER_SIZE) {
                    want = BUFFER_SIZE;
                } else if (want <= 0) {
                    break;
                }
                int n = fileInputStream.read(result, offset, want);
                if (n <= 0) {
                    break;
                }
                offset += n;
                totalBytes = offset;
            }
        } catch (OutOfMemoryError ex) {
            double memoryCrashSizeMB = totalBytes / (1024.0 * 1024.0);
            throw new Exception(
                    CommonUtils.resourceText("OutOfMemoryError")
                            + "(FileBinaryAsBytes):"
                            + CommonUtils.nullToEmpty(ex.getMessage())
                            + ", MemoryCrashSize:"
                            + CommonUtils.roundMoney(memoryCrashSizeMB)
                            + "MBytes");
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    @SneakyThrows
    private static void closeStream(InputStream stream) {
        if (stream != null) {
            stream.close();
        }
    }

    @SneakyThrows
    private static void closeReader(InputStreamReader reader) {
        if (reader != null) {
            reader.close();
        }
    }

    /**
     * A directory also counts as existing. Returning null for a missing path lets callers report
     * false or -1 instead of failing.
     */
    public static File getExistingFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    /**
     * Returns true if either rename works. The retry converts both names, so a plainly named
     * source is never paired with a converted target.
     */
    public static boolean moveFile(String srcFile, String destFile) {
        boolean result = renameFile(srcFile, destFile);
        // ilk deneme olmazsa dönüştürülmüş adlarla tekrar denenir
        if (!result) {
            result = renameFile(CommonUtils.fileTypeCodeOf(srcFile), CommonUtils.fileTypeCodeOf(destFile));
        }
        return result;
    }

    /**
     * Returns the bare names of regular files directly inside the directory that pass
     * CommonUtils.hasExtension; subfolders are not searched. Null means an empty path or a path
     * that is not a directory, while a listFiles failure gives an empty list. The order is
     * whatever listFiles returns.
     */
    public static ArrayList listFileNames(String directoryPath, String extensionPattern) {
        if (CommonUtils.isNullOrEmpty(directoryPath)) {
            return null;
        }
        File dir = new File(directoryPath);
        if (!dir.isDirectory()) {
            return null;
        }
        ArrayList names = new ArrayList();
        File[] children = dir.listFiles();
        int count = children == null ? 0 : children.length;
        for (int index = 0; index < count; index++) {
            File file = children[index];
            if (file.isFile()) {
                String fileName = file.getName();
                if (CommonUtils.hasExtension(fileName, extensionPattern)) {
                    names.add(fileName);
                }
            }
        }
        return names;
    }

    public static boolean fileExists(String fileName) {
        return getExistingFile(fileName) != null;
    }

    /**
     * True when the path already exists, even as a regular file. Otherwise mkdirs also creates any
     * missing parent directories.
     */
    public static boolean makeDirs(String folder) {
        boolean success = false;
        File file = new File(folder);
        if (file.exists()) {
            success = true;
        } else {
            success = file.mkdirs();
        }
        return success;
    }

    /**
     * File.delete removes a directory only when it is empty.
     */
    public static boolean deleteFile(String fieName) {
        boolean success = false;
        File file = getExistingFile(fieName);
        if (file != null) {
            success = file.delete();
        }
        return success;
    }

    /** The file exists under its name or under the converted name that the data files are written to. */
    public static boolean fileVariantExists(String fileName) {
        return fileExists(fileName) || fileExists(CommonUtils.fileTypeCodeOf(fileName));
    }

    /**
     * Stops after the first successful delete, so when the plain name is removed, a file under the
     * converted name stays.
     */
    public static boolean deleteFileVariant(String fileName) {
        boolean result = deleteFile(fileName);
        // ilk deneme olmazsa dönüştürülmüş adla tekrar denenir
        if (!result) {
            result = deleteFile(CommonUtils.fileTypeCodeOf(fileName));
        }
        return result;
    }

    /**
     * -1 marks a missing file, while File.lastModified itself gives 0 when it cannot read the
     * time.
     */
    public static long lastModified(String fileName) {
        long result;
        File file = getExistingFile(fileName);
        if (file == null) {
            result = -1;
        } else {
            result = file.lastModified();
        }
        return result;
    }

}
