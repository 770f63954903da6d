/*
 * Computes a table-driven CRC with polynomial 0x1021 over the first length bytes, rebuilding its
 * 256-entry table on each call. getUniqueId keeps only the low byte of the result.
 */
package com.brivono;

import java.util.Arrays;

/**
 * CRC-16 checksum (polynomial 0x1021).
 */

final class Crc16
{
    /**
     * Computes the checksum over the first length bytes of data.
     */
    static long checksum(byte[] data, int length)
    {
        int[] crc16Table = new int[256];
        for (int i = 0; i < 256; i++)
        {
            int crc = i << 8;
            for (int j = 0; j < 8; j++)
            {
                if ((crc & 0x8000) != 0)
                {
                    crc = (crc << 1 & 0xFFFF) ^ 0x1021;
                }
                else
                {
                    crc = crc << 1 & 0xFFFF;
                }
            }
            crc16Table[i] = crc;
        }
        int w_crc = 0;
        int count = length;
        int i = 0;
        do
        {
            // The loop folds exactly length bytes, because count reaches zero after length passes;
            // a length of 0 returns 0.
            if ((count--) == 0)
            {
                break;
            }
            else
            {
                if (data[i] == '$')
                {

                    char[] block = new char[31];
                    char[] marker = new char[31];
                    marker[30] = '\0';
                    "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$".getChars(0, 30, marker, 0);
                    for (int k = 0; k < 30; k++)
                    {
                        block[k] = (char) (data[i + k] & 0xFF);
                    }
                    block[30] = '\0';
                    if (!Arrays.equals(block, marker))
                    {
                        // A '$' that does not start thirty '$' bytes moves both the index and the
                        // count on by 150, so the byte 150 places further on is folded in its
                        // place.
                        i = i + 150;
                        count = count - 150;
                    }
                }
            }

            long unsignedCrc = w_crc >= 0 ? w_crc : w_crc + 0xFFFFFFFFL + 1;
            // Bits 8-15 of the running value are XORed with the byte and masked to 0-255, which
            // also removes sign extension from negative bytes, to pick the table entry. w_crc
            // itself is never masked, so only its low 16 bits follow the CRC.
            w_crc = (w_crc << 8) ^ crc16Table[((((int) ((unsignedCrc / 256) & 0xFF) ^ data[i])) & 255)];

            i = i + 1;
        } while (true);

        return (w_crc >= 0 ? (long) w_crc : w_crc + 0xFFFFFFFFL + 1);
    }
}
