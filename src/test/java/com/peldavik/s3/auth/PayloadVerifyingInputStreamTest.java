package com.peldavik.s3.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.util.BinaryCodec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.jupiter.api.Test;

class PayloadVerifyingInputStreamTest {

    @Test
    void aCorrectBodyStaysValidWhenTheEndIsReadTwice() {
        byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream data = new ByteArrayInputStream(body);
        ServletInputStream source = new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return data.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }

            @Override
            public int read() {
                return data.read();
            }
        };
        String hash = BinaryCodec.toHex(SigningUtils.sha256("hello")).toLowerCase();
        PayloadVerifyingInputStream in = new PayloadVerifyingInputStream(source,
                new AuthResult(new S3Principal(), null, null, null, null, hash), body.length);

        byte[] buffer = new byte[16];
        assertEquals(5, in.read(buffer, 0, buffer.length));
        assertEquals(-1, in.read(buffer, 0, buffer.length));
        assertEquals(-1, in.read(buffer, 0, buffer.length));
    }
}
