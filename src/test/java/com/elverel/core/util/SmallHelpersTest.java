package com.elverel.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.core.controller.RedirectUrlUtils;
import com.elverel.core.controller.ResponseWriterUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletResponse;

/** The small helpers of core.util and core.controller. */
class SmallHelpersTest {

    private static final String LUID = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";
    private static final String CHROME =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36";

    @Test
    void parsingAndText() throws Exception {
        assertEquals(UUID.fromString(LUID), LUIDValidator.parseLuid(LUID));
        assertEquals(UUID.fromString(LUID), LUIDValidator.parseLuid(LUID.toUpperCase()));
        assertEquals(List.of("a", "b", "c"), ListUtil.splitStringAtCommas(" a, ,b ,c"));
        assertEquals("a?b\u00e9", UnicodeUtils.getPrintableString("a\u0007b\u00e9"));
        assertEquals(UserAgentUtil.Browser.CHROME, UserAgentUtil.determineBrowser(CHROME));
        assertTrue(MimeType.getMimeType("image/png").isImage());
        assertEquals(".png", MimeType.IMAGE_PNG.getFileExtension());
        assertFalse(MimeType.TEXT_HTML.isImage());
        assertEquals("utf-8", MimeType.getMimeType("text/html; charset=utf-8").getParameters().get("charset"));
        assertTrue(ValidatorUtils.validateEmailAddress("ann@example.com", null));
        assertTrue(ValidatorUtils.isValidRelativeURL("/x?a=1"));
        assertEquals("/x?a=1&siteUrlName=s1", RedirectUrlUtils.appendSiteUrlName("/x?a=1", "s1"));
        assertEquals("/x?siteUrlName=s1", RedirectUrlUtils.appendSiteUrlNameFromRouteID("/x", "/t/s1",
                Pattern.compile("/t/(\\w+)")));

        SimpleParams params = new SimpleParams(Map.of("a", new String[] {"1", "2"}, "b", "yes", "c", "x"));
        assertEquals("1", params.get("a"));
        assertEquals(Integer.valueOf(9), params.getInteger("c", 9));
        assertEquals(Boolean.TRUE, params.getBoolean("b", false));
        assertEquals(Boolean.FALSE, params.getBoolean("c", false));
        assertEquals("d", params.getString("missing", "d"));

        StreamBuffer buffer = new StreamBuffer(2);
        assertEquals(5, buffer.fillFromStream(new ByteArrayInputStream("ab\r\ncd".getBytes()), 5));
        assertEquals(2, buffer.indexOf("\r\n".getBytes(), 0));
        buffer.read(new byte[2], 0, 2);
        buffer.insert("X".getBytes(), 1);
        byte[] rest = new byte[4];
        assertEquals(4, buffer.read(rest, 0, 4));
        assertArrayEquals("\rX\nc".getBytes(), rest);
    }

    @Test
    void streamBufferMatchesOnlyValidData() throws Exception {
        StreamBuffer buffer = new StreamBuffer(4);
        buffer.fillFromStream(new ByteArrayInputStream("abcd".getBytes()), 4);
        buffer.read(new byte[2], 0, 2);
        buffer.fillFromStream(new ByteArrayInputStream(new byte[0]), 2);
        assertFalse(buffer.matchAt("cdcd".getBytes(), 0));
        assertFalse(buffer.matchAt("cdcde".getBytes(), 0));
        assertTrue(buffer.matchAt("cd".getBytes(), 0));
    }

    @Test
    void responses() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ResponseWriterUtil.writeJsonToResponse("{\"k\":\"\u00e9\"}", response);
        assertEquals(10, response.getContentLength());
        assertEquals("private, max-age=0, must-revalidate", response.getHeader("Cache-Control"));
        assertEquals("", response.getHeader("Pragma"));
        assertEquals("javascript; charset=UTF-8", response.getContentType());
        assertEquals("{\"k\":\"\u00e9\"}", response.getContentAsString());

        response = new MockHttpServletResponse();
        ResponseWriterUtil.writeTextToResponse("a", "UTF-16", "text/plain", 201, response);
        assertEquals(201, response.getStatus());
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE, 'a', 0}, response.getContentAsByteArray());
    }

    @Test
    void rejectedInput(@TempDir Path dir) throws Exception {
        assertNull(LUIDValidator.parseLuid("not-a-luid"));
        assertNull(LUIDValidator.parseLuid("1-1-1-1-1"));
        assertFalse(UnicodeUtils.isPrintableString("a\u0007b"));
        assertEquals(UserAgentUtil.Browser.UNKNOWN, UserAgentUtil.determineBrowser(null));
        assertThrows(MimeType.MimeTypeParseException.class, () -> MimeType.getMimeType("nonsense"));
        assertFalse(ValidatorUtils.validateEmailAddress("a@", null));
        assertFalse(ValidatorUtils.isValidRelativeURL("http://h/x"));
        assertFalse(ValidatorUtils.isValidRelativeURL("//h/x"));
        assertThrows(UnsupportedOperationException.class, () -> new SimpleParams(Map.of()).put("a", "b"));

        File file = Files.writeString(dir.resolve("keep.txt"), "x").toFile();
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ReadOnlyFile(file).delete());
        assertEquals("The file keep.txt cannot be deleted in this code path, failing delete().", e.getMessage());
        assertTrue(file.exists());
    }
}
