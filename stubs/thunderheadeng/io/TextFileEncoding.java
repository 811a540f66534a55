// Small replacement of the vendor class thunderheadeng.io.TextFileEncoding, written from its callers.
package thunderheadeng.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads text whatever its encoding: a byte order mark picks UTF-8 or UTF-16; without one the text
 * is read as UTF-8 when it is valid UTF-8, otherwise as Windows-1252.
 */
public class TextFileEncoding {

    public static BufferedReader buildEncodeSafeReader(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        int skip = 0;
        Charset cs;
        if (data.length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) {
            cs = StandardCharsets.UTF_8;
            skip = 3;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            cs = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            cs = StandardCharsets.UTF_16BE;
            skip = 2;
        } else {
            cs = isUtf8(data) ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
        }
        return new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(data, skip, data.length - skip), cs));
    }

    private static boolean isUtf8(byte[] data) {
        try {
            StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
