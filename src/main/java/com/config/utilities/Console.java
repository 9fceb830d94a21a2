/*
 * Prints a byte array as a hex dump between two rules of 49 equals signs. Each row holds 16 bytes
 * with a wider gap after the eighth, and a blank line follows every 16 rows.
 */
package com.config.utilities;

class Console {

    public static void writeBytesAsHexadecimal(byte[] bytes) {

        final int LEN = 16;
        int length = bytes.length;
        // For example, 20 bytes give two rows, the second holding 4 bytes.
        int lines = (int) Math.ceil((double) length / LEN);
        String eol = "";

        for (int i = 0; i < (LEN * 3) + 1; i++)
            eol += "=";

        System.out.println(eol);

        for (int i = 0; i < lines; i++) {

            if (i > 0 && i % LEN == 0)
                System.out.println();

            // the last line is full when the length is a multiple of LEN
            int len = i < (lines - 1) || length % LEN == 0 ? LEN : length % LEN;

            for (int j = 0; j < len; j++) {

                if (j > 0 && j % 8 == 0)
                    System.out.print("  ");

                // Masking with 0xFF turns negative bytes into 0 to ff before padding to two
                // digits.
                String hex = Integer.toHexString(0xFF & bytes[(i * LEN) + j]);

                if (hex.length() < 2)
                    hex = "0" + hex;

                hex += " ";

                System.out.print(hex);
            }

            System.out.println();
        }

        System.out.println(eol);
    }

}
