/*
 * Reads an Intel HEX image and returns its data records as text chunks of hex bytes. parseFile
 * reads the whole stream into one byte array and gives it to an inner record reader. The reader
 * moves a single fileIndex cursor through the array, one record per call. Data records are
 * collected from the first one at address 0 onward, and their bytes are grouped into strings of at
 * least lengthOfString bytes each. A malformed record makes the whole result null.
 */
package com.talvatra.lab_mate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class DfuUpdate_hexParser {

    private static final byte ASCII_COLON = 58;
    private static DfuUpdate_hexParser m_instance;
    /**
     * Holds the fields of the current record and the read cursor; every parse call overwrites the
     * fields, so they describe only the latest record.
     */
    private class hexFileProperties {

        byte recordType;
        byte byteCount;
        byte checkSum;
        byte[] bytes;
        int fileIndex = 0;
        int address;
        String Data;
        byte currentByte;

        static final int EOF = -1;
        static final int PARSE_FAILED = -2;
        static final int HAS_MORE_DATA = 0;

        /**
         * Reads one record: ':', then the byte count, the 16-bit address, the type, the data bytes
         * and the checksum. Returns EOF once the buffer is used up, and PARSE_FAILED if a record
         * does not start with ':' or its checksum does not match.
         */
        int parseNextLine() {

            // End of data is detected only at a record boundary, and each record is read as if it
            // were complete.
            if (fileIndex >= bytes.length) {
                return EOF;
            }
            currentByte = bytes[fileIndex++];
            if (currentByte != ASCII_COLON) {
                return PARSE_FAILED;
            }

            byteCount = getNextHexDuo();

            address = getNextHexDuo();
            int sum = byteCount + address;
            address = (address << 8) + getNextHexDuo();


            recordType = getNextHexDuo();
            sum += address + recordType;

            StringBuilder stringBuilder = new StringBuilder();


            // Each data byte is added to the running sum and appended as its hex text followed by
            // one space.
            for (int i = 0; i < byteCount; i++) {
                byte next = getNextHexDuo();
                sum += next;
                stringBuilder.append(Utils.byteToHex(next));
                stringBuilder.append(" ");
            }

            Data = stringBuilder.toString();
            checkSum = getNextHexDuo();
            // Only the low 8 bits of sum plus checksum are checked; for example, a sum of 0x1F4
            // needs checksum 0x0C, since 0x200 & 0xFF is 0.
            if (((sum + checkSum) & 0xFF) != 0) {
                return PARSE_FAILED;
            }

            // Abandon 0x0D 0x0A bytes
            fileIndex += 2;

            return HAS_MORE_DATA;
        }

        byte getNextHexDuo() {

            // Two ASCII characters make one byte, as high nibble times 16 plus low nibble; for
            // example, "3A" gives 3*16 + 10 = 58.
            int highNibble = charToHex(bytes[fileIndex++]) * 16;
            int lowNibble = charToHex(bytes[fileIndex++]);

            return (byte) (highNibble + lowNibble);
        }

        /**
         * Accepts the digits '0'-'9' and the letters 'a'-'f' and 'A'-'F' in either case, and
         * returns -1 for any other character.
         */
        int charToHex(byte charAsHex) {
            if ((charAsHex >= 48) && (charAsHex <= 57)) {
                return charAsHex - 48;
            }
            if ((charAsHex >= 97) && (charAsHex <= 102)) {
                return (charAsHex - 97) + 10;
            }
            if ((charAsHex >= 65) && (charAsHex <= 70)) {
                return (charAsHex - 65) + 10;
            }
            return -1;
        }
    }

    private DfuUpdate_hexParser() {

    }

    static DfuUpdate_hexParser getInstance() {
        if (m_instance == null) {
            m_instance = new DfuUpdate_hexParser();
        }
        return m_instance;

    }

    ArrayList<String> parseFile(InputStream fileAsStringReader, int lengthOfString) {

        byte[] buffer;
        ArrayList<String> parsedData = new ArrayList<>();

        ArrayList<String> currData = new ArrayList<>();
        try {
            // The buffer is sized by available() and filled with a single read call.
            buffer = new byte[fileAsStringReader.available()];
            fileAsStringReader.read(buffer);

            hexFileProperties hexFile = new hexFileProperties();
            hexFile.bytes = buffer;
            boolean inData = false;
            int currDataLength = 0;
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {

                int hasMoreData = hexFile.parseNextLine();
                if (hasMoreData == hexFileProperties.HAS_MORE_DATA) {
                    if (hexFile.recordType == 0x00) {

                        // Start storing only once a data record at address 0
                        // has been reached
                        if (!inData) {
                            // Once a data record at address 0 has been seen, inData stays true, so
                            // every later data record is kept whatever its address.
                            inData = (hexFile.address == 0);

                        }

                        if (inData) {
                            currDataLength = currDataLength + hexFile.byteCount;
                            currData.add(hexFile.Data);

                            // For example, with lengthOfString 32, two 16-byte records reach 32
                            // and are joined into one entry, and the trailing space of the last
                            // record is cut off first.
                            if (currDataLength >=  lengthOfString) {

                                String strToChange = currData.get(currData.size() - 1);
                                currData.set(currData.size() - 1, strToChange.substring(0, strToChange.length() - 1));

                                stringBuilder = new StringBuilder();
                                for (String str : currData) {
                                    stringBuilder.append(str);
                                }
                                parsedData.add(stringBuilder.toString());
                                currData.clear();
                                currDataLength = 0;

                            }
                        }

                    }
                    // Records of any other type are read and checked but not stored.
                    continue;
                }
                if (hasMoreData == hexFileProperties.EOF) {

                    // The leftover lines are added as a last entry when any remain.
                    if (!currData.isEmpty()) {
                        StringBuilder stringBuilder2 = new StringBuilder();
                        for (String str : currData) {
                            stringBuilder2.append(str);
                        }
                        parsedData.add(stringBuilder2.toString());
                    }
                    return parsedData;
                }else
                    return null;
            }

        } catch (IOException e) {
            e.printStackTrace();

        }
        // Reached only when reading throws IOException, and then returns the chunks built so far,
        // which is an empty list.
        return parsedData;
    }

}
