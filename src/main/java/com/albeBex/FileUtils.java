/*
 * Writes and deletes files on external storage. It builds CSV text from a table of strings, saves
 * text or a stream to a file, and removes folder contents. createCsv first checks the table with
 * isDataOK and picks a field separator that cannot clash with the locale's decimal separator.
 * createFile then writes the resulting StringBuilder in an encoding chosen by language.
 * writeInputStreamToFile copies a stream into a file, optionally passing each buffer through a
 * DecryptionMethod, and deletes the file again if writing or closing fails.
 */
package com.albeBex;

import android.os.Environment;

import com.albeBex.decryption.DecryptionMethod;
import com.talvatra.einsteindesktop.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FileUtils {
    @SuppressWarnings("unused")
    private static String TAG = FileUtils.class.getSimpleName();

    /**
     * Returns true only when storage is mounted and the root directory allows every requested
     * access; passing false for both only checks the mount state.
     */
    public boolean checkThatSdCardOk(boolean needToWrite, boolean needToRead) {
        boolean ok = true;
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false; // not available
        }
        File rootDir = Environment.getExternalStorageDirectory();
        if (needToWrite && !rootDir.canWrite()) return false;
        if (needToRead && !rootDir.canRead()) return false;
        return ok;
    }

    /**
     * Returns null when any argument is null, or when csvDirectory does not contain the external
     * storage root path as a substring.
     */
    public static File createFile(StringBuilder sb, String fileName, String csvDirectory) {
        if (sb == null || fileName == null || csvDirectory == null)
            return null;
        if (!csvDirectory.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
            return null;
        File myFile = new File(csvDirectory, fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(myFile);
            BufferedWriter output;
            // Russian-language output is written as UTF-16 and everything else as UTF-8.
            if (Utils.isLangRussian()) {
                output = new BufferedWriter(
                        new OutputStreamWriter(fileOutputStream, "UTF-16"));
            } else {
                output = new BufferedWriter(
                        new OutputStreamWriter(fileOutputStream, "UTF-8"));
            }

            output.write(sb.toString());
            output.flush();
            output.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return myFile;
    }

    /**
     * generate the csv
     */
    public static StringBuilder createCsv(String[][] arrAnswers, String[] colHeaders) {
        // isDataOK rejects a null table or header, and any row whose length differs from the
        // header's.
        if (!isDataOK(arrAnswers, colHeaders))
            return null;

        char fieldSep = chooseSeperator();
        String rowSep = "\r\n";
        StringBuilder sb = new StringBuilder();
        String fSep = Character.toString(fieldSep);
        // Each row separator is followed by a field separator and each field by a field separator.
        // With headers {a,b}, one row {1,2} and a comma separator, the text is
        // "\r\n,a,b,\r\n,1,2,\r\n,", starting with an empty line.
        String rSep = rowSep + Character.toString(fieldSep);

        if (arrAnswers == null)
            return null;

        sb.append(rSep);
        int i = 0;
        for (i = 0; i < colHeaders.length; i++) {
            sb.append(colHeaders[i]);
            sb.append(fSep);
        }
        sb.append(rSep);
        for (i = 0; i < arrAnswers.length; i++) {
            for (int j = 0; j < colHeaders.length; j++) {
                sb.append(arrAnswers[i][j]);
                sb.append(fSep);
            }
            sb.append(rSep);
        }
        return sb;
    }

    public static void deleteContentFromFolder(String folder) {
        File dir = new File(folder);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                // pass each path as a single argument so spaces can't split it
                String[] deleteCmd = new String[files.length + 2];
                // Builds the argument array "rm -r path1 path2 ..." with one entry per directory
                // entry, so subfolders are removed along with their contents.
                deleteCmd[0] = "rm";
                deleteCmd[1] = "-r";
                for (int i = 0; i < files.length; i++) {
                    deleteCmd[i + 2] = files[i].getAbsolutePath();
                }
                Runtime runtime = Runtime.getRuntime();
                try {
                    // exec starts the rm process and returns without waiting for it, so the entries
                    // may still exist when this method returns.
                    runtime.exec(deleteCmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * choose the field seperator according to the selected locale, (comma or semicolon).
     */
    private static char chooseSeperator() {
        // DecimalFormat with no arguments uses the default locale, so the result follows the
        // device language.
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char ds = symbols.getDecimalSeparator();
        // the default seperator is a comma, however if it is also the decimal sep, choose a semicolon instead.
        char fs = ',';
        // For example, in a locale that writes 3,5 the comma is the decimal separator, so fields
        // are split with ';' instead.
        if (',' == ds)
            fs = ';';
        return fs;
    }

    /**
     * return if all the results rows have the same length
     * as the header array.
     */
    public static boolean isDataOK(String[][] data, String[] header) {
        if (data == null || header == null)
            return false;

        // An empty data array has no rows to reject and passes.
        for (String[] strings : data) {
            if (strings.length != header.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the written file, or null when the stream is null or when writing or closing fails;
     * in the failure case the partial file is deleted.
     */
    public static File writeInputStreamToFile(InputStream is, String filePathWithPanelID, String fileName, DecryptionMethod m) {
        boolean success = false;

        // Appends a separator when it is missing so fileName is joined as a child path, e.g.
        // "/data/x" and "f.bin" become "/data/x/f.bin".
        if (!filePathWithPanelID.endsWith(File.separator)) {
            filePathWithPanelID = filePathWithPanelID + File.separator;
        }

        File fOut = null;
        FileOutputStream oStream = null;
        if (is == null) {
            return null;
        }

        final int BUFF_SIZE = 4096;
        final byte fileBuffer[] = new byte[BUFF_SIZE];
        fOut = new File(filePathWithPanelID + fileName);
        int size = 0;

        //create directory tree
        fOut.getParentFile().mkdirs();

        boolean written = false;
        try {
            oStream = new FileOutputStream(fOut);
            // With no DecryptionMethod the bytes are copied unchanged.
            DecryptionMethod.EnDecryptionMethod method = DecryptionMethod.EnDecryptionMethod.noDecryption;
            if (m != null) {
                method = m.getDecryptionMethod();
            }

            switch (method) {
                case noDecryption: {
                    // read returns -1 at end of stream and never 0 with a non-empty buffer, so the
                    // loop ends only at end of stream or on an exception.
                    while ((size = is.read(fileBuffer)) > 0) {
                        oStream.write(fileBuffer, 0, size);
                    }
                }
                break;
                case XorRotation: {
                    while ((size = is.read(fileBuffer)) > 0) {
                        // Bytes are decrypted in place in the shared buffer, only over the first
                        // size bytes just read, and then written.
                        m.decrypt(fileBuffer, 0, size);
                        oStream.write(fileBuffer, 0, size);
                    }
                }
                break;
            }

            // Reached only when the copy loop finished without an IOException.
            written = true;
        } catch (FileNotFoundException e) {
            System.out.println("File not found" + e);
        } catch (IOException ioe) {
            System.out.println("Exception while writing file " + ioe);
        } finally {
            // close the streams using close method
            try {
                if (oStream != null) {
                    oStream.flush();
                    oStream.close();
                    // success becomes true only if the copy completed and flushing and closing
                    // also succeeded.
                    success = written;
                }

            } catch (IOException ioe) {
                System.out.println("Error while closing stream: " + ioe);
            }

        }

        // Any failure removes the possibly partial file, and the method returns null.
        if (!success) {
            if (fOut != null) {
                fOut.delete();
                fOut = null;
            }
        }

        return fOut;
    }

    /**
     * Deletes children before their parent, because File.delete removes a directory only once it
     * is empty.
     */
    public static void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }

}
