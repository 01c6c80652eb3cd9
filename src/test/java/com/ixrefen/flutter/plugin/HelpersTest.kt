/*
 * Checks that IOUtils reads a long GBK stream and an empty one back to exact text, and that
 * ErrorDefine gives named and numbered messages.
 */
package com.ixrefen.flutter.plugin

import com.ixrefen.flutter.plugin.arcface.ErrorDefine
import com.ixrefen.flutter.plugin.tracker.IOUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayInputStream
import java.nio.charset.Charset

class HelpersTest {
    @Test
    fun ioUtilsReadsAWholeStreamInTheGivenCharset() {
        val gbk = Charset.forName("GBK")
        // Each repeat is 9 GBK bytes, four two-byte characters and a comma, so 27000 bytes in all.
        val text = "边境守护,".repeat(3000)
        assertEquals(text, IOUtils.toString(ByteArrayInputStream(text.toByteArray(gbk)), gbk))
        assertEquals("", IOUtils.toString(ByteArrayInputStream(ByteArray(0)), gbk))
    }

    @Test
    fun errorDefineNamesKnownCodesAndNumbersUnknownOnes() {
        assertEquals("SDK未激活", ErrorDefine.getErrorMsg(90115))
        assertEquals("人脸识别未知错误:1", ErrorDefine.getErrorMsg(1))
    }
}
