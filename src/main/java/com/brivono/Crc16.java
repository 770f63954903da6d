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
        // The table is rebuilt on every call. Entry i is i shifted through eight MSB-first steps
        // with 0x1021. For example, i = 1 moves to 0x8000 after seven shifts, then gives 0x10000 &
        // 0xFFFF ^ 0x1021 = 0x1021.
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
            // Stops once length bytes are consumed; a length of 0 returns 0.
            if ((count--) == 0)
            {
                break;
            }
            else
            {
                if (data[i] == '$')
                {

                    char[] tmp = new char[31];
                    char[] tmp2 = new char[31];
                    tmp2[30] = '\0';
                    "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$".getChars(0, 30, tmp2, 0);
                    for (int k = 0; k < 30; k++)
                    {
                        tmp[k] = (char) (data[i + k] & 0xFF);
                    }
                    tmp[30] = '\0';
                    if (!Arrays.equals(tmp, tmp2))
                    {
                        i = i + 150;
                        count = count - 150;
                    }
                }
            }

            // Reads w_crc as unsigned 32-bit. It is never masked to 16 bits, so upper bits build
            // up, but only bits 8–15 feed the table index.
            long w_crc1 = w_crc >= 0 ? w_crc : w_crc + 0xFFFFFFFFL + 1;
            w_crc = (w_crc << 8) ^ (int) crc16Table[((((int) ((w_crc1 / 256) & 0xFF) ^ data[i])) & 255)];

            i = i + 1;
        } while (true);

        // The same unsigned view as above. The only shown caller keeps just the low 8 bits.
        long w_CrcFromFile = (w_crc >= 0 ? (long) w_crc : w_crc + 0xFFFFFFFFL + 1);
        return w_CrcFromFile;
    }
}
