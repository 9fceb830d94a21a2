package com.config.utilities;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib-deflated data, such as the OpenVPN profiles sent by the API.
 */
public class Compressor {

    /**
     * Corrupt, truncated or dictionary-bound data throws IllegalArgumentException, so callers need
     * no checked exception.
     */
    public byte[] decompress(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);

        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[4096];

        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);

                // No output and more input wanted means the stream ended early.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new IllegalArgumentException("Incomplete compressed data");

                output.write(buffer, 0, count);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Invalid compressed data", e);
        } finally {
            inflater.end();
        }

        return output.toByteArray();
    }
}
