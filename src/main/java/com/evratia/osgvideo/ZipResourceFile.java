/*
 * Maps the entries of a zip file to their byte ranges once, at construction, by reading the end
 * record, then every central directory record, then each entry's local header. The file is closed
 * afterwards. Each call to getAssetFileDescriptor reopens the file by path, read-only, and returns
 * a descriptor limited to one entry's offset and length. Only uncompressed entries can be handed
 * out, because the descriptor exposes raw bytes.
 */
package com.evratia.osgvideo;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * An expansion (OBB) zip whose assets are read in place: an entry stored uncompressed is handed
 * out as a file descriptor over its bytes inside the zip, which MediaPlayer can play.
 */
public class ZipResourceFile
{
    private static final int LOCAL_HEADER_SIGNATURE = 0x04034b50;
    private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;
    private static final int END_SIGNATURE = 0x06054b50;
    /**
     * Fixed sizes of the local header, the central header and the end record, not counting their
     * variable name, extra and comment fields.
     */
    private static final int LOCAL_HEADER_LENGTH = 30;
    private static final int CENTRAL_HEADER_LENGTH = 46;
    private static final int END_LENGTH = 22;

    private final File m_file;
    /**
     * Keyed by entry name decoded as UTF-8. A duplicate name keeps the entry read last.
     */
    private final HashMap<String, Entry> m_entries = new HashMap<String, Entry>();

    /**
     * Where an entry's data lies in the zip, and how it is stored.
     */
    private static class Entry
    {
        /**
         * The compression method as stored in the central header. Only ZipEntry.STORED (0) can be
         * served.
         */
        int method;
        /**
         * Absolute position in the file of the entry's first data byte.
         */
        long dataOffset;
        /**
         * The compressed size. For a stored entry this equals the data length.
         */
        long length;
    }

    /**
     * Reads the zip's central directory.
     *
     * @throws IOException when the file cannot be read or is not a zip
     */
    public ZipResourceFile(String zipFileName) throws IOException
    {
        m_file = new File(zipFileName);
        // Closed in the finally block even when parsing throws. Later descriptors reopen the file
        // from m_file.
        RandomAccessFile raf = new RandomAccessFile(m_file, "r");
        try
        {
            readCentralDirectory(raf);
        }
        finally
        {
            raf.close();
        }
    }

    /**
     * @return a descriptor over the entry's bytes, or null when the entry is missing or compressed
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        Entry entry = m_entries.get(assetPath);
        // A compressed entry is refused with null rather than an exception, just like a missing
        // one.
        if (entry == null || entry.method != ZipEntry.STORED)
            return null;
        try
        {
            // Every call opens a fresh descriptor. The returned AssetFileDescriptor holds it open
            // until the caller closes it.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(m_file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.dataOffset, entry.length);
        }
        catch (FileNotFoundException e)
        {
            Log.e("OSGVideo", "Cannot open expansion file " + m_file + ": " + e.getMessage());
            return null;
        }
    }

    private void readCentralDirectory(RandomAccessFile raf) throws IOException
    {
        // The end record sits at the end of the file, before a comment of up to 64 KB.
        long fileLength = raf.length();
        // A file shorter than one end record cannot contain one.
        if (fileLength < END_LENGTH)
            throw new ZipException("Not a zip file: " + m_file);
        long endOffset = -1;
        // The end record can be followed by a comment of up to 0xFFFF bytes. For a 100,000-byte
        // file the scan runs from 99,978 down to 34,443; for a small file it runs down to 0.
        long stop = Math.max(0, fileLength - END_LENGTH - 0xFFFF);
        // Scanning backwards finds the signature closest to the end first.
        for (long pos = fileLength - END_LENGTH; pos >= stop; pos--)
        {
            raf.seek(pos);
            if (readInt(raf) == END_SIGNATURE)
            {
                endOffset = pos;
                break;
            }
        }
        if (endOffset < 0)
            throw new ZipException("Not a zip file: " + m_file);

        // In the end record, offset 10 holds the total entry count, and the directory offset
        // follows at 16 once the 4-byte directory size is skipped.
        raf.seek(endOffset + 10);
        int entryCount = readShort(raf);
        raf.skipBytes(4);
        // Masked so the 32-bit offset is read as unsigned and never turns negative.
        long directoryOffset = readInt(raf) & 0xFFFFFFFFL;

        long pos = directoryOffset;
        for (int i = 0; i < entryCount; i++)
        {
            raf.seek(pos);
            // Fields are read at fixed offsets in the central header: method at 10, compressed
            // size at 20, the three lengths at 28, 30 and 32, the local header offset at 42, and
            // the name at 46.
            if (readInt(raf) != CENTRAL_HEADER_SIGNATURE)
                throw new ZipException("Bad central directory in " + m_file);
            raf.seek(pos + 10);
            int method = readShort(raf);
            raf.seek(pos + 20);
            long compressedSize = readInt(raf) & 0xFFFFFFFFL;
            raf.seek(pos + 28);
            int nameLength = readShort(raf);
            int extraLength = readShort(raf);
            int commentLength = readShort(raf);
            raf.seek(pos + 42);
            long localHeaderOffset = readInt(raf) & 0xFFFFFFFFL;
            byte[] name = new byte[nameLength];
            raf.seek(pos + CENTRAL_HEADER_LENGTH);
            raf.readFully(name);

            // The data follows the local header, whose extra field may differ from the central one.
            raf.seek(localHeaderOffset);
            if (readInt(raf) != LOCAL_HEADER_SIGNATURE)
                throw new ZipException("Bad local header in " + m_file);
            raf.seek(localHeaderOffset + 26);
            int localNameLength = readShort(raf);
            int localExtraLength = readShort(raf);

            Entry entry = new Entry();
            entry.method = method;
            // Example: a local header at 1000 with a 9-byte name and a 4-byte extra field puts the
            // data at 1000 + 30 + 9 + 4 = 1043.
            entry.dataOffset = localHeaderOffset + LOCAL_HEADER_LENGTH + localNameLength + localExtraLength;
            entry.length = compressedSize;
            m_entries.put(new String(name, "UTF-8"), entry);

            // Steps to the next record. For example, a 9-byte name with no extra field and no
            // comment moves 55 bytes.
            pos += CENTRAL_HEADER_LENGTH + nameLength + extraLength + commentLength;
        }
    }

    /**
     * Zip numbers are little-endian; RandomAccessFile reads big-endian.
     */
    private static int readInt(RandomAccessFile raf) throws IOException
    {
        // Swapping the bytes turns the big-endian read into the zip's little-endian value.
        return Integer.reverseBytes(raf.readInt());
    }

    private static int readShort(RandomAccessFile raf) throws IOException
    {
        // The mask keeps the result in 0..65535, so a count such as 40,000 does not come out
        // negative.
        return Short.reverseBytes(raf.readShort()) & 0xFFFF;
    }
}
