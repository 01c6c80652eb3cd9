/*
 * Reads an input stream to its end into memory and decodes all the bytes as one string in the
 * given charset. Both the buffered input wrapper and the output buffer are closed afterwards.
 */
package com.ixrefen.flutter.plugin.tracker

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset

class IOUtils {

    companion object {
        @JvmStatic
        fun toString(inputStream: InputStream, charset: Charset): String? {
            val ins = BufferedInputStream(inputStream)
            val baos = ByteArrayOutputStream()
            val outs = BufferedOutputStream(baos)
            var len: Int
            val bytes = ByteArray(8192)
            return try {
                // The read returns -1 at end of stream, which ends the loop; each chunk holds at
                // most 8192 bytes and only the first len bytes are copied.
                while (ins.read(bytes).also { len = it } > 0) {
                    outs.write(bytes, 0, len)
                }
                // The flush is needed before toByteArray, or bytes still held in the
                // BufferedOutputStream would be missing from the decoded string.
                outs.flush()
                val data = baos.toByteArray()
                String(data, charset)
            } finally {
                // Close failures are printed and swallowed, so they never replace the returned
                // string or an exception thrown while reading. Closing ins also closes the
                // caller's stream.
                try {
                    outs.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    ins.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
